/*
 * Drives the cheat editor on a ROM file. The editor loads the .cht beside the ROM and lists its
 * codes above a last row that adds new ones. On Back or Save it writes the list back one code per
 * line. The helpers click rows, dialog buttons and row buttons through Robolectric shadows and
 * idle the main looper after each click, since the screen posts its updates there. The second test
 * uses a ROM whose folder does not exist, so the codes live in the data folder.
 */
package com.dalbenor.ines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalbenor.emulib.EMULib;
import com.dalbenor.emulib.R;
import com.dalbenor.emulib.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CheatEditorTest
{
  private static CheatEditor open(File rom)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.fromFile(rom));
    CheatEditor editor = Robolectric.buildActivity(CheatEditor.class,intent).setup().get();
    // Idling runs the load the screen posts after setup, so the rows are ready on return.
    shadowOf(Looper.getMainLooper()).idle();
    return(editor);
  }

  private static String rows(CheatEditor editor)
  {
    // The rows, the add row included, are joined with '|', so one comparison checks both content
    // and order.
    StringBuilder s = new StringBuilder();
    for(int i=0;i<editor.getListAdapter().getCount();i++)
      s.append(editor.getListAdapter().getItem(i)).append('|');
    return(s.toString());
  }

  /** Types text into the dialog that a click on the last row pops up, and confirms it. */
  private static void addCodes(CheatEditor editor,String text)
  {
    ListView list = editor.getListView();
    // The last row is the add row, as the rows strings in the tests show.
    shadowOf(list).performItemClick(list.getCount()-1);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText)shadowOf(dialog).getView()).setText(text);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Clicks the button with the given word on a row, as the row's layout wires it. */
  private static void press(CheatEditor editor,int row,String word)
  {
    ArrayList<View> found = new ArrayList<View>();
    editor.getListView().getChildAt(row).findViewsWithText(found,word,View.FIND_VIEWS_WITH_TEXT);
    // The first matching view is clicked, so each word must name one button in the row.
    found.get(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void editsTheRomsCodesAndSavesThemOnBack() throws Exception
  {
    Activity activity = TestApp.activity();
    TestApp.start(activity);
    File rom = new File(EMULib.getStoragePath(activity),"roms/Game.nes");
    rom.getParentFile().mkdirs();
    Files.write(rom.toPath(),new byte[512]);
    File cht = new File(rom.getParentFile(),"Game.cht");
    // The middle line is not a code and is left out of both the list and the saved file; lowercase
    // codes come back uppercase.
    Files.write(cht.toPath(),"sxiopo\nnot a code\n0112AB34\n".getBytes());

    CheatEditor editor = open(rom);
    String add = editor.getString(R.string.NewCheat);
    assertEquals("SXIOPO|0112AB34|"+add+"|",rows(editor));

    // The text splits at whitespace, a double space included, and the codes are inserted before
    // the add row in the order typed.
    addCodes(editor,"aeeuzpge 01ffff00  aaaaaa");
    assertEquals("SXIOPO|0112AB34|AEEUZPGE|01FFFF00|AAAAAA|"+add+"|",rows(editor));
    // A line with no valid code adds nothing.
    addCodes(editor,"hello");
    // A code must end at a space or the end, whatever its format
    addCodes(editor,"0112ab34x aeeuzpge1");
    // Neither code is added: the first has a trailing x and the second a trailing 1, and the line
    // is answered with a toast.
    assertEquals(editor.getString(R.string.BadCheat),ShadowToast.getTextOfLatestToast());
    assertEquals("SXIOPO|0112AB34|AEEUZPGE|01FFFF00|AAAAAA|"+add+"|",rows(editor));

    // Trace: deleting SXIOPO leaves 0112AB34, AEEUZPGE, 01FFFF00, AAAAAA; Down on row 0 swaps the
    // first two; Up on row 3 moves AAAAAA above 01FFFF00.
    press(editor,0,"Delete");
    press(editor,0,"Down");
    press(editor,3,"Up");
    assertEquals("AEEUZPGE|0112AB34|AAAAAA|01FFFF00|"+add+"|",rows(editor));

    // Back saves without the menu, with each code on its own newline-terminated line.
    editor.onKeyDown(KeyEvent.KEYCODE_BACK,new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
    assertEquals("AEEUZPGE\n0112AB34\nAAAAAA\n01FFFF00\n",new String(Files.readAllBytes(cht.toPath())));
  }

  @Test
  public void codesGoToTheDataFolderWhenTheRomsFolderCantBeWrittenAndNoCodeLeftDeletesThem() throws Exception
  {
    Activity activity = TestApp.activity();
    EMULib emu = TestApp.start(activity);
    // The ROM's folder is not there to write in, as with a ROM opened through a content URI
    File rom = new File(emu.getDataDir(),"gone/Game.nes");
    // The codes go to the root of the data folder, under the ROM's base name.
    File cht = new File(emu.getDataDir(),"Game.cht");

    CheatEditor editor = open(rom);
    addCodes(editor,"sxiopo");
    // Save writes the codes, then finishes with RESULT_OK.
    shadowOf(editor).clickMenuItem(R.id.Save);
    assertTrue(editor.isFinishing());
    assertEquals(Activity.RESULT_OK,shadowOf(editor).getResultCode());
    assertEquals("SXIOPO\n",new String(Files.readAllBytes(cht.toPath())));

    // Reopening the same ROM reads the codes back from the data folder.
    editor = open(rom);
    assertEquals("SXIOPO|"+editor.getString(R.string.NewCheat)+"|",rows(editor));
    press(editor,0,"Delete");
    // Saving an empty list removes the file rather than writing an empty one.
    shadowOf(editor).clickMenuItem(R.id.Save);
    assertFalse(cht.exists());
    // Started without an action, it has no ROM and closes
    assertTrue(Robolectric.buildActivity(CheatEditor.class).setup().get().isFinishing());
  }
}
