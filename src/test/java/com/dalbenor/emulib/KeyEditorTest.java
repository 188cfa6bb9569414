/*
 * Checks the key editor's list of emulated keyboard keys. Clicking a key's row opens a capture
 * dialog, and the pad keys pressed in it are saved under CfgKey_<label> as comma-separated key
 * codes. The row's text then shows the same list.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyEditorTest
{
  @Test
  public void aKeyOfTheEmulatedKeyboardGetsThePressedKeys()
  {
    TestApp.start(TestApp.activity());
    KeyEditor editor = Robolectric.buildActivity(KeyEditor.class).setup().get();
    ListView list = editor.getListView();
    int row = 0;
    while(!list.getItemAtPosition(row).toString().startsWith("A: ")) row++;

    shadowOf(list).performItemClick(row);
    AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
    for(int code: new int[] { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X })
      dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,code));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The main looper is idled so that work posted by the positive click has run before the
    // preference and the row are read.
    shadowOf(Looper.getMainLooper()).idle();

    // 96 and 99 are the Android key codes of BUTTON_A and BUTTON_X, stored in the order they were
    // pressed.
    assertEquals("96,99",EMULib.getPrefs(editor).getString("CfgKey_A",null));
    assertEquals("A: 96,99",list.getItemAtPosition(row).toString());
  }
}
