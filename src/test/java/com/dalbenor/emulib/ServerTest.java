/*
 * Runs the library's network jobs (update check, state upload and download, box-art fetch) against
 * a local HTTP server whose root is the test's temporary folder, so a file written there is what a
 * job receives. Each test points the ServerURL preference at that server. Each test then polls
 * while idling the main looper, because the jobs run on their own threads and post their results
 * there. The server is started before and stopped after every test.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.dalbenor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The jobs that reach the maker's servers, against the stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest
{
  /**
   * JUnit gives each test a new folder, so files served in one test never reach the next.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private StandInServer server;
  private String base;

  @Before
  public void startServer() throws Exception
  {
    server = StandInServer.start(0,tmp.getRoot());
    // The port comes from the running server, not from the 0 passed to start.
    base = "http://127.0.0.1:"+server.getPort();
  }

  @After
  public void stopServer() { server.stop(); }

  @Test
  public void updateCheckAsksToUpgradeOnlyWhenTheListHasAHigherVersion() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    // Here the URL ends in a slash; the other tests set it without one, and both reach the server.
    EMULib.getPrefs(activity).edit().putString("ServerURL",base+"/").commit();

    // This package's own line counts, not the paid edition's before it
    Files.write(new File(tmp.getRoot(),"versions.txt").toPath(),"com.dalbenor.ines: 7\ncom.dalbenor.ines.free: 1\n".getBytes());
    checkForUpdate(emu,activity,1);
    // The listed 1 equals the stored GVC, so no dialog shows and the activity keeps running.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(activity.isFinishing());

    Files.write(new File(tmp.getRoot(),"versions.txt").toPath(),"com.dalbenor.ines.free: 2\n".getBytes());
    // With the line raised to 2, the check stores GVC 2, shows the upgrade message with XXX
    // replaced, and finishes the activity.
    checkForUpdate(emu,activity,2);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.NeedUpgrade_Msg).replace("XXX","NES Emulator"),
      shadowOf(dialog).getMessage().toString());
    assertTrue(activity.isFinishing());
  }

  // The check's thread stores GVC, then posts the comparison to the main looper
  private void checkForUpdate(EMULib emu,Activity activity,int gvc) throws Exception
  {
    emu.checkForUpdate();
    Looper main = Looper.getMainLooper();
    // Polls every 20 ms for up to 10 s. Both conditions matter: GVC can be stored before the
    // comparison is posted, and idling too early would run nothing and leave the dialog unshown.
    for(long end = System.currentTimeMillis()+10000 ; System.currentTimeMillis() < end ; Thread.sleep(20))
      if((EMULib.getPrefs(activity).getInt("GVC",0) == gvc) && !shadowOf(main).isIdle()) break;
    // Runs the posted comparison; after a timeout the next assertion reports the GVC actually
    // stored.
    shadowOf(main).idle();
    assertEquals(gvc,EMULib.getPrefs(activity).getInt("GVC",0));
  }

  /** Waits for the screen's background work: until its list has the given number of rows. */
  private static void awaitRows(StateExchange screen,int rows) throws Exception
  {
    for(long end = System.currentTimeMillis()+20000 ; System.currentTimeMillis() < end ; Thread.sleep(20))
    {
      // Idling on each round lets posted adapter updates run; the adapter can still be null before
      // the first load ends.
      shadowOf(Looper.getMainLooper()).idle();
      if((screen.getListAdapter() != null) && (screen.getListAdapter().getCount() == rows)) return;
    }
    // Reached only on timeout, so the failure shows the row count the screen reached.
    assertEquals(rows,screen.getListAdapter().getCount());
  }

  private static AlertDialog clickRow(StateExchange screen,int row)
  {
    shadowOf(screen.getListView()).performItemClick(row);
    // Returns the newest dialog, which is an older one if the click opened none.
    return(ShadowAlertDialog.getLatestAlertDialog());
  }

  private static void ok(AlertDialog dialog)
  {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idles so that work posted by the button's handler runs before the caller checks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void stateExchangeUploadsAndListsAStateAndTriesADownloadFromBehindTheEditionCheck() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    EMULib.getPrefs(activity).edit().putString("ServerURL",base).commit();
    byte[] rom = new byte[512], state = new byte[100];
    for(int i=0;i<rom.length;i++) rom[i] = (byte)(i*7);
    for(int i=0;i<state.length;i++) state[i] = (byte)(i*3);
    File game = new File(emu.getDataDir(),"roms/Game.nes"), sta = new File(game.getParent(),"Game.sta");
    game.getParentFile().mkdirs();
    Files.write(game.toPath(),rom);
    Files.write(sta.toPath(),state);
    // The screenshot is a 16 by 12 PNG saved as the game's path plus ".png".
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(16,12,Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG,0,png);
    Files.write(new File(game.getPath()+".png").toPath(),png.toByteArray());

    StateExchange screen = Robolectric.buildActivity(StateExchange.class,
      new Intent(Intent.ACTION_VIEW,Uri.fromFile(game))).setup().get();
    // Before any upload, the list holds one row: the upload row.
    awaitRows(screen,1);

    // The upload row asks for a description first
    ok(clickRow(screen,0));
    assertEquals(activity.getString(R.string.DescribeState_Msg),
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    AlertDialog upload = clickRow(screen,0);
    ((EditText)shadowOf(upload).getView()).setText(" Boss room ");
    ok(upload);
    awaitRows(screen,2);
    Object entry = screen.getListAdapter().getItem(1);
    // The spaces around the typed description are trimmed from the stored name.
    assertEquals("Boss room",ReflectionHelpers.getField(entry,"name"));

    // A row view reused for the upload row before the state's screenshot came keeps none
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    // Threads that exist after getView for row 1 but not before are the loads of its screenshot.
    View row = screen.getListAdapter().getView(1,null,screen.getListView());
    Set<Thread> loads = new HashSet<>(Thread.getAllStackTraces().keySet());
    loads.removeAll(before);
    // The same view is then reused for the upload row while those loads may still be running.
    screen.getListAdapter().getView(0,row,screen.getListView());
    // Joining the loads and idling lets any late screenshot land before the check.
    for(Thread load : loads) load.join(20000);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(row.findViewById(R.id.ImageView01).getBackground());

    // The free edition answers a download with the store prompt
    clickRow(screen,1);
    assertEquals("Visiting Store",shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    // The store prompt leaves the state screen open.
    assertFalse(screen.isFinishing());

    // The download itself, from behind the check
    sta.delete();
    // Because the state file was deleted just above, matching bytes below can only come from the
    // server. The entry from the adapter is passed as its own class, the parameter type of
    // downloadState.
    ReflectionHelpers.callInstanceMethod(screen,"downloadState",
      ReflectionHelpers.ClassParameter.from(entry.getClass(),entry));
    // The screen finishing marks the end of the download; the loop waits up to 20 s.
    for(long end = System.currentTimeMillis()+20000 ; !screen.isFinishing() && System.currentTimeMillis() < end ; Thread.sleep(20))
      shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(state,Files.readAllBytes(sta.toPath()));
    assertEquals(Activity.RESULT_OK,shadowOf(screen).getResultCode());
  }

  @Test
  public void boxArtActionFetchesTheArtOnWifiOnly() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    EMULib.getPrefs(activity).edit().putString("ServerURL",base).commit();
    ByteArrayOutputStream art = new ByteArrayOutputStream();
    Bitmap.createBitmap(100,140,Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG,0,art);
    Files.write(new File(tmp.getRoot(),"Super Mario Bros 3.png").toPath(),art.toByteArray());
    Files.write(new File(tmp.getRoot(),"Tetris.png").toPath(),new byte[] {1});
    File game = new File(emu.getDataDir(),"Android/data/com.example/SuperMarioBros3.nes");
    game.getParentFile().mkdirs();
    Files.write(game.toPath(),new byte[512]);
    FCFactory factory = new FCFactory(activity);
    // The only file in the game's folder is the ROM written above, so it is the first item.
    FCFactory.FCItem item = factory.listFiles(factory.getFile(game.getParent())).get(0);
    ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    try
    {
      // Wi-Fi is off on the first pass, so a .box found on the second pass cannot be left over
      // from the first.
      for(boolean wifi: new boolean[] { false, true })
      {
        // Only the Wi-Fi network's state is changed; the same item is used on both passes.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,ShadowNetworkInfo.newInstance(
          wifi? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
          ConnectivityManager.TYPE_WIFI,0,true,wifi? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The counter sits in an array so that the anonymous Runnable can change it.
        final int[] done = { 0 };
        item.ensureLocal(true,new Runnable() { public void run() { done[0]++; } });
        for(long end = System.currentTimeMillis()+20000 ; done[0] == 0 && System.currentTimeMillis() < end ; Thread.sleep(20))
          shadowOf(Looper.getMainLooper()).idle();
        // The callback runs exactly once, whether or not art was fetched.
        assertEquals(1,done[0]);
        assertEquals(wifi,new File(game.getPath()+".box").exists());
      }
      Bitmap box = BitmapFactory.decodeFile(game.getPath()+".box");
      // The art is scaled to 256 wide and keeps its proportions: 140*256/100 = 358.4, so it is 358
      // high.
      assertEquals(256,box.getWidth());
      assertEquals(358,box.getHeight());
    }
    finally { factory.stopCache(); }
  }

  @Test
  public void boxArtRequestQueuedJustBeforeTheWorkerWaitsIsServed() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    final BoxArtManager boxArt = new BoxArtManager(activity,emu.getDataDir());
    BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    CountDownLatch go = new CountDownLatch(1);
    // Each reply is queued, and the worker is then held inside the send until go opens.
    final Handler handler = TestApp.replies(replies,go);
    final String game = new File(emu.getDataDir(),"Game.nes").getPath();
    try
    {
      // The worker sends one reply for this request and stays in sendMessageAtTime until go opens.
      boxArt.enqueueBoxArt(game,null,null,handler);
      assertNotNull(replies.poll(60,TimeUnit.SECONDS));
      // Queued after the worker found the queue empty but before it waits
      TestApp.whenBlocked((Thread)ReflectionHelpers.getField(boxArt,"worker"),go,
        new Runnable() { public void run() { boxArt.enqueueBoxArt(game,null,null,handler); } });
      // A second reply shows that the request queued while the worker was blocked on its own
      // monitor was still served; go is already open, so this send returns at once.
      assertNotNull(replies.poll(60,TimeUnit.SECONDS));
    }
    finally { boxArt.stopWorker(); }
  }
}
