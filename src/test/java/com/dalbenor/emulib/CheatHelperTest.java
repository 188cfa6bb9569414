package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CheatHelperTest
{
  @Test
  public void importCheatsZipUnpacksTheAppsZipOnly() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    File good = TestApp.zip(new File(emu.getDataDir(),"Download/NES-Cheats.zip"),
      "ROOT.chts", "[Games]\n", "NES/", "", "NES/Game.chts", "AAAAAA\n");
    File other = TestApp.zip(new File(emu.getDataDir(),"Download/Other-Cheats.zip"), "ROOT.chts", "x");

    assertFalse(CheatHelper.importCheatsZip(activity,other.getPath()));
    assertFalse(new File(CheatHelper.getCheatsDir(activity),"ROOT.chts").exists());

    assertTrue(CheatHelper.importCheatsZip(activity,good.getPath()));
    File root = new File(EMULib.getStoragePath(activity),"Cheats");
    assertEquals("[Games]\n",new String(Files.readAllBytes(new File(root,"ROOT.chts").toPath())));
    assertTrue(new File(root,"NES/Game.chts").isFile());
  }
}
