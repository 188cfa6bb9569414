package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  /** A ROM in the storage folder, by the URI FCFactory.runFile passes for it. */
  private static Uri rom() throws Exception
  {
    File rom = new File(TestApp.start(TestApp.activity()).getDataDir(),"roms/Game.nes");
    rom.getParentFile().mkdirs();
    // A four-byte file holding only the header signature.
    Files.write(rom.toPath(),"NES\u001a".getBytes("ISO-8859-1"));
    return(new SAFFile(rom).toContentUri());
  }

  /** Starts the screen with the intent FCFactory.runFile builds. */
  private static ActivityController<MainActivity> start(Uri data)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW,data).setClassName("com.dalbenor.ines.free","com.dalbenor.emulib.MainActivity");
    return(Robolectric.buildActivity(MainActivity.class,intent).setup());
  }

  /** Waits up to 5 seconds for the audio thread. */
  private static void await(BooleanSupplier done) throws Exception
  {
    // Polls every 10 ms, then checks once more so that a timeout fails the assert instead of
    // passing silently.
    for(long end=System.currentTimeMillis()+5000;!done.getAsBoolean() && System.currentTimeMillis()<end;) Thread.sleep(10);
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void showsTheEightButtonsWhereLayoutEditorSavedThem() throws Exception
  {
    Uri data = rom();
    LayoutEditor editor = Robolectric.buildActivity(LayoutEditor.class).setup().get();
    // The scale is chosen before saving, so the stored widths and heights checked below are the
    // scaled ones.
    shadowOf(editor).clickMenuItem(R.id.Scale150);
    OvrButton[] edited = ReflectionHelpers.getField(editor,"portraitButtons");
    // Three buttons are moved and the rest keep their defaults. All eight are checked below.
    edited[0].setPosition(10,20);
    edited[1].setPosition(150,40);
    edited[6].setPosition(5,300);
    editor.onBackPressed();

    // With the action bar kept out of the screen area, the buttons' area is smaller than the display
    EMULib.getPrefs(editor).edit().putBoolean("CfgHideBar",false).commit();
    MainActivity main = start(data).get();
    assertEquals("Game.nes",main.getTitle().toString());
    SharedPreferences prefs = EMULib.getPrefs(main);
    assertEquals(8,main.buttons.length);
    for(OvrButton button: main.buttons)
    {
      // Where the layer is drawn, from the screen's edge that the saved offset's sign names
      Rect screen = button.layers.getBounds(), drawn = new Rect();
      BitmapDrawable layer = (BitmapDrawable)button.layers.findDrawableByLayerId(button.layerId);
      // Gravity.apply places the layer's intrinsic size inside its bounds, giving the rectangle
      // actually drawn.
      Gravity.apply(layer.getGravity(),layer.getIntrinsicWidth(),layer.getIntrinsicHeight(),layer.getBounds(),drawn);
      int x = prefs.getInt("CfgPX_"+button.label,-1), y = prefs.getInt("CfgPY_"+button.label,-1);
      // A negative offset counts back from the right or bottom edge. For example, x -30 on a
      // 720-wide area gives 690.
      x += x<0? screen.right:0;
      y += y<0? screen.bottom:0;
      // The label is the assert message, so a failure names the button.
      assertEquals(button.label,new Rect(x,y,x+prefs.getInt("CfgPW_"+button.label,-1),y+prefs.getInt("CfgPH_"+button.label,-1)),drawn);
    }
  }

  @Test
  public void keyboardKeysAreDispatchedWithAVibrationAndRealKeysDriveTheKeyboard() throws Exception
  {
    Uri data = rom();
    // The portrait keyboard rectangle as LayoutEditor saves it: the lower half's top quarter
    EMULib.getPrefs(TestApp.activity()).edit().putBoolean("CfgVKBD",true)
      .putInt("CfgPKX",0).putInt("CfgPKY",2048).putInt("CfgPKW",4096).putInt("CfgPKH",1024).commit();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the click sound plays
    MainActivity main = start(data).get();
    VirtualKeyboardView keyboard = main.keyboardView;
    keyboard.draw(new Canvas(Bitmap.createBitmap(keyboard.getWidth(),keyboard.getHeight(),Bitmap.Config.ARGB_8888)));

    // What the keyboard sends on, as the window's focused view gets it
    List<String> sent = new ArrayList<>();
    View focus = main.findViewById(android.R.id.content);
    focus.setFocusable(true);
    focus.requestFocus();
    focus.setOnKeyListener((v,code,event) -> {
      // Only events flagged FLAG_VIRTUAL_HARD_KEY are recorded, which are the ones the keyboard
      // sends, not the test's own dispatches.
      if((event.getFlags()&KeyEvent.FLAG_VIRTUAL_HARD_KEY)!=0) sent.add(event.getAction()+":"+code);
      // Returning false leaves the events to be handled as usual.
      return(false);
    });

    // The 600x290 picture's D-pad centre key (478,214 30x33) in the saved rectangle 0,235 320x117
    long now = SystemClock.uptimeMillis();
    // The key's centre in the picture is 478+15 = 493 and 214+16.5 ≈ 231. Scaled by 320/600 and
    // 117/290 and moved down 235, that is about 262.9, 328.2.
    float x = 493*320f/600, y = 235+231*117f/290;
    assertTrue(keyboard.dispatchTouchEvent(MotionEvent.obtain(now,now,MotionEvent.ACTION_DOWN,x,y,0)));
    keyboard.dispatchTouchEvent(MotionEvent.obtain(now,now,MotionEvent.ACTION_UP,x,y,0));
    // A key press on the keyboard vibrates, and the shadow records the length asked for.
    assertTrue(shadowOf(main.getSystemService(Vibrator.class)).getMilliseconds()>0);

    // Real keys: left moves the keyboard's cursor to the slash key, A presses it; Back closes
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_LEFT));
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BUTTON_A));
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BUTTON_A));
    int centre = KeyEvent.KEYCODE_DPAD_CENTER, slash = KeyEvent.KEYCODE_SLASH;
    // Action 0 is down and 1 is up. The centre key comes from the touch, then the slash key from
    // button A.
    assertEquals(Arrays.asList("0:"+centre,"1:"+centre,"0:"+slash,"1:"+slash),sent);
    assertFalse(main.isFinishing());
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
    assertTrue(main.isFinishing());
  }

  @Test
  public void theAudioThreadPlaysTheCoresSilenceWhileTheScreenRuns() throws Exception
  {
    ActivityController<MainActivity> controller = start(rom());
    AudioThread audio = controller.get().audioThread;
    // Fills the thread's buffer with ones. Zeros at both ends show it has written the core's
    // silence again. The buffer must hold at least 256 samples.
    short[] buffer = ReflectionHelpers.getField(audio,"buffer");
    Arrays.fill(buffer,(short)1);
    await(() -> (buffer[0]|buffer[255])==0);
    assertTrue(audio.isAlive());

    // Paused, the thread waits
    controller.pause();
    // WAITING, not TIMED_WAITING: a paused thread waits with no timeout.
    await(() -> audio.getState()==Thread.State.WAITING);
    controller.resume();
    Arrays.fill(buffer,(short)1);
    await(() -> (buffer[0]|buffer[255])==0);

    // Paused and resumed at once, while the thread is in the core's call: the resume does not block
    // (if it does, the audio is stopped after 5 seconds to free it, and the thread plays no more)
    CountDownLatch resumed = new CountDownLatch(1);
    // The watchdog runs on its own thread, because a blocked resume would hold the test thread.
    new Thread(() -> { try { if(!resumed.await(5,TimeUnit.SECONDS)) audio.stopAudio(); } catch(InterruptedException e) {} }).start();
    controller.pause().resume();
    resumed.countDown();
    Arrays.fill(buffer,(short)1);
    await(() -> (buffer[0]|buffer[255])==0);
    controller.pause().stop().destroy();
    // Destroy ends the thread, and join bounds the wait at 5 seconds.
    audio.join(5000);
    assertFalse(audio.isAlive());
  }

  @Test
  public void eachMenuItemStartsItsScreenWithTheRom() throws Exception
  {
    Uri data = rom();
    MainActivity main = start(data).get();
    String[][] screens = {
      {""+R.id.Settings,"com.dalbenor.emulib.Preferences"},{""+R.id.Cheats,"com.dalbenor.ines.CheatEditor"},
      {""+R.id.CheatList,"com.dalbenor.ines.Cheatopedia"},{""+R.id.Palette,"com.dalbenor.ines.PaletteEditor"},
      {""+R.id.StateExchange,"com.dalbenor.emulib.StateExchange"}};
    for(String[] screen: screens)
    {
      // clickMenuItem is true only when the screen handled the item.
      assertTrue(shadowOf(main).clickMenuItem(Integer.parseInt(screen[0])));
      Intent started = shadowOf(main).getNextStartedActivity();
      assertEquals(screen[1],started.getComponent().getClassName());
      assertEquals(Intent.ACTION_VIEW,started.getAction());
      // Every screen gets the same ROM URI the main screen was started with.
      assertEquals(data,started.getData());
    }
    shadowOf(main).clickMenuItem(R.id.Settings);
    // The settings screen is also passed the mode.
    assertEquals("ines",shadowOf(main).getNextStartedActivity().getStringExtra("Mode"));
  }

  @Test
  public void startsWithNoFile() throws Exception
  {
    TestApp.start(TestApp.activity());
    // Uri.EMPTY is no file. The screen stays open with its default title.
    MainActivity main = start(Uri.EMPTY).get();
    assertFalse(main.isFinishing());
    assertEquals("NES Emulator",main.getTitle().toString());
    assertEquals(8,main.buttons.length);
    shadowOf(main).clickMenuItem(R.id.Cheats);
    // With no file, the started screen gets no data rather than the empty URI.
    assertEquals(null,shadowOf(main).getNextStartedActivity().getData());
  }
}
