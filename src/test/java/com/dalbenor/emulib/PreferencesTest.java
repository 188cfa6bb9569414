/*
 * Exercises the settings screens: the tabbed Preferences host, its PreferenceTab pages, the
 * key-capture dialogs for joypad and second-controller settings, the reset action and the move of
 * old keys in setDefaultPreferences. The helpers open a page, call a preference's click listener
 * directly and take the newest dialog from ShadowDialog. They then send that dialog key down and
 * up pairs and press its positive button. Results are read back from EMULib.getPrefs.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
  /** A settings page as Preferences' tab starts it; no Mode: the page finds it from the package. */
  private static PreferenceTab page(String page)
  {
    TestApp.start(TestApp.activity());
    return(Robolectric.buildActivity(PreferenceTab.class,new Intent().putExtra("Page",page)).setup().get());
  }

  /**
   * The listener is called directly rather than clicking a list row, so the page's list needs no
   * layout, and the dialog it opens is the latest one ShadowDialog recorded.
   */
  private static AlertDialog click(PreferenceTab tab,String key)
  {
    Preference pref = tab.findPreference(key);
    pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    return((AlertDialog)ShadowDialog.getLatestDialog());
  }

  private static void press(AlertDialog dialog,KeyEvent down)
  {
    dialog.dispatchKeyEvent(down);
    // The release is built from the press with changeAction, so device and meta state carry over
    // to the key-up.
    dialog.dispatchKeyEvent(KeyEvent.changeAction(down,KeyEvent.ACTION_UP));
  }

  private static void press(AlertDialog dialog,int keyCode)
  {
    press(dialog,new KeyEvent(KeyEvent.ACTION_DOWN,keyCode));
  }

  private static String message(AlertDialog dialog)
  {
    return(((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
  }

  private static void done(AlertDialog dialog)
  {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs whatever the positive click posted before the caller checks
    // preferences.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void preferencesShowsTheFiveTabsAndPassesModeOn()
  {
    TestApp.start(TestApp.activity());
    // The Mode extra given to the host should reach each tab's content intent unchanged.
    Preferences prefs = Robolectric.buildActivity(Preferences.class,new Intent().putExtra("Mode","ines")).setup().get();
    ShadowTabHost tabs = shadowOf((TabHost)prefs.findViewById(R.id.tabHost));

    String[][] pages = { {"general","General"}, {"emulation","Emulation"}, {"video","Video"}, {"audio","Audio"}, {"input","Input"} };
    for(String[] page: pages)
    {
      // Shadow.extract exposes the tab spec's indicator label and content intent, which TabHost
      // itself does not return.
      ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabs.getSpecByTag(page[0]));
      assertEquals(page[1],spec.getIndicatorLabel());
      Intent content = spec.getContentAsIntent();
      assertEquals(PreferenceTab.class.getName(),content.getComponent().getClassName());
      assertEquals(page[0],content.getStringExtra("Page"));
      assertEquals("ines",content.getStringExtra("Mode"));
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void rateButtonDrawsItsPlainFillAgainWhenAPressIsCancelled()
  {
    TestApp.start(TestApp.activity());
    View button = Robolectric.buildActivity(Preferences.class).setup().get().findViewById(R.id.BigButton);
    assertEquals(View.VISIBLE,button.getVisibility());
    int plain = fill(button);
    // Pressed inside a scrolling parent that then scrolls: the press ends with a cancel
    button.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,40,40,0));
    assertNotEquals(plain,fill(button));
    // A cancel in place of an up must restore the plain fill.
    button.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_CANCEL,40,40,0));
    assertEquals(plain,fill(button));
  }

  /** The button's colour inside its circle, below the icon. */
  private static int fill(View button)
  {
    Bitmap bitmap = Bitmap.createBitmap(button.getWidth(),button.getHeight(),Bitmap.Config.ARGB_8888);
    button.draw(new Canvas(bitmap));
    // Sampled at half the width and five sixths of the height, for example 50,83 on a 100x100
    // button.
    return(bitmap.getPixel(button.getWidth()/2,button.getHeight()*5/6));
  }

  @Test
  public void inputPageKeepsThisAppsSettingsOnly()
  {
    PreferenceTab tab = page("input");

    assertNotNull(tab.findPreference("CfgNES_LightGun"));
    assertNotNull(tab.findPreference("CfgKeyMapping"));
    PreferenceScreen autoFire = (PreferenceScreen)tab.findPreference("CfgAutoFire");
    // The auto-fire screen holds exactly the two fire buttons' switches.
    assertEquals(2,autoFire.getPreferenceCount());
    assertNotNull(autoFire.findPreference("AutoFIREA"));
    assertNotNull(autoFire.findPreference("AutoFIREB"));
  }

  @Test
  public void joypadMappingTogglesKeysAndStoresTheirCodes()
  {
    PreferenceTab tab = page("input");
    SharedPreferences prefs = EMULib.getPrefs(tab);

    // Done stores what is toggled on
    AlertDialog dialog = click(tab,"CfgFIREA");
    press(dialog,KeyEvent.KEYCODE_BUTTON_A);
    press(dialog,KeyEvent.KEYCODE_BUTTON_B);
    press(dialog,KeyEvent.KEYCODE_BUTTON_X);
    // The second X press toggles X off again, leaving A and B, stored as 96,97 in press order.
    press(dialog,KeyEvent.KEYCODE_BUTTON_X);
    done(dialog);
    assertEquals("96,97",prefs.getString("CfgFIREA",null));

    // Three presses of a key not in the set save the set
    dialog = click(tab,"CfgFIREB");
    press(dialog,KeyEvent.KEYCODE_BUTTON_Y);
    press(dialog,KeyEvent.KEYCODE_DPAD_CENTER);
    press(dialog,KeyEvent.KEYCODE_DPAD_CENTER);
    // The third press of the centre key, which is not in the set, closes the dialog without Done
    // and saves only Y (100); the centre key itself is not stored.
    press(dialog,KeyEvent.KEYCODE_DPAD_CENTER);
    assertFalse(dialog.isShowing());
    assertEquals("100",prefs.getString("CfgFIREB",null));

    // The cancel key stores nothing; Alt+BACK is button B
    dialog = click(tab,"CfgUP");
    // Back with Alt is taken as a pad's B button, and the message shows its key name without the
    // KEYCODE_ prefix.
    press(dialog,new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK,0,KeyEvent.META_ALT_ON));
    assertEquals("Mapped "+KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_B).replace("KEYCODE_",""),message(dialog));
    // A plain Back, the cancel key, closes the dialog and leaves CfgUP unset.
    press(dialog,KeyEvent.KEYCODE_BACK);
    assertFalse(dialog.isShowing());
    assertNull(prefs.getString("CfgUP",null));
  }

  @Test
  public void player2StoresTheDeviceThatPressedAKey()
  {
    PreferenceTab tab = page("input");
    KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BUTTON_X);
    // The shadow device gives the key a name and a descriptor: the dialog shows the name and the
    // preference stores the descriptor.
    shadowOf(key).setDevice(InputDeviceBuilder.newBuilder().setId(7).setName("Pad Two").setDescriptor("pad-two").build());

    AlertDialog dialog = click(tab,"CfgPlayer2");
    press(dialog,key);
    assertEquals("Second controller: Pad Two",message(dialog));
    done(dialog);

    assertEquals("pad-two",EMULib.getPrefs(tab).getString("CfgPlayer2",null));
  }

  @Test
  public void resetAllClearsTheSettingsAndSeedsTheDefaults()
  {
    PreferenceTab tab = page("general");
    SharedPreferences prefs = EMULib.getPrefs(tab);
    // Non-default values are seeded so the reset can be seen to clear them and write defaults
    // back.
    prefs.edit().putBoolean("WhiteUI",false).putString("CfgFIREA","96").putString("CfgOVERLAY","10").commit();

    Preference reset = tab.findPreference("CfgResetAll");
    reset.getOnPreferenceClickListener().onPreferenceClick(reset);

    // The reset also finishes the page.
    assertTrue(tab.isFinishing());
    // CfgFIREA has no default, so it is removed rather than set again.
    assertFalse(prefs.contains("CfgFIREA"));
    assertTrue(prefs.getBoolean("WhiteUI",false));
    assertEquals("60",prefs.getString("CfgOVERLAY",null));
    assertEquals("onexit",prefs.getString("CfgSaveState",null));
  }

  @Test
  public void oldSettingsMoveToTheirNewForms()
  {
    Activity activity = TestApp.activity();
    TestApp.start(activity);
    SharedPreferences prefs = EMULib.getPrefs(activity);
    // The user's old choices, switched off
    prefs.edit().putBoolean("CfgSOFTEN",true).putBoolean("CfgPLAYRECORD",false).putBoolean("CfgMakeSTA",false)
      .putString("CfgHardKey_MEDIA_PLAY","restore").commit();

    // Each old key is moved to its new form and then removed: CfgSOFTEN true gives "soften" and
    // CfgMakeSTA false gives "never".
    Preferences.setDefaultPreferences(activity);

    assertEquals("soften",prefs.getString("CfgSoftening",null));
    assertFalse(prefs.contains("CfgSOFTEN"));
    assertEquals("never",prefs.getString("CfgSaveState",null));
    assertFalse(prefs.contains("CfgMakeSTA"));
    assertEquals("none",prefs.getString("CfgHardKey_MEDIA_RECORD",null));
    // CfgPLAYRECORD false sets both media keys to "none", overwriting the "restore" that was
    // already stored for MEDIA_PLAY.
    assertEquals("none",prefs.getString("CfgHardKey_MEDIA_PLAY",null));
    assertFalse(prefs.contains("CfgPLAYRECORD"));
    // NeedToolBar is also left set after the move.
    assertTrue(prefs.getBoolean("NeedToolBar",false));
  }
}
