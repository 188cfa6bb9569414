package com.dalbenor.emulib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.dalbenor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The jobs that reach the maker's servers, against the stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private StandInServer server;
  private String base;

  @Before
  public void startServer() throws Exception
  {
    server = StandInServer.start(0,tmp.getRoot());
    base = "http://127.0.0.1:"+server.getPort();
  }

  @After
  public void stopServer() { server.stop(); }

  @Test
  public void updateCheckAsksToUpgradeOnlyWhenTheListHasAHigherVersion() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    EMULib.getPrefs(activity).edit().putString("ServerURL",base+"/").commit();

    // This package's own line counts, not the paid edition's before it
    Files.write(new File(tmp.getRoot(),"versions.txt").toPath(),"com.dalbenor.ines: 7\ncom.dalbenor.ines.free: 1\n".getBytes());
    checkForUpdate(emu,activity,1);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(activity.isFinishing());

    Files.write(new File(tmp.getRoot(),"versions.txt").toPath(),"com.dalbenor.ines.free: 2\n".getBytes());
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
    for(long end = System.currentTimeMillis()+10000 ; System.currentTimeMillis() < end ; Thread.sleep(20))
      if((EMULib.getPrefs(activity).getInt("GVC",0) == gvc) && !shadowOf(main).isIdle()) break;
    shadowOf(main).idle();
    assertEquals(gvc,EMULib.getPrefs(activity).getInt("GVC",0));
  }

  @Test
  public void standInKeepsUploadsByRomAndFindsBoxArtByWords() throws Exception
  {
    // An upload the way StateExchange sends it: Base64 with line breaks, as a percent-encoded form
    byte[] state = new byte[100], screen = {1,2,3};
    for(int i=0;i<state.length;i++) state[i] = (byte)(i*7);
    String list = post(form("NES-0000ABCD","Boss & key room")
      .appendQueryParameter("state",Base64.encodeToString(state,Base64.DEFAULT))
      .appendQueryParameter("screen",Base64.encodeToString(screen,Base64.DEFAULT)));
    Matcher m = Pattern.compile("<key>(\\d+)</key><name>(.+)</name><date>(\\d+)</date>").matcher(list);
    assertTrue(list,m.find());
    assertEquals("Boss & key room",m.group(2));
    assertTrue(Math.abs(System.currentTimeMillis()/1000-Long.parseLong(m.group(3))) < 60);
    assertEquals("",post(form("NES-1111ABCD","")));

    HttpURLConnection conn = (HttpURLConnection)new URL(base+"/exchange/?action=state&key="+m.group(1)).openConnection();
    assertEquals(100,conn.getContentLength());
    assertArrayEquals(state,conn.getInputStream().readAllBytes());
    assertArrayEquals(screen,get(base+"/exchange/?action=screen&key="+m.group(1)));

    // The file sharing the most words, the fewest others on a tie; none when no word is shared
    byte[] art = {4,5};
    Files.write(new File(tmp.getRoot(),"Super Mario Bros 3.png").toPath(),new byte[] {3});
    Files.write(new File(tmp.getRoot(),"Super Mario Bros.png").toPath(),art);
    String url = new String(get(base+"/boxart/?id=NES-0000ABCD&name=super+mario+bros+nes+box"));
    assertEquals(base+"/images/Super%20Mario%20Bros.png\n",url);
    assertArrayEquals(art,get(url.trim()));
    assertEquals("",new String(get(base+"/boxart/?id=NES-0000ABCD&name=tetris+nes+box")));
  }

  private static Uri.Builder form(String id,String name)
  {
    return(new Uri.Builder().appendQueryParameter("action","list").appendQueryParameter("id",id)
      .appendQueryParameter("name",name));
  }

  private String post(Uri.Builder form) throws Exception
  {
    HttpURLConnection conn = (HttpURLConnection)new URL(base+"/exchange/").openConnection();
    conn.setDoOutput(true);
    conn.getOutputStream().write(form.build().getEncodedQuery().getBytes("UTF-8"));
    return(new String(conn.getInputStream().readAllBytes(),"UTF-8"));
  }

  private static byte[] get(String url) throws Exception
  {
    return(new URL(url).openStream().readAllBytes());
  }
}
