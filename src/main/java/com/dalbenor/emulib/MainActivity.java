package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emulator screen that FCFactory.runFile starts with the ROM's URI (Uri.EMPTY for none): the
 * touch buttons as LayoutEditor saved them, the virtual keyboard, the core's audio, and a menu to
 * the per-game screens. The core itself is native code outside these sources.
 */
public class MainActivity extends Activity
{
	private EMULib emuLib;
	private Uri romUri;
	private LayerDrawable overlay;
	private int overlayAlpha;
	OvrButton[] buttons, portraitButtons, landscapeButtons;
	VirtualKeyboardView keyboardView;
	AudioThread audioThread;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = EMULib.getPrefs(this);
		emuLib = new EMULib(this);

		// The same screen area as LayoutEditor's, so that saved positions land in the same places
		if (prefs.getBoolean("CfgHideBar", true))
		{
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			getActionBar().setBackgroundDrawable(new ColorDrawable(0x40000000));
		}

		// The ROM: a content URI becomes a local file; the screens in the menu get the file's URI
		final String romPath = emuLib.resolveUri(getIntent().getData(), false);
		romUri = (romPath == null) ? null : new SAFFile(this, romPath).toContentUri();
		if (romPath != null)
		{
			setTitle(new File(romPath).getName());
		}

		// Touch buttons: the skin and opacity LayoutEditor applies, both button sets loaded as it loads them
		final FrameLayout rootLayout = (FrameLayout)getLayoutInflater().inflate(R.layout.main, null);
		final String shape = prefs.getString("CfgOVRSHAPE", "0");
		overlay = shape.equals("4") ? OvrButton.loadSkin(this, EMULib.getStoragePath(this) + "/Controls.png") : null;
		if (overlay == null)
		{
			overlay = shape.equals("3") ? (LayerDrawable)getResources().getDrawable(R.drawable.controls_contour)
				: shape.equals("2") ? (LayerDrawable)getResources().getDrawable(R.drawable.controls_round)
				: shape.equals("1") ? (LayerDrawable)getResources().getDrawable(R.drawable.controls_mirek)
				: (LayerDrawable)rootLayout.getForeground();
		}
		overlay.mutate();
		rootLayout.setForeground(null);
		try
		{
			overlayAlpha = (shape.equals("cues") || shape.equals("invisible")) ? 0 : 255*Integer.parseInt(prefs.getString("CfgOVERLAY", "60"))/100;
		} catch (final Exception ex)
		{
			overlayAlpha = 255*60/100;
		}

		final int rw = getWindowManager().getDefaultDisplay().getWidth();
		final int rh = getWindowManager().getDefaultDisplay().getHeight();
		final int screenLong = (rw > rh) ? rw : rh;
		final int screenShort = (rw >= rh) ? rh : rw;
		overlay.setBounds(new Rect(0, 0, rw, rh));
		landscapeButtons = OvrButton.createButtons(this, overlay);
		portraitButtons = OvrButton.createButtons(this, overlay);
		loadButtons(prefs, "CfgL", landscapeButtons);
		loadButtons(prefs, "CfgP", portraitButtons);

		rootLayout.addView(new View(this)
		{
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh)
			{
				overlay.setBounds(new Rect(0, 0, w, h));
				buttons = (w > h) ? landscapeButtons : portraitButtons;
				OvrButton.layoutAll(buttons);
			}

			@Override
			protected void onDraw(Canvas canvas)
			{
				overlay.setAlpha(overlayAlpha);
				overlay.draw(canvas);
			}
		}, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Virtual keyboard: the manifest names its picture, placed in the rectangles LayoutEditor saves
		int keyboardId = 0;
		try
		{
			final String keyboardName = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("keyboard");
			keyboardId = (keyboardName == null) ? 0 : getResources().getIdentifier("keyboard_" + keyboardName, "drawable", getPackageName());
		} catch (final Exception ex)
		{
		}

		if (keyboardId != 0 && prefs.getBoolean("CfgVKBD", false))
		{
			keyboardView = new VirtualKeyboardView(this, keyboardId, 0);
			keyboardView.setSoundEnabled(prefs.getBoolean("CfgVKBDClick", true));
			keyboardView.setDrawRects(savedRect(prefs, "CfgLK", screenLong, screenShort), savedRect(prefs, "CfgPK", screenShort, screenLong));
			rootLayout.addView(keyboardView);
		}

		setContentView(rootLayout);

		// The core and its audio
		System.loadLibrary("emucore");
		audioThread = new AudioThread(22050, 100, 256);
	}

	private static void loadButtons(final SharedPreferences prefs, final String prefix, final OvrButton[] buttons)
	{
		for (final OvrButton button : buttons)
		{
			button.offsetX = prefs.getInt(prefix + "X_" + button.label, button.offsetX);
			button.offsetY = prefs.getInt(prefix + "Y_" + button.label, button.offsetY);
			button.width = prefs.getInt(prefix + "W_" + button.label, button.width);
			button.height = prefs.getInt(prefix + "H_" + button.label, button.height);
			button.gravity = ((button.offsetX < 0) ? Gravity.RIGHT : Gravity.LEFT) | ((button.offsetY < 0) ? Gravity.BOTTOM : Gravity.TOP);
			button.setScale(prefs.getInt(prefix + "S_" + button.label, button.scalePercent));
		}
	}

	/** A rectangle saved in 1/4096 units of the display's sides, or null when none was saved. */
	private static Rect savedRect(final SharedPreferences prefs, final String prefix, final int width, final int height)
	{
		final int w = prefs.getInt(prefix + "W", 0) * width >> 12;
		final int h = prefs.getInt(prefix + "H", 0) * height >> 12;
		final int x = prefs.getInt(prefix + "X", 0) * width >> 12;
		final int y = prefs.getInt(prefix + "Y", 0) * height >> 12;
		return (w > 0 && h > 0) ? new Rect(x, y, x + w, y + h) : null;
	}

	/** Called by the virtual keyboard on each key it presses. */
	void vibrateDefault()
	{
		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(30);
	}

	// Real keys go to the shown keyboard first; its own keys (FLAG_VIRTUAL_HARD_KEY) go past it
	private boolean toKeyboard(final KeyEvent event)
	{
		return keyboardView != null && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return (toKeyboard(event) && keyboardView.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return (toKeyboard(event) && keyboardView.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.game_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		final String screen =
			id == R.id.Settings ? Preferences.class.getName() :
			id == R.id.Cheats ? emuLib.getBaseId() + ".CheatEditor" :
			id == R.id.CheatList ? emuLib.getBaseId() + ".Cheatopedia" :
			id == R.id.Palette ? emuLib.getBaseId() + ".PaletteEditor" :
			id == R.id.StateExchange ? StateExchange.class.getName() : null;

		if (screen == null)
		{
			return super.onOptionsItemSelected(item);
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW, romUri).setClassName(getPackageName(), screen);

		if (id == R.id.Settings)
		{
			// The game id is the package segment after "com.dalbenor.", as FileChooser passes it
			final Matcher m = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?").matcher(getPackageName());
			intent.putExtra("Mode", m.matches() ? m.group(1) : "emulib");
		}

		startActivity(intent);
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		audioThread.setPaused(false);
	}

	@Override
	protected void onPause()
	{
		audioThread.setPaused(true);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		audioThread.stopAudio();
		super.onDestroy();
	}
}
