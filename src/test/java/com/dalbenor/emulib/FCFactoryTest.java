package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbenor.emulib.FCFactory.FCItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/** The file browser's jobs, through FCFactory as FileChooser calls it (FileChooser stops at its check). */
@RunWith(RobolectricTestRunner.class)
public class FCFactoryTest
{
  private Activity activity;
  private EMULib emu;
  private FCFactory factory;
  private File roms;

  private void open()
  {
    activity = TestApp.activity();
    emu = TestApp.start(activity);
    factory = new FCFactory(activity);
    roms = new File(emu.getDataDir(),"roms");
  }

  @After
  public void stopBoxArtWorker()
  {
    if(factory!=null) factory.stopCache();
  }

  private static File write(File dir,String name,byte[] data) throws Exception
  {
    File file = new File(dir,name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(),data);
    return(file);
  }

  private static List<String> names(List<FCItem> items)
  {
    List<String> names = new ArrayList<>();
    for(FCItem item: items) names.add(item.getName());
    return(names);
  }

  @Test
  public void listingPutsFoldersFirstShowsOnlyRomsAndSortsByNameOrDate() throws Exception
  {
    open();
    write(roms,"b.nes",TestApp.nes()).setLastModified(4000000);
    write(roms,"a.nes",TestApp.nes()).setLastModified(3000000);
    write(roms,".hidden.nes",TestApp.nes()).setLastModified(2000000);
    write(roms,"notes.txt",new byte[1]);
    new File(roms,"zdir").mkdir();
    new File(roms,"Adir").mkdir();
    new File(roms,"Adir").setLastModified(1000000);
    SAFFile dir = factory.getFile(roms.getPath());

    assertEquals(List.of("Adir","zdir",".hidden.nes","a.nes","b.nes"),names(factory.listFiles(dir)));
    factory.setHideDotFiles(true);
    factory.setSortByDate(true);
    assertEquals(List.of("zdir","Adir","b.nes","a.nes"),names(factory.listFiles(dir)));

    // FileChooser puts the ".." of the folder's parent path on top, which opens that parent
    List<FCItem> top = factory.getItemsForPath(dir.getParentPath());
    assertEquals(List.of(".."),names(top));
    assertEquals(emu.getDataDir(),top.get(0).getPath());
    assertTrue(top.get(0).isFolder());
  }

  @Test
  public void rowShowsTheRealNameHeaderAndBadgesOfItsCompanionFiles() throws Exception
  {
    open();
    byte[] rom = TestApp.nes();
    CRC32 crc = new CRC32();
    crc.update(rom,0,256);
    File file = write(roms,"Game.nes",rom);
    write(new File(emu.getDataDir()),"names.dat",String.format("NES-%08X: Test Quest\n",crc.getValue()).getBytes());
    write(roms,"Game.sav",new byte[1]);
    write(roms,"Game.cht",new byte[1]);
    write(new File(emu.getDataDir()),"Game.pal",new byte[1]);

    FCItem item = factory.listFiles(factory.getFile(roms.getPath())).get(0);
    View row = LayoutInflater.from(activity).inflate(R.layout.file_entry,null);
    item.bindView(row,file.lastModified()-1000,false,false,false);

    assertEquals("Test Quest",((TextView)row.findViewById(R.id.TextView01)).getText().toString());
    assertEquals("32kB ROM, 8kB VROM, MMC1, NTSC, Battery",((TextView)row.findViewById(R.id.TextView02)).getText().toString());
    assertTrue(((TextView)row.findViewById(R.id.TextView03)).getText().toString().startsWith("512 bytes ("));
    String shown = "";
    int[] ids = { R.id.ImageSAV, R.id.ImageCHT, R.id.ImageIPS, R.id.ImageNEW, R.id.ImageMID, R.id.ImageVBA, R.id.ImagePAL };
    String[] labels = { "SAV", "CHT", "IPS", "NEW", "MID", "VBA", "PAL" };
    for(int i=0;i<ids.length;i++)
      if(((ImageView)row.findViewById(ids[i])).getDrawable()!=null) shown += labels[i]+" ";
    assertEquals("SAV CHT NEW PAL ",shown);

    // A game started newer than the file: no NEW badge
    factory.setUseTitles(false);
    factory.createItemFromPath(file.getPath()).bindView(row,file.lastModified()+1000,false,false,false);
    assertEquals("Game.nes",((TextView)row.findViewById(R.id.TextView01)).getText().toString());
    assertNull(((ImageView)row.findViewById(R.id.ImageNEW)).getDrawable());
  }

  @Test
  public void createdItemShowsItsIconAndIsCheckedByItsMenuId()
  {
    open();
    FCItem item = factory.createItem(R.drawable.label_sav,"Search","Find files",R.id.Scan);
    assertTrue(factory.setItemChecked(List.of(item),R.id.Scan,true));
    View row = LayoutInflater.from(activity).inflate(R.layout.file_entry,null);
    item.bindView(row,0,false,false,false);
    assertEquals(48,((BitmapDrawable)((ImageView)row.findViewById(R.id.ImageView01)).getDrawable()).getBitmap().getWidth());
  }

  @Test
  public void searchFindsRomsAndZipsByNameInSubfolders() throws Exception
  {
    open();
    write(roms,"Super Mario.nes",TestApp.nes());
    write(roms,"more/mario2.fds",TestApp.nes());
    write(roms,"mario.zip",new byte[1]);
    write(roms,"mario.txt",new byte[1]);
    write(roms,"Zelda.nes",TestApp.nes());
    String pattern = activity.getPackageManager()
      .getApplicationInfo(activity.getPackageName(),PackageManager.GET_META_DATA).metaData.getString("filePattern");
    HandlerThread thread = new HandlerThread("results");
    thread.start();
    final BlockingQueue<Message> results = new ArrayBlockingQueue<>(1);
    Handler handler = new Handler(thread.getLooper())
    {
      @Override public void handleMessage(Message msg) { results.add(Message.obtain(msg)); }
    };

    factory.searchFilesAsync(pattern,"mario",handler);
    Message result = results.poll(30,TimeUnit.SECONDS);
    thread.quit();

    assertNotNull(result);
    assertEquals(List.of("mario.zip","mario2.fds","Super Mario.nes"),names((List<FCItem>)result.obj));
  }

  @Test
  public void runStartsTheEmulatorWithTheRomUriAndAZipUnpackedToGz() throws Exception
  {
    open();
    TestApp.zip(new File(roms,"pack.zip"),"readme.txt","hello","dir/Game$1.nes","NES rom");

    // Unpacked on a thread, its name shown as is; the .gz is run once done
    assertTrue(factory.runFile(new File(roms,"pack.zip").getPath()));
    Intent intent = null;
    for(int i=0;i<200 && intent==null;i++)
    {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      intent = shadowOf(activity).getNextStartedActivity();
    }
    File gz = new File(roms,"Game$1.nes.gz");
    assertNotNull(intent);
    assertEquals("com.dalbenor.emulib.MainActivity",intent.getComponent().getClassName());
    assertEquals(activity.getPackageName(),intent.getComponent().getPackageName());
    assertEquals(Intent.ACTION_VIEW,intent.getAction());
    assertEquals(gz.getPath(),EMULib.getFileFromUri(activity,intent.getData(),false));
    try(GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz)))
    {
      assertEquals("NES rom",new String(in.readAllBytes(),"UTF-8"));
    }

    File file = write(roms,"Other.nes",TestApp.nes());
    assertTrue(factory.runFile(file.getPath()));
    assertEquals(file.getPath(),EMULib.getFileFromUri(activity,shadowOf(activity).getNextStartedActivity().getData(),false));
    // No emulator takes a file of another kind
    assertFalse(factory.runFile(write(roms,"notes.txt",new byte[1]).getPath()));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void resetStateAndDeleteAllRemoveTheCompanionFiles() throws Exception
  {
    open();
    String path = write(roms,"Game.nes",TestApp.nes()).getPath();
    File data = new File(emu.getDataDir());
    for(String name: new String[] { "Game.sta", "Game.nes.png", "Game.sav", "Game.cht", "Game.nes.frz.2", "Other.sav" })
      write(roms,name,new byte[1]);
    write(data,"Game.sta",new byte[1]);

    // FileChooser's Reset state: the states and the screenshot, in both folders
    assertEquals(3,factory.deleteAssociatedFiles(path,131136));
    assertEquals(List.of("Game.cht","Game.nes","Game.nes.frz.2","Game.sav","Other.sav"),sorted(roms));
    assertFalse(new File(data,"Game.sta").exists());

    assertEquals(4,factory.deleteAllAssociatedFiles(path));
    assertEquals(List.of("Other.sav"),sorted(roms));
  }

  private static List<String> sorted(File dir)
  {
    List<String> names = new ArrayList<>(List.of(dir.list()));
    names.sort(null);
    return(names);
  }

  @Test
  public void boxArtThatArrivesShowsOnceItsRequestCompletes() throws Exception
  {
    open();
    File file = write(roms,"Game.nes",TestApp.nes());
    FCItem item = factory.listFiles(factory.getFile(roms.getPath())).get(0);
    View row = LayoutInflater.from(activity).inflate(R.layout.file_entry,null);
    ImageView image = row.findViewById(R.id.ImageView01);
    item.bindView(row,0,false,false,true);
    int iconWidth = ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth();

    // The art comes in (a 48x24 picture) after the row was bound; the request finds it and completes
    Files.copy(Paths.get("src/main/res/drawable/label_sav.png"),Paths.get(file.getPath()+".box"));
    final int[] calls = { 0 };
    Runnable callback = new Runnable() { public void run() { calls[0]++; } };
    assertTrue(item.ensureLocal(false,callback));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1,calls[0]);
    item.bindView(row,0,false,false,true);
    assertEquals(48,((BitmapDrawable)image.getDrawable()).getBitmap().getWidth());
    assertTrue(iconWidth!=48);

    // Done: not asked again, unless the cover is asked for
    assertTrue(item.ensureLocal(false,callback));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1,calls[0]);
    item.ensureLocal(true,callback);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2,calls[0]);
  }
}
