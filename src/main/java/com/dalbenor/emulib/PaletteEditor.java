/*
 * Lets the user edit a list of RGB colors stored in a .pal file beside a ROM and save them back.
 * onCreate derives the path from the view intent. loadPalette parses the file line by line through
 * parseEntry, and PALAdapter shows the entries. Clicking a row opens a dialog whose buttons call
 * ChangeRGB on currentColor; OK copies that color into the entry. Only a successful saveAndExit
 * returns RESULT_OK, with the file's content URI; every other exit leaves RESULT_CANCELED.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaletteEditor extends ListActivity {
	// Variables
	private boolean whiteUi;
	private String romPath, palPath;
	private ArrayList<PalEntry> entries;
	private LinearLayout dialogView;
	/**
	 * Color being edited in the open dialog; it reaches the entry only when OK is pressed.
	 */
	private int currentColor;
	
	// Android API
	private EMULib emuLib;
	private PALAdapter adapter;
	
	// Custom array adapter to fill in the list of palette color entries
	public class PALAdapter extends ArrayAdapter<PalEntry> {
		private Context context;
		private int layoutId;
		private ArrayList<PalEntry> entries;
		
		public PALAdapter(Context context, int textViewResourceId,
				ArrayList<PalEntry> objects) {
			super(context, textViewResourceId, objects);
			
	        this.context = context;
	        this.layoutId = textViewResourceId;
	        this.entries = objects;
		}
				
		@Override
		public PalEntry getItem(int pos) {
			return entries.get(pos);
		}
				
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View row;
			
			// Inflate the XML layout into a View
			if (convertView != null)
				row = convertView;
			else {
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(layoutId, null);
			}
			
			// Alternate color in odd items
			row.setBackgroundColor((pos & 1) != 0 ? 0x40000000 : 0x00000000);
			PalEntry e = entries.get(pos);
			
			// Set up text
			TextView tv = row.findViewById(R.id.TextView01);
			tv.setText(e.toString());
			
			// Set up image
			ImageView iv = row.findViewById(R.id.ImageView01);
	        // Adding 0xFF000000 makes the swatch opaque; this relies on color holding only 24
	        // bits.
	        iv.setImageDrawable(new ColorDrawable(0xFF000000 + e.color));
			
			return row;
		}
	}
	
	// Display changed color
	private void showColor(View v, int color) {
		// Change displayed R,G,B image
		ImageView iv = v.findViewById(R.id.ImageView01);
		iv.setImageDrawable(new ColorDrawable(0xFF000000 + color));

		// Set R,G,B values
		TextView tv = v.findViewById(R.id.RVal);
		tv.setText(String.format("R: %02X", (color >> 16) & 0xFF));
		tv = v.findViewById(R.id.GVal);
		tv.setText(String.format("G: %02X", (color >> 8) & 0xFF));
		tv = v.findViewById(R.id.BVal);
		tv.setText(String.format("B: %02X", color & 0xFF));
	}
	
	// Change RGB value
	public void ChangeRGB(View v) {
		// Each step changes one channel only if the result stays in 0..FF, so it never borrows
		// from or carries into a neighbour. A step of 16 down needs the channel above 0x0F: 0x15
		// becomes 0x05, but 0x0F is refused. A step of 16 up needs it below 0xF0, so 0xEF becomes
		// 0xFF.
		int id = v.getId();
		if (id == R.id.RDec1) {
			if ((currentColor & 0x00FF0000) > 0)
				currentColor -= 0x00010000;
		} else if (id == R.id.RInc1) {
			if ((currentColor & 0x00FF0000) < 0x00FF0000)
				currentColor += 0x00010000;
		} else if (id == R.id.GDec1) {
			if ((currentColor & 0x0000FF00) > 0)
				currentColor -= 0x00000100;
		} else if (id == R.id.GInc1) {
			if ((currentColor & 0x0000FF00) < 0x0000FF00)
				currentColor += 0x00000100;
		} else if (id == R.id.BDec1) {
			if ((currentColor & 0x000000FF) > 0)
				currentColor -= 0x00000001;
		} else if (id == R.id.BInc1) {
			if ((currentColor & 0x000000FF) < 0x000000FF)
				currentColor += 0x00000001;
		} else if (id == R.id.RDec10) {
			if ((currentColor & 0x00FF0000) > 0x000F0000)
				currentColor -= 0x00100000;
		} else if (id == R.id.RInc10) {
			if ((currentColor & 0x00FF0000) < 0x00F00000)
				currentColor += 0x00100000;
		} else if (id == R.id.GDec10) {
			if ((currentColor & 0x0000FF00) > 0x00000F00)
				currentColor -= 0x00001000;
		} else if (id == R.id.GInc10) {
			if ((currentColor & 0x0000FF00) < 0x0000F000)
				currentColor += 0x00001000;
		} else if (id == R.id.BDec10) {
			if ((currentColor & 0x000000FF) > 0x0000000F)
				currentColor -= 0x00000010;
		} else if (id == R.id.BInc10) {
			if ((currentColor & 0x000000FF) < 0x000000F0)
				currentColor += 0x00000010;
		} else
			return;
		
		// dialogView is null once the dialog closes, so a late click changes only currentColor.
		if (dialogView != null)
			showColor(dialogView, currentColor);
	}
	
	// Create a new list of PalEntry
	protected ArrayList<PalEntry> newEmptyList() {
		return new ArrayList<PalEntry>();
	}
	
	// Create a new color entry
	protected PalEntry createEntry(int row, int color) {
		return new PalEntry("Color " + row, color);
	}

	// Parse a line from the input
	protected PalEntry parseEntry(int row, String line) {
		// Matches the whole line: an optional '#' and up to two leading zeros before six hex
		// digits. Both "#00FF8040" and "FF8040" give FF8040; any other line yields null.
		final Pattern hxcolor = Pattern.compile("#?0?0?([0-9A-Fa-f]{6})");
		Matcher mat = hxcolor.matcher(line);
		
		if (mat.matches())
			return createEntry(row, Integer.parseInt(mat.group(1), 16));
		else
			return null;
	}
	
	// Load palette from a file
	private ArrayList<PalEntry> loadPalette(String path) {
		ArrayList<PalEntry> tmpList = new ArrayList<PalEntry>();

		BufferedReader pbr = null;
		try {
			// Open file as a content URI
			pbr = new BufferedReader(
					new InputStreamReader(emuLib.resolveFile(path).openInputStream()));

			for (;;) {
				String s = pbr.readLine();
				if (s == null)
					break;
				// Lines that don't parse are skipped, and row is the count kept so far, so entry
				// names are numbered without gaps.
				PalEntry p = parseEntry(tmpList.size(), s);
				if (p != null)
					tmpList.add(p);
			}
			pbr.close();
		} catch (Exception e) {
			try { if (pbr != null) pbr.close(); } catch (Exception e2) { }
			// Any failure, including a missing file, gives an empty palette instead of an error.
			return newEmptyList();
		}

		return tmpList;
	}
	
	// Save palette to a file
	private boolean savePalette(String path, ArrayList<PalEntry> pal) {
		FileWriter pfw = null;
		try {
			try {
				// The path is tried directly first; only a FileNotFoundException falls back to
				// emuLib.getContentPath.
				pfw = new FileWriter(path);
			} catch (FileNotFoundException e) {
				pfw = new FileWriter(emuLib.getContentPath(path));
			}

			BufferedWriter pbw = new BufferedWriter(pfw);
			for (PalEntry p : pal) {
				// Written in the same #RRGGBB form that parseEntry reads back.
				pbw.write(String.format("#%06X\n", p.color));
			}
			// Closing the BufferedWriter flushes it and closes pfw as well.
			pbw.close();
		} catch (Exception e) {
			try { if (pfw != null) pfw.close(); } catch (Exception e2) { }
			return false;
		}

		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cancel result
		setResult(RESULT_CANCELED);
		
		// Create emuLib handle
		emuLib = new EMULib(this);
		dialogView = null;

		// Load preferences
		SharedPreferences settings = emuLib.getSettings();
        whiteUi = settings.getBoolean("WhiteUI", true);
		
        // Read file path from the view intent
		Intent intent = getIntent();
		// Only an ACTION_VIEW intent with data sets romPath; without one the activity closes at
		// once.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
			romPath = intent.getData().getPath();
		if (romPath == null) {
			finish();
			return;
		}
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        if (emuLib.getTelevision())
        	EMULib.setFullscreen(this, settings.getBoolean("AddOverscan", true));

		// Setup UI
        ListView lv = getListView();
		lv.setBackgroundResource(whiteUi ? R.drawable.stripes : R.drawable.carbonfibre);
		registerForContextMenu(lv);

        // Generate paths
        palPath = romPath.matches("^.*\\.[^/\\.]*$") ?
        		romPath.replaceAll("\\.[^/\\.]*$", ".pal") : romPath + ".pal";
		entries = loadPalette(palPath);
		
		// Update list
		refreshList(entries);
		
		// Without a touchscreen, the hint tells the user how to apply the edits.
		if (! getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
			Toast.makeText(this, getString(R.string.ApplyHint_Msg), Toast.LENGTH_SHORT).show();
	}
	
	// Update list entries
	private void refreshList(ArrayList<PalEntry> list) {
        adapter = new PALAdapter(this, whiteUi ? R.layout.palentry_white : R.layout.palentry, list);
		setListAdapter(adapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Y clears the list the same way Reset does; X saves and exits like Apply.
		case KeyEvent.KEYCODE_BUTTON_Y:
			entries = newEmptyList();
			refreshList(entries);
			return true;
		case KeyEvent.KEYCODE_BUTTON_X:
			// Allow the user to exit from here
			saveAndExit();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	// Edit the clicked color entry in a dialog
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The entry is changed in place on OK, so entries sees the new color and
		// notifyDataSetChanged redraws the row.
		PalEntry entry = adapter.getItem(position);
		currentColor = entry.color;
		dialogView = (LinearLayout) View.inflate(this, R.layout.palentry_dialog, null);
		showColor(dialogView, currentColor);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(entry.name);
		builder.setView(dialogView);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// Clearing dialogView on both buttons stops ChangeRGB from drawing into a closed
		    	// dialog.
		    	dialogView = null;
		    	entry.color = currentColor;
		    	adapter.notifyDataSetChanged();
		    }
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	dialogView = null;
		    }
		});

		builder.show();
	}
	
	private void saveAndExit() {
		// Pass the saved file URI back to the caller of StartActivity()
		Intent intent = new Intent(Intent.ACTION_VIEW,
				new SAFFile(this, palPath).toContentUri());
		setResult(RESULT_OK, intent);
		// When saving fails, the result is taken back and the screen stays with the edits.
		if (!savePalette(palPath, entries)) {
			setResult(RESULT_CANCELED);
			Toast.makeText(this, "Failed saving " + palPath, Toast.LENGTH_SHORT).show();
			return;
		}
		
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.paleditor_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Up navigation leaves without saving, so the result stays RESULT_CANCELED.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && itemId == android.R.id.home) {
			finish();
			return true;
		}
		if (itemId == R.id.Apply) {
			saveAndExit();
			return true;
		}
		// Reset only empties the list on screen; the file is rewritten only by saveAndExit.
		if (itemId == R.id.Reset) {
			entries = newEmptyList();
			refreshList(entries);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Re-setting the existing list view keeps entries and the current edits instead of
    	// rebuilding the screen.
    	super.onConfigurationChanged(newConfig);

    	// Redraw the view with the current layout
    	setContentView(getListView());
    }
}
