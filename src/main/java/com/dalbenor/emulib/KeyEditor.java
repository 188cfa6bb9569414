package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
  *<p>   Key mapping for the emulated keyboard: the user picks one of its keys and presses the
  *      physical keys that should send it, as in PreferenceTab's joypad mapping dialog.
  *      Each mapping is stored as comma-separated key codes under "CfgKey_" and the key's name,
  *      for example CfgKey_A = "99,100"; an empty mapping removes the setting.</p>
  */
public class KeyEditor extends ListActivity {
  // Keys of the emulated keyboard, as in VirtualKeyboardView's layout
  private static final String[] keys = (
    "ESCAPE 1 2 3 4 5 6 7 8 9 0 MINUS EQUALS BACKSLASH DEL TAB Q W E R T Y U I O P LEFT_BRACKET " +
    "RIGHT_BRACKET ENTER CTRL_LEFT A S D F G H J K L SEMICOLON APOSTROPHE POUND SHIFT_LEFT Z X C V " +
    "B N M COMMA PERIOD SLASH DPAD_CENTER SHIFT_RIGHT CAPS_LOCK ALT_LEFT SPACE PAGE_DOWN DPAD_LEFT " +
    "DPAD_RIGHT DPAD_UP DPAD_DOWN MOVE_END MOVE_HOME INSERT FORWARD_DEL BREAK F1 F2 F3 F4 F5"
  ).split(" ");
  private final LinkedHashSet<Integer> mappedKeys = new LinkedHashSet<Integer>();
  private AlertDialog keyDialog;
  private int lastKeyCode, repeatCount;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    showMappings();
  }

  private void showMappings() {
    SharedPreferences prefs = EMULib.getPrefs(this);
    ArrayList<String> rows = new ArrayList<String>();
    for (String key: keys)
      rows.add(key + ": " + prefs.getString("CfgKey_" + key, getString(R.string.NotMapped)));
    setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
  }

  @Override protected void onListItemClick(ListView list, View view, int position, long id) {
    final String key = keys[position];
    mappedKeys.clear();
    lastKeyCode = repeatCount = 0;
    keyDialog = new AlertDialog.Builder(this)
      .setTitle(key)
      .setMessage(getString(R.string.PressKeys_Msg))
      .setCancelable(false)
      .setNegativeButton("Cancel", null)
      .setPositiveButton("Done", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) { saveMappedKeys(key); }
      })
      .setOnKeyListener(new DialogInterface.OnKeyListener() {
        // One press toggles a key; the same new key pressed three times in a row saves.
        @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) return true;
          if (keyCode == lastKeyCode) repeatCount++;
          else { lastKeyCode = keyCode; repeatCount = 1; }
          if (InputHandler.isCancelKey(event)) dialog.cancel();
          else if (repeatCount >= 3 && !mappedKeys.contains(keyCode)) { saveMappedKeys(key); dialog.dismiss(); }
          else {
            if (!mappedKeys.remove(keyCode)) mappedKeys.add(keyCode);
            ((AlertDialog)dialog).setMessage(mappedKeys.isEmpty() ? "No keys mapped." : "Mapped " + codesOf(mappedKeys));
          }
          return true;
        }
      })
      .create();
    keyDialog.show();
  }

  private static String codesOf(LinkedHashSet<Integer> codes) {
    String value = "";
    for (int code: codes)
      value += (value.isEmpty() ? "" : ",") + code;
    return value;
  }

  private void saveMappedKeys(String key) {
    SharedPreferences.Editor editor = EMULib.getPrefs(this).edit();
    if (mappedKeys.isEmpty()) editor.remove("CfgKey_" + key);
    else editor.putString("CfgKey_" + key, codesOf(mappedKeys));
    editor.commit();
    showMappings();
  }
}
