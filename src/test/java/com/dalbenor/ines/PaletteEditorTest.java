/*
 * Drives the palette editor on a ROM's .pal file, which holds one colour per line. With no file it
 * lists 64 default colours; with a file it lists only the lines that parse. Apply writes the list
 * to the .pal beside the ROM and finishes with that file's URI as the result. Reset restores the
 * defaults in the list only. Each test builds its own ROM through open, which also sets the field
 * that palFile reads, so open must run first.
 */
package com.dalbenor.ines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbenor.emulib.EMULib;
import com.dalbenor.emulib.PalEntry;
import com.dalbenor.emulib.R;
import com.dalbenor.emulib.SAFFile;
import com.dalbenor.emulib.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaletteEditorTest
{
  /**
   * Set by open and read by palFile.
   */
  private File rom;

  /** Starts the editor as FileChooser's EditPalette does, on a ROM in the storage folder. */
  private PaletteEditor open(String pal) throws Exception
  {
    EMULib emu = TestApp.start(TestApp.activity());
    rom = new File(emu.getDataDir(),"roms/game.nes");
    rom.getParentFile().mkdirs();
    Files.write(rom.toPath(),new byte[16]);
    // The .pal sits beside the ROM under the same base name.
    if(pal!=null) Files.write(palFile().toPath(),pal.getBytes("UTF-8"));
    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.fromFile(rom));
    return(Robolectric.buildActivity(PaletteEditor.class,intent).setup().get());
  }

  private File palFile() { return(new File(rom.getParent(),"game.pal")); }

  private static PalEntry entry(PaletteEditor editor,int pos)
  {
    return((PalEntry)editor.getListAdapter().getItem(pos));
  }

  @Test
  public void editsAColourOfTheDefaultPaletteAndAppliesItToThePalFile() throws Exception
  {
    PaletteEditor editor = open(null);
    assertEquals(64,editor.getListAdapter().getCount());
    assertEquals("Color 32: #FFFFFF",entry(editor,32).toString());

    ListView lv = editor.getListView();
    ListAdapter adapter = lv.getAdapter();
    // Clicking row 32 opens the colour dialog for that entry.
    lv.performItemClick(adapter.getView(32,null,lv),32,32);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // R is at its top and stays; G goes down by 0x10, B by 1
    for(int id: new int[] { R.id.RInc1, R.id.GDec10, R.id.BDec1 })
      dialog.findViewById(id).performClick();
    assertEquals("G: EF",((TextView)dialog.findViewById(R.id.GVal)).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Trace: #FFFFFF with R held at FF, G at FF-10 = EF and B at FF-1 = FE gives 0xFFEFFE.
    assertEquals(0xFFEFFE,entry(editor,32).color);

    shadowOf(editor).clickMenuItem(R.id.Apply);
    List<String> lines = Files.readAllLines(palFile().toPath());
    // All 64 entries are written, untouched defaults included, as # and six uppercase hex digits.
    assertEquals(64,lines.size());
    assertEquals("#808080",lines.get(0));
    assertEquals("#0012B0",lines.get(2));
    assertEquals("#FFEFFE",lines.get(32));
    assertEquals(Activity.RESULT_OK,shadowOf(editor).getResultCode());
    Uri uri = shadowOf(editor).getResultIntent().getData();
    // The result URI resolves back through SAFFile to the .pal path.
    assertEquals(palFile().getPath(),new SAFFile(editor,uri).getPath());
    assertTrue(editor.isFinishing());
  }

  @Test
  public void aPalWithFewerOrBadLinesKeepsOnlyItsGoodLines() throws Exception
  {
    // Trace: #102030 is kept; "not a colour" is dropped; 00405060 reads as #405060; #12345, with
    // five digits, is dropped; 708090 reads without the #. Three entries remain.
    PaletteEditor editor = open("#102030\nnot a colour\n00405060\n#12345\n708090\n");
    assertEquals(3,editor.getListAdapter().getCount());
    assertEquals("Color 1: #405060",entry(editor,1).toString());
    assertEquals("Color 2: #708090",entry(editor,2).toString());

    shadowOf(editor).clickMenuItem(R.id.Apply);
    // Apply writes only the kept entries, so the five-line file becomes three lines.
    assertEquals(Arrays.asList("#102030","#405060","#708090"),Files.readAllLines(palFile().toPath()));
  }

  @Test
  public void aPaletteThatCantBeWrittenIsNotAppliedAndTheEditorStays() throws Exception
  {
    PaletteEditor editor = open(null);
    // Folders stand where the .pal and its copy in the data folder go
    palFile().mkdirs();
    new File(rom.getParentFile().getParent(),"game.pal").mkdirs();
    // The failed write leaves the result CANCELED and the editor open.
    shadowOf(editor).clickMenuItem(R.id.Apply);
    assertFalse(editor.isFinishing());
    assertEquals(Activity.RESULT_CANCELED,shadowOf(editor).getResultCode());
  }

  @Test
  public void resetBringsBackTheDefaultPaletteButLeavesTheFileUntilApply() throws Exception
  {
    PaletteEditor editor = open("#102030\n");
    shadowOf(editor).clickMenuItem(R.id.Reset);
    // Reset fills the list with the 64 defaults at once.
    assertEquals(64,editor.getListAdapter().getCount());
    assertEquals("Color 0: #808080",entry(editor,0).toString());
    // The file still holds its one line until Apply.
    assertEquals(Arrays.asList("#102030"),Files.readAllLines(palFile().toPath()));
    // Started without an action, it has no ROM and closes
    assertTrue(Robolectric.buildActivity(PaletteEditor.class).setup().get().isFinishing());
  }
}
