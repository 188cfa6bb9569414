package com.dalbenor.emulib;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

/**
  *<p>   Tabbed interface for configuring preferences.</p>
  *<p>   {@link #setDefaultPreferences} initializes all preferences with their default values
  *      and migrates old preferences to their newer forms:</p>
  *<ul><li>CfgSOFTEN (bool) => CfgSoftening (enum soften/none)
  *    </li><li>
  *    CfgMakeSTA => CfgSaveState (enum onexit/never)
  *    </li><li>
  *    CfgPLAYRECORD => CfgHardKey_MEDIA_RECORD (enum freeze/none)
  *    and CfgHardKey_MEDIA_PLAY (enum restore/none)
  *    </li><li>
  *    CfgFFWDREWIND => CfgHardKey_MEDIA_FAST_FORWARD (enum ffwd/none)
  *    and CfgHardKey_MEDIA_REWIND (enum replay/none)
  *</li></ul>
  *<p>   It also turns CfgGLES and TryingGLES on when the app declares hasGLES
  *      and CfgGLES has not been set yet.</p>
  */
public class Preferences extends Activity implements ControllerListener {
  private LocalActivityManager activityManager;
  private View                 contentView;
  private TabHost              tabHost;
  private boolean              mogaConnected;
  private Controller           controller;
  private EMULib               emuLib;

  private TabHost.TabSpec createTab(String text, String page, String mode) {
    // Every tab runs the same PreferenceTab activity; the "Page" extra selects the page and "Mode"
    // is passed through unchanged.
    Intent intent = new Intent(getBaseContext(),PreferenceTab.class).putExtra("Page",page).putExtra("Mode",mode);
    return tabHost.newTabSpec(page).setIndicator(text).setContent(intent);
  }

  /** Initializes default preference values and migrates old preferences.
    */
  public static void setDefaultPreferences(Context context) {
    SharedPreferences            prefs  = EMULib.getPrefs(context);
    Bundle                       bundle = null;
    ApplicationInfo             ainfo;

    // Any failure in here, such as missing metadata leaving bundle null, skips all migrations; the
    // editor is never committed then.
    try {
      ainfo  = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
      bundle = ainfo.metaData;

      SharedPreferences.Editor editor = prefs.edit();

      // Initial toolbar setting depends on the package name
      if (!prefs.contains("NeedToolBar"))
        editor.putBoolean("NeedToolBar",EMULib.isCustomPackage(context.getPackageName()));
      // GLES defaults to on, and starts with using it for one chance
      if (bundle.getBoolean("hasGLES") && !prefs.contains("CfgGLES")) {
        editor.putBoolean("CfgGLES",true);
        editor.putBoolean("TryingGLES",true);
      }

      // Settings migration logic for older versions
      if (prefs.contains("CfgSOFTEN") && ! prefs.contains("CfgSoftening")) {
        editor.putString("CfgSoftening",prefs.getBoolean("CfgSOFTEN",false) ? "soften" : "none");
        editor.remove("CfgSOFTEN");
      }

      if (prefs.contains("CfgMakeSTA") && ! prefs.contains("CfgSaveState")) {
        editor.putString("CfgSaveState",prefs.getBoolean("CfgMakeSTA",true) ? "onexit" : "never");
        editor.remove("CfgMakeSTA");
      }

      // Unlike the steps above, this migration runs even if the new keys already exist, so
      // leftover old keys overwrite them.
      if (prefs.contains("CfgPLAYRECORD")) {
        // Both hard keys take the same answer from the one old setting: true maps the pair to
        // freeze/restore, false maps both to none.
        editor.putString("CfgHardKey_MEDIA_RECORD",prefs.getBoolean("CfgPLAYRECORD",true) ? "freeze" : "none");
        editor.putString("CfgHardKey_MEDIA_PLAY",  prefs.getBoolean("CfgPLAYRECORD",true) ? "restore" : "none");
        editor.remove("CfgPLAYRECORD");
      }

      if (prefs.contains("CfgFFWDREWIND")) {
        // Fast forward and rewind are set as a pair from the one old setting, as with the play and
        // record keys above.
        editor.putString("CfgHardKey_MEDIA_FAST_FORWARD",prefs.getBoolean("CfgFFWDREWIND",true) ? "ffwd"   : "none");
        editor.putString("CfgHardKey_MEDIA_REWIND",      prefs.getBoolean("CfgFFWDREWIND",true) ? "replay" : "none");
        editor.remove("CfgFFWDREWIND");
      }

      editor.commit();
    }
    catch (Exception e) { Log.e("emulib","PREFS: Error setting initial values: "+e.toString()); }

    // This is needed to ensure all XML values have defaults
    PreferenceManager.setDefaultValues(context,R.xml.general,true);
    // Each page is read every time (with false, only the first page ever read would seed its
    // defaults); values the user or the migration above has set are never overwritten.
    PreferenceManager.setDefaultValues(context,R.xml.emulation,true);
    PreferenceManager.setDefaultValues(context,R.xml.video,true);
    PreferenceManager.setDefaultValues(context,R.xml.audio,true);
    PreferenceManager.setDefaultValues(context,R.xml.input,true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    emuLib = new EMULib(this);
    SharedPreferences prefs = emuLib.getSettings();
    String            mode  = "";

    Bundle extras = getIntent().getExtras();
    if (extras != null)
      mode = extras.getString("Mode");

    // Create main view with tabs
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
      getActionBar().setDisplayHomeAsUpEnabled(true);
    contentView = getLayoutInflater().inflate(R.layout.preferences,null);
    tabHost     = contentView.findViewById(R.id.tabHost);
    // The tabs hold activities, so this manager must get the create, pause, resume and destroy
    // calls that this activity receives.
    activityManager = new LocalActivityManager(this,false);

    if (EMULib.checkTvMode(this)) {
      contentView.setBackground(getWindow().getDecorView().getRootView().getBackground());
      EMULib.setFullscreen(this,true);
    }
    setContentView(contentView);
    // The manager must be created before setup(), which needs it to host the tab activities.
    activityManager.dispatchCreate(savedInstanceState);

    tabHost.setup(activityManager);

    tabHost.addTab(createTab(getString(R.string.General),  "general",  mode));
    tabHost.addTab(createTab(getString(R.string.Emulation),"emulation",mode));
    tabHost.addTab(createTab(getString(R.string.Video),    "video",    mode));
    tabHost.addTab(createTab(getString(R.string.Audio),    "audio",    mode));
    tabHost.addTab(createTab(getString(R.string.Input),    "input",    mode));

    // FAB button
    final FAButton bigButton = (FAButton)contentView.findViewById(R.id.BigButton); // Use Floating Action Button
    if (bigButton != null) {
      // The button is offered only once; clicking it in the plain package stores RateButtonUsed,
      // which hides it from then on.
      if (!prefs.getBoolean("RateButtonUsed",false) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
        final SharedPreferences cprefs = prefs;

        View.OnClickListener listener = new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            EMULib  emulib;
            String  packageName;
            String  message;
            // A custom package sends the user to the alternative package with an unlock message
            // and keeps the button, so it can be used again.
            if (emuLib.getCustomPackage()) {
              emuLib.logEvent("MarketFAB");
              emulib      = emuLib;
              packageName = emuLib.getAltPackage();
              message     = getString(R.string.UnlockMe_Msg).replace("XXX",emuLib.getAppName());
            }
            else {
              // Count it and don't 'count' it again
              bigButton.setVisibility(View.GONE);
              SharedPreferences.Editor editor = cprefs.edit();
              editor.putBoolean("RateButtonUsed",true);
              editor.commit();
              // Popup Toast to say thanks
              Toast.makeText(getApplicationContext(),getString(R.string.RateMe_Msg),Toast.LENGTH_LONG).show();
              // Log Event
              emuLib.logEvent("AppRate");
              emulib      = emuLib;
              packageName = getPackageName();
              message     = null;
            }
            // Take us to the Market
            emulib.openStore(packageName,message);
          }
        };

        bigButton.setIcon(getResources().getDrawable(emuLib.getCustomPackage() ? R.drawable.ic_lock_white_24dp : R.drawable.ic_grade_white_24dp));
        bigButton.setVisibility(View.VISIBLE);
        bigButton.setOnClickListener(listener);
      }
      else
        bigButton.setVisibility(View.GONE); // Already used, or no touchscreen
    }

    controller = Controller.getInstance(this);
    mogaConnected = false;
    controller.init();
    controller.setListener(this,new Handler());
  }

  @Override
  protected void onDestroy() {
    if (controller != null)
      controller.exit();
    activityManager.dispatchDestroy(isFinishing());
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch(keyCode) {
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        // TabHost ignores an index outside the tab range, so pressing right on the last tab or
        // left on the first does nothing.
        tabHost.setCurrentTab(tabHost.getCurrentTab()+1);
          return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        tabHost.setCurrentTab(tabHost.getCurrentTab()-1);
          return true;
    }
    return super.onKeyDown(keyCode,event);
  }

  @Override
  public void onKeyEvent(com.bda.controller.KeyEvent event) {
    // Controller key events are turned into framework key events, so the D-pad tab switching in
    // onKeyDown works for them as well.
    dispatchKeyEvent(new KeyEvent(event.getAction(),event.getKeyCode()));
  }

  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return(super.onOptionsItemSelected(item));
  }

  @Override
  public void onMotionEvent(MotionEvent event) { }

  @Override
  protected void onPause() {
    if (controller != null)
      controller.onPause();
    // Passing isFinishing() lets the tab activities know whether they are being finished along
    // with this one.
    activityManager.dispatchPause(isFinishing());
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    activityManager.dispatchResume();
    if (controller != null)
      controller.onResume();
  }

  @Override
  public void onStateEvent(StateEvent event) {
    if (event.getState() == StateEvent.STATE_CONNECTION) {
      // Toasts start only after the first connection, so a disconnect before any connection stays
      // silent.
      if (event.getAction() == StateEvent.ACTION_CONNECTED)
        mogaConnected = true;
      if (mogaConnected)
        Toast.makeText(this,getString(event.getAction() == StateEvent.ACTION_CONNECTED ? R.string.MogaON : R.string.MogaOFF),Toast.LENGTH_SHORT).show();
    }
  }
}
