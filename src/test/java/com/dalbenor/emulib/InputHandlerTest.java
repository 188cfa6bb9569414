/*
 * Checks the static key conversions in InputHandler for iCade letters, Wiimote buttons and the
 * cancel key. Each converted event must keep the source event's device, source, time and meta
 * state. Feeding a converted event back in must return the very same object, so a second
 * conversion is never applied.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputHandlerTest {
  /**
   * Down time 100, event time 200, repeat 0, device 7, scan code 0, flags 0 and a keyboard source,
   * so the asserts can tell which fields the conversion copies.
   */
  private static KeyEvent key(int action, int keyCode, int meta) {
    return new KeyEvent(100, 200, action, keyCode, 0, meta, 7, 0, 0, InputDevice.SOURCE_KEYBOARD);
  }

  @Test public void iCadeLettersBecomeGamepadPressesAndReleases() {
    // Shift is set on the source so that the meta state can be checked on the result.
    KeyEvent down = InputHandler.convertICadeEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, KeyEvent.META_SHIFT_ON));
    assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
    assertEquals(KeyEvent.KEYCODE_DPAD_UP, down.getKeyCode());
    assertEquals(7, down.getDeviceId());
    assertEquals(InputDevice.SOURCE_KEYBOARD, down.getSource());
    assertEquals(200, down.getEventTime());
    assertTrue(down.isShiftPressed());
    assertSame(down, InputHandler.convertICadeEvent(down));

    // E is the release letter for the same direction: a key-down of E becomes a key-up of DPAD_UP.
    KeyEvent up = InputHandler.convertICadeEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E, 0));
    assertEquals(KeyEvent.ACTION_UP, up.getAction());
    assertEquals(KeyEvent.KEYCODE_DPAD_UP, up.getKeyCode());
    assertSame(up, InputHandler.convertICadeEvent(up));

    // The iCade letters' own key-up events are dropped, because every press and release arrives as
    // a separate letter's key-down.
    assertNull(InputHandler.convertICadeEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, 0)));
    assertNull(InputHandler.convertICadeEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_E, 0)));
    KeyEvent other = key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0);
    // A letter outside the mapping passes through as the same object.
    assertSame(other, InputHandler.convertICadeEvent(other));
  }

  @Test public void wiimoteButtonsBecomeSidewaysGamepadButtons() {
    KeyEvent two = InputHandler.convertWiimoteEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_2, 0));
    assertEquals(KeyEvent.ACTION_UP, two.getAction());
    assertEquals(KeyEvent.KEYCODE_BUTTON_A, two.getKeyCode());
    assertEquals(7, two.getDeviceId());
    assertSame(two, InputHandler.convertWiimoteEvent(two));
    KeyEvent dpad = key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0);
    // A D-pad key from the Wiimote is returned unchanged, so only its numbered buttons are
    // remapped.
    assertSame(dpad, InputHandler.convertWiimoteEvent(dpad));
  }

  @Test public void backCancelsButAltBackDoesNot() {
    assertTrue(InputHandler.isCancelKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
    // The Alt meta state keeps Back from cancelling.
    assertFalse(InputHandler.isCancelKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, KeyEvent.META_ALT_ON)));
  }
}
