/*
 * Drives the cheat database browser over .chts files in the storage folder. In these files,
 * bracketed sections name the sets, Menu lines list a set's rows, Include pulls another file in,
 * and the index maps a game's ROM ID and name to its own file. Opened on a ROM whose ID the index
 * holds, the browser goes straight to that game's codes. Otherwise it starts at the root titled
 * Cheatopedia. Loads run in the background, so each check first waits for the title to reach the
 * expected set.
 */
package com.dalbenor.ines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.dalbenor.emulib.EMULib;
import com.dalbenor.emulib.R;
import com.dalbenor.emulib.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class CheatopediaTest
{
  /**
   * Games both includes the NES index and lists its two games through its own Menu lines.
   */
  private static final String ROOT =
    "[ROOT]\nMenu=Games\n[Games]\nNote=Games with codes\nInclude=NES/index.chts\nMenu=Test Quest\nMenu=Other Game\n";
  /**
   * Each Code line pairs a code with a label at the colon; the rows show the labels.
   */
  private static final String GAME =
    "[Test Quest]\nNote=Codes for the first level\nCode=SXIOPO:Infinite lives\nCode=0112AB34:Start on level 2\n";

  /** Writes a ROM into the storage folder and the index of the database naming its ID. */
  private static String[] database(Activity activity) throws Exception
  {
    File rom = new File(EMULib.getStoragePath(activity),"roms/Test Quest.nes");
    rom.getParentFile().mkdirs();
    byte[] data = new byte[512];
    for(int i=0;i<data.length;i++) data[i] = (byte)(i*3);
    Files.write(rom.toPath(),data);
    // The ID is NES- followed by the CRC32 of the ROM's first 256 bytes as eight uppercase hex
    // digits; the index must match it for the ROM to open straight into its file.
    CRC32 crc = new CRC32();
    crc.update(data,0,256);
    String index = String.format("[Test Quest]\nID=NES-%08X",crc.getValue())
      +"\nFile=NES/Test Quest.chts\n[Other Game]\nFile=NES/Other Game.chts\n";
    return(new String[] { rom.getPath(), index });
  }

  private static Cheatopedia open(String rom)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.fromFile(new File(rom)));
    return(Robolectric.buildActivity(Cheatopedia.class,intent).setup().get());
  }

  /** Lets the background loads finish until the screen shows the given set. */
  private static void await(Cheatopedia c,String title) throws Exception
  {
    // Up to 500 rounds of 10 ms, about 5 s, with an idle on each round so posted loads land.
    for(int i=0;i<500 && !title.equals(String.valueOf(c.getTitle()));i++)
    { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
    // A final idle runs any work posted as the title changed.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(title,String.valueOf(c.getTitle()));
  }

  private static String rows(Cheatopedia c)
  {
    StringBuilder s = new StringBuilder();
    for(int i=0;i<c.getListAdapter().getCount();i++) s.append(c.getListAdapter().getItem(i)).append('|');
    return(s.toString());
  }

  @Test
  public void opensTheRomsOwnFileByItsIdThroughAnIncludeAndAppliesTheTickedCodes() throws Exception
  {
    Activity activity = TestApp.activity();
    TestApp.start(activity);
    String[] db = database(activity);
    File root = new File(EMULib.getStoragePath(activity));
    new File(root,"NES").mkdirs();
    Files.write(new File(root,"ROOT.chts").toPath(),ROOT.getBytes());
    Files.write(new File(root,"NES/index.chts").toPath(),db[1].getBytes());
    Files.write(new File(root,"NES/Test Quest.chts").toPath(),GAME.getBytes());

    Cheatopedia c = open(db[0]);
    await(c,"Test Quest");
    assertEquals("Infinite lives|Start on level 2|",rows(c));

    ListView list = c.getListView();
    // The first item of the row's context menu reports the code; the report shows as a toast and
    // as an analytics log line naming the file and the label.
    list.showContextMenuForChild(list.getChildAt(0));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals(c.getString(R.string.ReportSubmitted_Msg),ShadowToast.getTextOfLatestToast());
    assertTrue(ShadowLog.getLogsForTag("analytics").get(0).msg.contains("Test Quest.chts: Infinite lives"));

    // Only the second code is ticked, so Apply writes just 0112AB34 to the .cht beside the ROM.
    shadowOf(list).performItemClick(1);
    shadowOf(c).clickMenuItem(R.id.Apply);
    assertTrue(c.isFinishing());
    assertEquals(Activity.RESULT_OK,shadowOf(c).getResultCode());
    assertEquals("0112AB34\n",new String(Files.readAllBytes(new File(root,"roms/Test Quest.cht").toPath())));
  }

  @Test
  public void importsTheCheatsZipGoesIntoSectionsAndSorts() throws Exception
  {
    Activity activity = TestApp.activity();
    TestApp.start(activity);
    String[] db = database(activity);
    // The database exists only as this zip in Downloads, with a directory entry for NES/. Its
    // index has the ID line stripped, so the ROM matches nothing and the browser opens at the
    // root.
    TestApp.zip(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"NES-Cheats.zip"),
      "ROOT.chts", ROOT, "NES/", "", "NES/index.chts", db[1].replaceAll("ID=.*",""), "NES/Test Quest.chts", GAME);

    Cheatopedia c = open(db[0]);
    await(c,"Cheatopedia");
    assertEquals("Games|",rows(c));
    shadowOf(c.getListView()).performItemClick(0);
    await(c,"Games");
    assertEquals("Test Quest|Other Game|",rows(c));
    // Sort orders the rows by name, so Other Game comes first.
    shadowOf(c).clickMenuItem(R.id.Sort);
    assertEquals("Other Game|Test Quest|",rows(c));
    // After the sort, row 1 is Test Quest.
    shadowOf(c.getListView()).performItemClick(1);
    await(c,"Test Quest");
    assertEquals("Infinite lives|Start on level 2|",rows(c));
  }

  @Test
  public void withoutAnActionItBrowsesTheDatabasePastAnIncludeThatCantBeOpened() throws Exception
  {
    Activity activity = TestApp.activity();
    TestApp.start(activity);
    // NES/index.chts, which ROOT includes, is not there
    Files.write(new File(EMULib.getStoragePath(activity),"ROOT.chts").toPath(),ROOT.getBytes());
    // Without an intent the browser has no ROM and starts at the root.
    Cheatopedia c = Robolectric.buildActivity(Cheatopedia.class).setup().get();
    await(c,"Cheatopedia");
    shadowOf(c.getListView()).performItemClick(0);
    await(c,"Games");
    // Both games still come from the Menu lines of Games, even though its Include fails.
    assertEquals("Test Quest|Other Game|",rows(c));
  }
}
