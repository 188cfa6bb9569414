package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EMULibTest
{
  @Test
  public void extractZipUnpacksFilesAndFoldersButNothingOutsideTheTarget() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    File zip = TestApp.zip(new File(emu.getDataDir(),"pack.zip"),
      "sub/", "", "sub/game.nes", "NES", "top.txt", "top", "../escape.txt", "bad", "nodir/b.nes", "B");
    File dest = new File(emu.getDataDir(),"out");

    assertTrue(EMULib.extractZip(activity,dest.getPath(),zip.getPath()));
    assertEquals("NES",new String(Files.readAllBytes(new File(dest,"sub/game.nes").toPath())));
    assertEquals("top",new String(Files.readAllBytes(new File(dest,"top.txt").toPath())));
    // A file whose folder has no entry of its own
    assertEquals("B",new String(Files.readAllBytes(new File(dest,"nodir/b.nes").toPath())));
    assertFalse(new File(emu.getDataDir(),"escape.txt").exists());

    assertFalse(EMULib.extractZip(activity,dest.getPath(),zip.getPath()+".missing"));
  }

  @Test
  public void fileUriResolvesToItsPathAndEmptyToNull() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    File rom = new File(emu.getDataDir(),"roms/game.nes");
    rom.getParentFile().mkdirs();
    Files.write(rom.toPath(),new byte[16]);

    assertEquals(rom.getPath(),EMULib.getFileFromUri(activity,Uri.fromFile(rom),false));
    assertEquals(rom.getPath(),emu.resolveUri(Uri.fromFile(rom),true));
    assertNull(EMULib.getFileFromUri(activity,Uri.EMPTY,false));
  }

  @Test
  public void resolveFileTakesTheDataFolderCopyOnlyWhenNewerOrPreferred() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    File src = new File(emu.getDataDir(),"roms/game.sta");
    File dst = new File(emu.getDataDir(),"game.sta");
    src.getParentFile().mkdirs();
    Files.write(src.toPath(),new byte[1]);
    Files.write(dst.toPath(),new byte[2]);

    // Same time: the file next to the ROM
    src.setLastModified(100000L); dst.setLastModified(100000L);
    assertEquals(src.getPath(),emu.resolveFile(src.getPath()).getPath());
    // A newer copy in the data folder wins
    dst.setLastModified(200000L);
    assertEquals(dst.getPath(),emu.resolveFile(src.getPath()).getPath());
    // A missing file: the copy only when the app's folder is preferred
    src.delete();
    dst.delete();
    assertEquals(src.getPath(),emu.resolveFile(src.getPath()).getPath());
    emu.setPreferAppDir(true);
    assertEquals(dst.getPath(),emu.resolveFile(src.getPath()).getPath());
    emu.setPreferAppDir(false);
  }
}
