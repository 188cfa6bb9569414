/*
 * Checks the overlay button layout editor end to end. Menu items set the shape, opacity and
 * portrait scale, and a touch drag moves one button. Back saves everything to preferences, and a
 * fresh editor loads the saved position and scale. The private portraitButtons field and
 * messageView surface are read through reflection.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest
{
  /**
   * Returns null when no portrait button carries the label.
   */
  private static OvrButton button(LayoutEditor editor,String label)
  {
    for(OvrButton button: (OvrButton[])ReflectionHelpers.getField(editor,"portraitButtons"))
      if(button.label.equals(label)) return(button);
    return(null);
  }

  private static void touch(View view,int action,float x,float y)
  {
    long now = SystemClock.uptimeMillis();
    // A zero meta state is given, and down time equals event time, which is enough for a
    // single-pointer drag.
    view.dispatchTouchEvent(MotionEvent.obtain(now,now,action,x,y,0));
  }

  @Test
  public void movedAndScaledButtonsAreSavedOnBackAndLoadedAgain()
  {
    TestApp.start(TestApp.activity());
    LayoutEditor editor = Robolectric.buildActivity(LayoutEditor.class).setup().get();
    View surface = ReflectionHelpers.getField(editor,"messageView");

    shadowOf(editor).clickMenuItem(R.id.Shape2);
    shadowOf(editor).clickMenuItem(R.id.Opacity40);
    shadowOf(editor).clickMenuItem(R.id.Scale150);
    OvrButton a = button(editor,"firel");
    // The drag starts at the button's centre.
    float x = a.getX()+a.width/2, y = a.getY()+a.height/2;
    touch(surface,MotionEvent.ACTION_DOWN,x,y);
    // Subtracting the button's position moves the grab point so that the top-left lands on 10,20.
    // For example, a button at 100,300 that is 60 wide and 40 high is grabbed at 130,320 and
    // released at 40,40.
    touch(surface,MotionEvent.ACTION_MOVE,x-a.getX()+10,y-a.getY()+20);
    touch(surface,MotionEvent.ACTION_UP,x-a.getX()+10,y-a.getY()+20);
    editor.onBackPressed();

    SharedPreferences prefs = EMULib.getPrefs(editor);
    assertEquals(10,prefs.getInt("CfgPX_firel",-1));
    assertEquals(20,prefs.getInt("CfgPY_firel",-1));
    assertEquals(150,prefs.getInt("CfgPS_firel",-1));
    // Only the portrait scale changed, so the landscape scale keeps 100.
    assertEquals(100,prefs.getInt("CfgLS_firel",-1));
    assertEquals("40",prefs.getString("CfgOVERLAY",null));
    assertEquals("2",prefs.getString("CfgOVRSHAPE",null));

    LayoutEditor again = Robolectric.buildActivity(LayoutEditor.class).setup().get();
    OvrButton loaded = button(again,"firel");
    assertEquals(10,loaded.getX());
    assertEquals(20,loaded.getY());
    assertEquals(150,loaded.scalePercent);
  }
}
