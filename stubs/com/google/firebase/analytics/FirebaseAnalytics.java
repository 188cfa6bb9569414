// Stand-in for an analytics service that no registry here serves: it writes each event to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics
{
  private String userId;

  private FirebaseAnalytics() {}

  /**
   * A new object each call, unlike Firebase, which returns one shared instance.
   */
  public static FirebaseAnalytics getInstance(Context context) { return(new FirebaseAnalytics()); }

  public void setUserId(String id) { userId = id; }

  public void logEvent(String name,Bundle params)
  {
    Log.i("analytics",name+" "+params+(userId!=null? " user="+userId:""));
  }
}
