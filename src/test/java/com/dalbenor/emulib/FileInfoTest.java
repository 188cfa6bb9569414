/*
 * Checks how FileInfo reads ROMs written into the storage or data folder. It covers the NES ID
 * from a plain or gzipped file, the header summary and the title looked up in names.dat. It also
 * covers the empty results for short or missing files and the publisher names read from a GBA
 * header. Every ID is checked against expectedId, which works the CRC out again on its own.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileInfoTest
{
  /**
   * The expected ID is the CRC-32 of the first 256 bytes as eight upper-case hex digits after
   * "NES-", so rom must hold at least 256 bytes.
   */
  private static String expectedId(byte[] rom)
  {
    CRC32 crc = new CRC32();
    crc.update(rom,0,256);
    return(String.format("NES-%08X",crc.getValue()));
  }

  @Test
  public void nesRomGivesItsIdHeaderSummaryAndTitle() throws Exception
  {
    Activity activity = TestApp.activity();
    TestApp.start(activity);
    String storage = EMULib.getStoragePath(activity);
    byte[] rom = TestApp.nes();
    File file = new File(storage,"roms/Game.nes");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(),rom);
    // The title line is padded with spaces, so the match shows that lookupName trims the name it
    // finds for the ID.
    Files.write(new File(storage,"names.dat").toPath(),(expectedId(rom)+":  Test Quest  \n").getBytes());

    assertEquals(expectedId(rom),FileInfo.computeRomIdFromPath(file.getPath()));
    assertEquals("32kB ROM, 8kB VROM, MMC1, NTSC, Battery",new FileInfo(new SAFFile(file)).toString());
    assertEquals("Test Quest",FileInfo.lookupName(activity,file.getPath()));
  }

  @Test
  public void gzippedRomHasTheSameIdAndShortOneNone() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    byte[] rom = TestApp.nes();
    File gz = new File(emu.getDataDir(),"Game.nes.gz");
    try(GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) { out.write(rom); }
    File small = new File(emu.getDataDir(),"Small.nes");
    Files.write(small.toPath(),Arrays.copyOf(rom,100));

    // The gzipped copy gives the same ID as the raw bytes, so the CRC is taken over the
    // decompressed content.
    assertEquals(expectedId(rom),FileInfo.computeRomIdFromPath(gz.getPath()));
    // A 100-byte file is shorter than the 256 bytes the CRC covers, so no ID comes back.
    assertNull(FileInfo.computeRomIdFromPath(small.getPath()));
    // none.nes is never written, and a missing file gives an empty summary rather than an
    // exception.
    assertEquals("",new FileInfo(new SAFFile(new File(emu.getDataDir(),"none.nes"))).toString());
  }

  @Test
  public void gbaPublishersSharingNoCodeAreAllKnown() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    String[][] makers = { {"0A","Jaleco"}, {"0B","Coconuts"}, {"52","Activision"}, {"53","American Sammy"},
                          {"8B","Bullet-Proof Software"}, {"8C","Vic Tokai"} };
    for(String[] maker: makers)
    {
      byte[] rom = new byte[256];
      // Only the four-letter code at 0xAC and the two-character maker code at 0xB0 are set, and
      // all other bytes stay zero.
      System.arraycopy("ABCE".getBytes(),0,rom,0xAC,4);
      rom[0xB0] = (byte)maker[0].charAt(0);
      rom[0xB1] = (byte)maker[0].charAt(1);
      File file = new File(emu.getDataDir(),"game"+maker[0]+".gba");
      Files.write(file.toPath(),rom);
      // Everything from the first comma on is cut off, so only the publisher and region part of
      // the summary is compared.
      assertEquals("By "+maker[1]+" for USA",new FileInfo(new SAFFile(file)).toString().replaceAll(", .*",""));
    }
  }
}
