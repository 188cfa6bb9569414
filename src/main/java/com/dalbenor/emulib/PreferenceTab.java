/*
 * Shows one XML preference page chosen by the "Page" extra and prunes it by emulator mode, device
 * features and manifest meta-data. It keeps summaries in step with stored values and lets the user
 * bind controls by pressing keys in a modal dialog. Every key first passes through
 * dispatchKeyEvent, which converts events when CfgICADE or CfgWMOTE is on. While keyDialog is
 * open, that method forwards each key to the dialog, whose listener toggles codes in mappedKeys
 * until saveMappedKeys writes them to currentPreference. A second dialog records which input
 * device is used for CfgPlayer2 and shares keyDialog and currentPreference with the mapping
 * dialog.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The change listener is registered only between onResume and onPause, so onCreate calls
 * onSharedPreferenceChanged itself to fill the first summaries.
 */
public class PreferenceTab extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  private EMULib emuLib;
  /**
   * Null when the loaded page has no CfgJoyMapping entry; then no mapping dialogs are set up and
   * no summary is treated as a key list.
   */
  PreferenceScreen joyMappingScreen;
  /**
   * The preference whose dialog is open; saveMappedKeys clears it after writing, while the Player
   * 2 Done button leaves it set.
   */
  Preference currentPreference;
  /**
   * Non-null exactly while a mapping or Player 2 dialog is showing; every close path sets it back
   * to null so dispatchKeyEvent stops forwarding keys.
   */
  AlertDialog keyDialog;
  String pendingDevice;
  /**
   * Track consecutive presses of the same key in the mapping dialog; the third press in a row of
   * an unmapped key ends the dialog.
   */
  int lastKeyCode, repeatCount;
  String mappedKeysText;
  /**
   * A HashSet, so the saved list follows the set's iteration order, not necessarily press order,
   * and a key can appear at most once.
   */
  HashSet<Integer> mappedKeys;
  String mode;
  /**
   * Read once in onCreate, so changing CfgICADE or CfgWMOTE takes effect only on the next launch
   * of this activity.
   */
  private boolean icadeEnabled, wmoteEnabled;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    emuLib = new EMULib(this);
    // MODE_MULTI_PROCESS exists only from Honeycomb, hence the SDK check; it makes the preference
    // file reread values written by another process.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      getPreferenceManager().setSharedPreferencesMode(MODE_MULTI_PROCESS);

    Bundle extras = getIntent().getExtras();
    String pkg = getPackageName();
    // Without extras both the page and the mode are null, so the mode then comes from the package
    // name.
    String page = extras != null ? extras.getString("Page") : null;
    mode = extras != null ? extras.getString("Mode") : null;
    boolean custom = EMULib.isCustomPackage(pkg);
    int pageId;

    if (mode == null) {
      // Takes the segment after "com.dalbenor." as the mode. For example "com.dalbenor.vgb.free" gives
      // "vgb"; a package outside that form gives an empty mode, so every emulator-specific section
      // below is removed.
      Pattern pattern = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?");
      Matcher matcher = pattern.matcher(pkg);
      if (matcher.matches())
        mode = matcher.group(1);
      else
        mode = "";
    }
    // getIdentifier returns 0 for a name with no xml resource, so nothing is loaded and every
    // later findPreference and removal is a no-op.
    pageId = (page != null ? getResources().getIdentifier(page, "xml", pkg) : 0);
    if (pageId > 0) addPreferencesFromResource(pageId);
    joyMappingScreen = (PreferenceScreen)findPreference("CfgJoyMapping");

    /* Load meta-data settings from AndroidManifest.xml */
    try {
      PackageManager pm = getPackageManager();
      // A NameNotFoundException from this call is swallowed by the catch below, leaving those
      // preferences in place.
      ApplicationInfo info = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
      // Bundle.getBoolean returns false for an absent key, so each feature must be declared true
      // in the manifest for its preference to stay.
      Bundle data = info.metaData;
      Preference pref;

      /* JOYSTICK/TOUCHSCREEN PREFERENCES */

      if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
        removePreferenceByKey("CfgJoyLayout");

      // The toolbar option is hidden unless "toolBar" is declared, and always for custom packages.
      if ((!data.getBoolean("toolBar")) || custom)
        removePreferenceByKey("NeedToolBar");

      if (custom) removePreferenceByKey("ShowFAB");
      // Without a key map the key editor and both virtual keyboard options go together.
      if (!data.getBoolean("hasKeyMap")) {
        removePreferenceByKey("CfgKeyMapping");
        removePreferenceByKey("CfgVKBDClick");
        removePreferenceByKey("CfgVKBD");
      }

      if (!EMULib.checkTvMode(this))
        removePreferenceByKey("AddOverscan");

      // Each flag below drops one child of the auto-fire sub-screen; the children are removed from
      // autoFIRE, not from the root screen.
      PreferenceScreen autoFIRE = (PreferenceScreen)findPreference("CfgAutoFire");

      if (autoFIRE != null) {
        if (!data.getBoolean("autoFIREA")) {
          pref = autoFIRE.findPreference("AutoFIREA");
          if (pref != null) autoFIRE.removePreference(pref);
        }

        if (!data.getBoolean("autoFIREB")) {
          pref = autoFIRE.findPreference("AutoFIREB");
          if (pref != null) autoFIRE.removePreference(pref);
        }

        if (!data.getBoolean("autoFIREL")) {
          pref = autoFIRE.findPreference("AutoFIREL");
          if (pref != null) autoFIRE.removePreference(pref);
        }

        if (!data.getBoolean("autoFIRER")) {
          pref = autoFIRE.findPreference("AutoFIRER");
          if (pref != null) autoFIRE.removePreference(pref);
        }

        if (!data.getBoolean("autoFIREX")) {
          pref = autoFIRE.findPreference("AutoFIREX");
          if (pref != null) autoFIRE.removePreference(pref);
        }

        if (!data.getBoolean("autoSTART")) {
          pref = autoFIRE.findPreference("AutoSTART");
          if (pref != null) autoFIRE.removePreference(pref);
        }

        if (!data.getBoolean("autoSELECT")) {
          pref = autoFIRE.findPreference("AutoSELECT");
          if (pref != null) autoFIRE.removePreference(pref);
        }

        // An emptied sub-screen is disabled rather than removed. For example, with only
        // "autoFIREA" declared, six of seven children go, the count is 1 and it stays enabled.
        if (autoFIRE.getPreferenceCount() <= 0)
          autoFIRE.setEnabled(false);
      }
    } catch (Exception e) {}

    // CfgNeedActionBar is kept only on Ice Cream Sandwich or later with a permanent menu key.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || !EMULib.hasPermanentMenuKey(this))
      removePreferenceByKey("CfgNeedActionBar");

    Preference pref = findPreference("PreferAppDir");
    // The XXX placeholder in the summary text is replaced by the data directory path.
    if (pref != null)
      pref.setSummary(getResources().getString(R.string.PreferAppDir_Text).replaceAll("XXX", emuLib.getDataDir()));

    /* REMOVE EMULATOR-SPECIFIC UNUSED PREFERENCES */

    if (!mode.equals("emu")) {
      // Each of the following blocks removes the keys of one emulator unless mode names it, so at
      // most one block's keys survive.
      removePreferenceByKey("CfgNoEmuPrefs");
    }

    if (!mode.equals("vgba")) {
      removePreferenceByKey("CfgEEPROM14");
      removePreferenceByKey("CfgTickRTC");
    }

    if (!mode.equals("speccy")) {
      removePreferenceByKey("CfgZXModel");
      removePreferenceByKey("CfgZXInput");
      removePreferenceByKey("CfgZXColors");
      removePreferenceByKey("CfgZXKbdType");
      removePreferenceByKey("CfgZXS_AutoLoad");
      removePreferenceByKey("CfgZXS_FastTape");
      removePreferenceByKey("CfgZXS_TapeSound");
      removePreferenceByKey("CfgZXS_Melodic");
      removePreferenceByKey("CfgZXS_DbgInfo");
      removePreferenceByKey("CfgZXS_DbgGrid");
      removePreferenceByKey("CfgZXS_AY8910");
      removePreferenceByKey("CfgZXS_ULAPLUS");
    }

    if (!mode.equals("fmsx")) {
      removePreferenceByKey("CfgMSXModel");
      removePreferenceByKey("CfgMSXInput");
      removePreferenceByKey("CfgMSX_ShowAll");
      removePreferenceByKey("CfgMSX_PatchBDOS");
      removePreferenceByKey("CfgMSX_MSXDOS2");
    }

    if (!mode.equals("colem")) {
      removePreferenceByKey("CfgCVVideo");
      removePreferenceByKey("CfgCV_ShowAll");
      removePreferenceByKey("CfgCV_Adam");
      removePreferenceByKey("CfgCV_SGM");
      removePreferenceByKey("CfgCVKbdType");
      removePreferenceByKey("CfgCVSpinner1");
      removePreferenceByKey("CfgCVSpinner2");
    }

    if (!mode.equals("mg")) {
      removePreferenceByKey("CfgSMSModel");
      removePreferenceByKey("CfgMG_ShowAll");
      removePreferenceByKey("CfgMG_DelayVRAM");
      removePreferenceByKey("CfgMG_LightGun");
      removePreferenceByKey("CfgMG_OPLL");
      removePreferenceByKey("CfgMG_EEPROM");
      removePreferenceByKey("CfgMG_CDMasters");
    }

    if (!mode.equals("ines")) {
      removePreferenceByKey("CfgNESVideo");
      removePreferenceByKey("CfgNES_ShowAll");
      removePreferenceByKey("CfgNES_LightGun");
      removePreferenceByKey("CfgNES_FDSWrites");
      removePreferenceByKey("CfgNES_PaddleUS");
      removePreferenceByKey("CfgNES_PaddleJP");
      removePreferenceByKey("CfgNES_PowerPad");
    }

    if (!mode.equals("vgb")) {
      removePreferenceByKey("CfgGBModel");
      removePreferenceByKey("CfgGB_Printer");
      removePreferenceByKey("CfgGB_LineDelay");
      removePreferenceByKey("CfgGB_DIHALT");
      removePreferenceByKey("CfgGB_WashOut");
      removePreferenceByKey("CfgGB_CheckCRC");
    }

    // Both GB modes lose the virtual keyboard options even when "hasKeyMap" kept them above.
    if (mode.equals("vgba") || mode.equals("vgb")) {
      removePreferenceByKey("CfgVKBD");
      removePreferenceByKey("CfgVKBDClick");
    }

    // CfgSLES is dropped below Gingerbread.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) removePreferenceByKey("CfgSLES");

    /* Update UI to match preferences we got */
    SharedPreferences prefs = EMULib.getPrefs(this);

    // Only keys with a stored value get a summary here; the rest keep their XML summary.
    for (String key: prefs.getAll().keySet())
      onSharedPreferenceChanged(prefs, key);

    icadeEnabled = prefs.getBoolean("CfgICADE", false);
    wmoteEnabled = prefs.getBoolean("CfgWMOTE", false);

    /* Customize key mapping prefs */
    if (joyMappingScreen != null) {
      // mappedKeys exists only when the mapping screen does, which the mapping dialog and
      // saveMappedKeys rely on.
      mappedKeys = new HashSet<Integer>();
      bindLaunchPreferences();
      setupKeyMappingPrefs();
      setupPlayer2Pref();
    }

    // Reset clears every value in the file, rewrites the defaults, then closes the screen, which
    // would otherwise still show the old values.
    bindClickListener("CfgResetAll", new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference pref) {
        SharedPreferences.Editor editor = pref.getEditor();
        editor.clear();
        editor.commit();
        Preferences.setDefaultPreferences(getApplicationContext());
        finish();
        return true;
      }
    });
  }

  /**
   * One listener serves both keys, branching on the key; the layout editor receives the current
   * mode.
   */
  private void bindLaunchPreferences() {
    Preference.OnPreferenceClickListener launcher = new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference pref) {
        String key = pref.getKey();
        if (key.equals("CfgJoyLayout"))      startActivity(new Intent(getBaseContext(), LayoutEditor.class).putExtra("Mode", mode));
        else if (key.equals("CfgKeyMapping")) startActivity(new Intent(getBaseContext(), KeyEditor.class));
        return true;
      }
    };

    bindClickListener("CfgJoyLayout", launcher);
    bindClickListener("CfgKeyMapping", launcher);
  }

  /**
   * Silently does nothing when the key is absent from the loaded page, so callers need no null
   * checks.
   */
  private void bindClickListener(String key, Preference.OnPreferenceClickListener listener) {
    Preference pref = findPreference(key);

    if (pref != null)
      pref.setOnPreferenceClickListener(listener);
  }

  private void setupKeyMappingPrefs() {
    // One builder serves every mapping preference; each click creates a fresh dialog from it.
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.PressKeys_Msg));
    // Not cancelable, so only Cancel, Done, a cancel key or the triple press close it.
    builder.setCancelable(false);
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        keyDialog = null;
        dialog.cancel();
      }
    });
    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        saveMappedKeys();
        keyDialog = null;
        dialog.dismiss();
      }
    });
    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (icadeEnabled) {
          event = InputHandler.convertICadeEvent(event);
          // A null result means the conversion consumed the event, so nothing is mapped for it.
          if (event == null) return true;
          keyCode = event.getKeyCode();
        }
        if (wmoteEnabled) {
          event = InputHandler.convertWiimoteEvent(event);
          keyCode = event.getKeyCode();
        }
        // Only the first down event of a press counts; key-up and auto-repeat events are
        // swallowed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
          if (keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed()) keyCode = KeyEvent.KEYCODE_BUTTON_B;
          // Trace: B, A, A, A adds B, adds A, removes A, then the third A with A unmapped saves
          // {B} and closes.
          if (keyCode == lastKeyCode) repeatCount++;
          else { lastKeyCode = keyCode; repeatCount = 1; }
          // The cancel key is checked before any mapping, so it can never be bound.
          if (InputHandler.isCancelKey(event)) { keyDialog = null; dialog.cancel(); }
          else if (repeatCount >= 3 && !mappedKeys.contains(lastKeyCode)) { saveMappedKeys(); keyDialog = null; dialog.dismiss(); }
          else {
            if (mappedKeys.contains(keyCode)) mappedKeys.remove(keyCode);
            else mappedKeys.add(keyCode);
            // The message is rebuilt from the whole set after every toggle.
            mappedKeysText = null;
            for (int k: mappedKeys)
              mappedKeysText = mappedKeysText != null ? (mappedKeysText + ", " + keyCodeToName(k)) : keyCodeToName(k);
            ((AlertDialog)dialog).setMessage(mappedKeysText != null ? ("Mapped " + mappedKeysText) : "No keys mapped.");
          }
        }
        return true;
      }
    });

    Preference.OnPreferenceClickListener clkListener = new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference pref) {
        currentPreference = pref;
        mappedKeysText = null;
        // Zeroing lastKeyCode makes the first press always count as a new key.
        lastKeyCode = repeatCount = 0;
        mappedKeys.clear();
        keyDialog = builder.create();
        keyDialog.setTitle(pref.getTitle());
        keyDialog.show();
        return true;
      }
    };

    bindClickListener("CfgFIREA", clkListener);
    bindClickListener("CfgFIREB", clkListener);
    bindClickListener("CfgFIREL", clkListener);
    bindClickListener("CfgFIRER", clkListener);
    bindClickListener("CfgSTART", clkListener);
    bindClickListener("CfgSELECT", clkListener);
    bindClickListener("CfgLEFT", clkListener);
    bindClickListener("CfgRIGHT", clkListener);
    bindClickListener("CfgUP", clkListener);
    bindClickListener("CfgDOWN", clkListener);
    bindClickListener("CfgFFWD", clkListener);
    bindClickListener("CfgFREEZE", clkListener);
    bindClickListener("CfgRESTORE", clkListener);
    bindClickListener("CfgREPLAY", clkListener);
    bindClickListener("CfgULEFT", clkListener);
    bindClickListener("CfgURIGHT", clkListener);
    bindClickListener("CfgDLEFT", clkListener);
    bindClickListener("CfgDRIGHT", clkListener);
  }

  /**
   * Keys not found are ignored, so the removal lists may name preferences absent from the current
   * page.
   */
  private void removePreferenceByKey(String key) {
    Preference pref = findPreference(key);
    if (pref != null) getPreferenceScreen().removePreference(pref);
  }

  /**
   * Records the device of the first non-navigation key pressed; pressing again on another device
   * replaces it.
   */
  private void setupPlayer2Pref() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.Player2_Msg));
    builder.setCancelable(false);
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        keyDialog = null;
        dialog.cancel();
      }
    });
    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        SharedPreferences.Editor editor = currentPreference.getEditor();
        // No device picked, or an empty identifier, removes the stored value rather than storing
        // an empty one.
        if (pendingDevice == null || pendingDevice.equals(""))
          editor.remove(currentPreference.getKey());
        else editor.putString(currentPreference.getKey(), pendingDevice);
        editor.commit();
        keyDialog = null;
        dialog.cancel();
      }
    });
    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Navigation and confirm keys return false so the dialog handles them itself, moving focus
        // and pressing its buttons.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_ESCAPE:
          return false;
        default:
          // Only the first down event of a press selects a device.
          if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
            break;
          if (InputHandler.isCancelKey(event)) {
            keyDialog = null;
            dialog.cancel();
          } else {
            InputDevice dev = event.getDevice();
            // The stored value is the device descriptor from Jelly Bean on, the device name
            // before.
            pendingDevice = dev != null ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? dev.getDescriptor() : dev.getName()) : null;
            ((AlertDialog)dialog).setMessage(pendingDevice != null ? getString(R.string.Player2OK_Msg).replace("XXX", dev.getName()) : getString(R.string.Player2_Msg));
          }
        }
        return true;
      }
    });
    bindClickListener("CfgPlayer2", new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference pref) {
        currentPreference = pref;
        pendingDevice = null;
        keyDialog = builder.create();
        keyDialog.setTitle(pref.getTitle());
        keyDialog.show();
        return true;
      }
    });
  }

  /**
   * Joins codes with commas, e.g. {96, 97} gives "96,97"; an empty set deletes the key so the
   * summary shows NotMapped.
   */
  private void saveMappedKeys() {
    if (currentPreference == null) return;
    String value = "";

    for (Enumeration<Integer> e = Collections.enumeration(mappedKeys); e.hasMoreElements();)
      value += e.nextElement().toString() + (e.hasMoreElements() ? "," : "");

    SharedPreferences.Editor editor = currentPreference.getEditor();

    if (value.equals(""))
      editor.remove(currentPreference.getKey());
    else
      editor.putString(currentPreference.getKey(), value);

    // While the activity is resumed, this commit triggers onSharedPreferenceChanged, which
    // refreshes the summary.
    editor.commit();
    // Clearing it makes a second save for the same dialog a no-op.
    currentPreference = null;
  }

  /* Process all key events: iCade, dialogs, default */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    KeyEvent newEvent;

    if (icadeEnabled) {
      int realCode = event.getKeyCode();
      event = InputHandler.convertICadeEvent(event);
      if (event == null) return true;
      // A converted event with a new code is dispatched again from the top so it reaches the
      // dialog or the remapping below.
      if (event.getKeyCode() != realCode) {
        dispatchKeyEvent(event);
        return true;
      }
    }
    if (wmoteEnabled) {
      int realCode = event.getKeyCode();
      event = InputHandler.convertWiimoteEvent(event);
      if (event.getKeyCode() != realCode) {
        dispatchKeyEvent(event);
        return true;
      }
    }
    // While a dialog is open every key goes to it unchanged, skipping the remapping below.
    if (keyDialog != null) { keyDialog.dispatchKeyEvent(event); return true; }

    // Gamepad and editing keys are turned into BACK or ENTER with the same action and dispatched
    // again. The new event carries only action and code, so repeat count and device are default.
    switch (event.getKeyCode()) {
    case KeyEvent.KEYCODE_DEL:
    case KeyEvent.KEYCODE_BUTTON_B:
    case KeyEvent.KEYCODE_BUTTON_Y:
    case KeyEvent.KEYCODE_ESCAPE:
    case KeyEvent.KEYCODE_FORWARD_DEL:
      newEvent = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK);
      dispatchKeyEvent(newEvent);
      return true;
    case KeyEvent.KEYCODE_DPAD_CENTER:
    case KeyEvent.KEYCODE_BUTTON_START:
    case KeyEvent.KEYCODE_BUTTON_A:
    case KeyEvent.KEYCODE_BUTTON_X:
      newEvent = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER);
      dispatchKeyEvent(newEvent);
      return true;
    }

    // Without window focus the event is reported unhandled.
    return hasWindowFocus() ? super.dispatchKeyEvent(event) : false;
  }

  @Override protected void onResume() {
    super.onResume();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override protected void onPause() {
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  /**
   * Sets the summary from the stored value; preferences of other kinds keep theirs.
   */
  @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    Preference pref = findPreference(key);
    if (pref == null) return;
    String summary = null;

    if (pref instanceof ListPreference) {
      CharSequence entry = ((ListPreference)pref).getEntry();
      // getEntry returns null when the stored value matches no entry, leaving the summary
      // unchanged.
      if (entry == null) return;
      // ListPreference summaries can be used as format strings, so a literal % is doubled.
      summary = entry.toString().replaceAll("%", "%%");
    }
    else if (joyMappingScreen != null && joyMappingScreen.findPreference(key) == pref) {
      String keys = prefs.getString(key, null);
      // A stored list such as "96,97" is shown as "BUTTON_A, BUTTON_B"; no value shows NotMapped.
      summary = keys != null ? keysToNames(keys) : getResources().getString(R.string.NotMapped);
    }

    if (summary != null)
      pref.setSummary(summary);
  }

  private static String keyCodeToName(int code) {
    // keyCodeToString needs Honeycomb MR1; before it, 96 shows as "0x60" instead of "BUTTON_A".
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ? KeyEvent.keyCodeToString(code).replaceAll("^KEYCODE_","") : "0x" + Integer.toHexString(code);
  }

  private static String keysToNames(String value) {
    String names = null;
    // An empty value splits into one empty part, which fails parsing and yields "".
    for (String c: value.split(",")) {
      /* Entries that are not numbers are shown as they are */
      String name = c;
      try { name = keyCodeToName(Integer.parseInt(c)); }
      catch (Exception e) {}
      names = names != null ? (names + ", " + name) : name;
    }
    return names != null ? names : "";
  }
}
