package com.dalbenor.emulib;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cheatopedia extends ListActivity {

	//
	// Key/values from cheat set entries
	//
	private class CheatSet extends ArrayList<Cheat> {
		public String					name;		// Name exactly as appears on screen
		public String					note;		// Description entry
		public String       			file;		// File name where the tree view comes from
		public String					id;			// Game ID this set belongs to
		public boolean					checked;	// Whether selected as active cheats
		public ArrayList<String>		menuItems;	// For menu cheat sets, list of items

		public CheatSet(String setName, String origin)
		{
			name      = setName;
			note      = "";
			file      = origin;
			id        = null;
			checked   = false;
			menuItems = new ArrayList<String>();
		}

		ArrayList<Cheat> collectCheats(ArrayList<Cheat> result)
		{
			// A set with no menu items is a leaf: it yields its own cheats only when checked,
			// appending to result or creating it when result is null.
			if (menuItems.size() == 0) {
				if (checked) {
					if (result != null)
						result.addAll(this);
					else
						result = new ArrayList<Cheat>(this);
				}
				return result;
			}

			ArrayList<Cheat> collected = null;
			for ( String item : menuItems) {
				// Children are looked up as "<item> / <this name>" first, so a single "Code ="
				// entry declared inside this section wins over a same-named top-level section.
				CheatSet ch = findCheatSetIn(item, name);
				if (ch != null)
					collected = ch.collectCheats(collected);
			}

			// The menu set's own cheat lines are added only when some child contributed, and they
			// come before the children's cheats in the result.
			if (collected != null && collected.size() > 0) {
				if (result != null)
					result.addAll(this);
				else
					result = new ArrayList<Cheat>(this);
				result.addAll(collected);
			}
			return result;
		}

	    public void sortEntries() {
	    	Collections.sort(menuItems, new Comparator<String>() {
	    		public int compare(String left, String right) {
	    			return left.compareTo(right);
	    		}
	    	});
	    }
	}

	//
	// Cheats loaded: "<name>" = section <name>
	//	              "<code name> / <name>" = single code entry inside section <name>
	//
	private HashMap<String, CheatSet>	cheatSets;

	//
	// Regular expressions
	//
	private static final Pattern sectionPattern  = Pattern.compile("^\\s*\\[(.*)\\]\\s*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern keyValuePattern = Pattern.compile("^\\s*([A-Z]+)\\s*=\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern codePattern     = Pattern.compile("^\\s*(.*?)\\s*:\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);

	//
	// Preferences
	//
	private boolean					sortCheats;		// Whether cheats are displayed sorted
	private boolean 				whiteUi;		// Whether to use the white layout

	//
	// Operation modes
	//
	private String					requestedPath;
	private String					romId;
	private String					outputPath;	
	private String					currentOrigin;	// File path where current display comes from

	//
	// Other data
	//
	private EMULib 					emuLib;
	private CheatAdapter			adapter;
	private ArrayList<CheatSet>		navStack;		// Active history stack, last entry is current screen
	private String					cheatFolder;


	//
	// Determines if there are any cheat assets
	//
	public static boolean HasCheatAssets(Context context)
	{
		return hasCheatFile(context, null);
	}

	//
	// Determines if there is a given cheat file, using the Cheatopedia lookup rules
	//
	public static boolean hasCheatFile(Context context, String name)
	{
		// With a name, the lookup is "<name>/ROOT.chts" inside assets; with null it is just
		// "ROOT.chts".
		String fullname = (name == null ? "" : (name + "/")) + "ROOT.chts";

		// Try to open it
		try {
			context.getAssets().open(fullname).close();
			return true;
		} catch (Exception e) {
			// Not in assets, look for the cheats root folder instead
			return CheatHelper.findCheatsRoot(context, name) != null;
		}
	}

	//
	// Retrieves the state
	//
	private void restoreState() {
		SharedPreferences sett = emuLib.getSettings();

		// Retrieve path
		int n = sett.getInt("CheatPathLength", 0);
		navStack.clear();

		// If we have a stored ROM ID but it does not match the current one, do not retrieve history
		String lastID = sett.getString("CheatLastID", null);
		// History belongs to one ROM ID; when a ROM is identified and differs from the stored ID,
		// navigation restarts at ROOT but loads by the ROM ID, which findCheatSet can match
		// through a set's ID key.
		if (romId != null && (lastID == null || !lastID.equals(romId))) {
			// *ROOT will be the immediate next one
			navStack.add(new CheatSet("ROOT", "ROOT.chts"));
			loadCheatSetAsync(romId, "ROOT.chts");
			return;
		}

		// Find all stored sets, and recompute their content from scratch. This will trigger
		// loading files etc.
		String currentOrigin = "ROOT.chts";
		for (int i=0; i<n; i++) {
			String name = sett.getString("CheatSet" + i, null);
			// A missing origin inherits the previous entry's origin, starting from ROOT.chts.
			String origin = sett.getString("CheatOrigin" + i, currentOrigin);

			if (name != null) {
				CheatSet e = new CheatSet(name, origin);
				navStack.add(e);
				currentOrigin = origin;
			}
		}

		// If nothing in there, force ROOT
		if (navStack.size() == 0)
			loadCheatSetAsync("ROOT", "ROOT.chts");
		else {
			// Take the last state off the stack, loading it will put it back
			CheatSet cs = navStack.get(navStack.size() - 1);
			// openCheatSet pushes the set again once loaded, so it is removed here to avoid a
			// duplicate top entry.
			navStack.remove(navStack.size() - 1);
			// This will reload last state asynchronously
			loadCheatSetAsync(cs.name, cs.file);
		}
	}

	//
	// Stores the state
	//
	private void saveState() {
		SharedPreferences sett = emuLib.getSettings();
		SharedPreferences.Editor editor = sett.edit();
		// The stored length can exceed the saved names when entries are missing; restoreState
		// skips null names.
		editor.putInt("CheatPathLength", navStack.size());
		// Remember the current ID, or none if there is no ID
		if (romId != null)
			editor.putString("CheatLastID", romId);
		else
			editor.remove("CheatLastID");

		// Place first the CheatSet (for display), which is always present
		// Next the file the data is taken from
		for (int i=0; i<navStack.size(); i++) {
			CheatSet cs = navStack.get(i);
			editor.putString("CheatSet" + i, cs.name);
			if (cs.file != null)
				editor.putString("CheatOrigin" + i, cs.file);
			else
				editor.remove("CheatOrigin" + i);
		}
		editor.commit();
	}

	//
	// Looks for the given cheat set entry
	//
	CheatSet findCheatSet(String name) {
		// First try to find it by name
		CheatSet ch = findCheatSetIn(name, null);

		// If not found by name, look for a set with this ID
		if (ch == null) {
			// Fallback scan over every set, so IDs are compared in HashMap order and the first
			// match among duplicates is arbitrary.
			for (CheatSet cs : cheatSets.values()) {
				if (cs.id != null && cs.id.equals(name)) {
					ch = cs;
					break;
				}
			}
		}
		return ch;
	}

	//
	// Looks for the given cheat set entry in a particular origin
	//
	CheatSet findCheatSetIn(String name, String origin) {
		CheatSet ch = null;

		// Try to retrieve it with the current origin
		if (origin != null)
			ch = cheatSets.get(name + " / " + origin);

		// If not found, look it up by name alone
		if (ch == null)
			ch = cheatSets.get(name);
		return ch;
	}

	//
	// Parse a cheat file into a hash
	//
	public HashMap<String, CheatSet> parseCheats(InputStream in, String path, String origin) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		CheatSet currentGroup = null;
		HashMap<String, CheatSet> result = new HashMap<String, CheatSet>();

		try {
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;

				// Check what the line is
				Matcher matchSet = sectionPattern.matcher(line);
				if (matchSet.matches()) {
					currentGroup = new CheatSet(matchSet.group(1), origin);
					// A repeated section name replaces the earlier set in the map, although lines
					// already added to the earlier object stay with it.
					result.put(matchSet.group(1), currentGroup);
					continue;
				}
				Matcher matchKv = keyValuePattern.matcher(line);
				// Key/value and cheat lines before the first section header are ignored because
				// there is no group to attach them to.
				if (currentGroup != null && matchKv.matches()) {
					if (matchKv.group(1).equals("Menu")) {
						currentGroup.menuItems.add(matchKv.group(2));
					} else if (matchKv.group(1).equals("Note")) {
						// Replace absolute paths with real mapped content paths
						currentGroup.note = matchKv.group(2).replaceAll("/sdcard/", emuLib.getDataDir() + "/");
					} else if (matchKv.group(1).equals("File")) {
						// Replace absolute paths with real mapped content paths
						currentGroup.file = matchKv.group(2).replaceAll("^/sdcard/", emuLib.getDataDir() + "/");
					} else if (matchKv.group(1).equals("ID")) {
						currentGroup.id = matchKv.group(2);
					} else if (matchKv.group(1).equals("Include")) {
						// Just merge sub-includes directly into the current structure, skipping one
						// that cannot be opened
						HashMap<String, CheatSet> included = loadCheats(matchKv.group(2), origin);
						if (included != null)
							result.putAll(included);
					} else if (matchKv.group(1).equals("Code")) {
						Matcher matchCode = codePattern.matcher(matchKv.group(2));
						if (matchCode.matches() && isCheatLine(matchCode.group(1))) {
							CheatSet groupCO = new CheatSet(matchCode.group(2), origin);
							groupCO.add(parseCheat(matchCode.group(1)));
							// Single-code entries are keyed "<code name> / <section name>",
							// matching what findCheatSetIn builds from the current screen name.
							result.put(matchCode.group(2) + " / " + currentGroup.name, groupCO);

							// Also add to list (setting just this as its contents)
							currentGroup.menuItems.add(matchCode.group(2));
						}
					}
				} else if (currentGroup != null && isCheatLine(line)) {
					currentGroup.add(parseCheat(line));
				}
			}
		} catch (Exception e) {
			// Nothing
		} finally {
			try { reader.close(); } catch (Exception e) { }
		}

		return result;
	}

	//
	// These functions apply the current configuration
	//
	void applyCheats() {
		saveState();

		// Use first one which has actual cheat group with at least one in it
		ArrayList<Cheat> cheats = null;

		// Scans the stack from the bottom up and stops at the first set that yields a non-empty
		// list, so a selection in an outer screen takes priority over deeper ones.
		for (int i=0; i<navStack.size() && (cheats == null || cheats.size() == 0); i++) {
			CheatSet cs = navStack.get(i);

			// See if this set has cheats
			cheats = cs.collectCheats(null);
		}

		// If we have all we need, set this as the result and return the file
		if (outputPath != null && cheats != null && cheats.size() > 0) {
			// Just in case adding cheats takes a long time, notify using a Toast message
			Toast.makeText(this, "Saving cheats...", Toast.LENGTH_SHORT).show();
			// writeCheats takes the result back if writing fails
			setResult(RESULT_OK);
			writeCheats(outputPath, cheats);
		}
		finish();
	}

	//
	// Writes cheats to a file
	//
	public void writeCheats(String fileName, ArrayList<Cheat> cheats) {
		// Don't bother creating one actual file if it's empty
		if (cheats.size() < 1)
			return;

		FileWriter fstream = null;
		try {
			// Write all enabled cheat lines
			try {
				// FileNotFoundException falls back to the path mapped by emuLib; other write
				// errors cancel the result and are shown.
				fstream = new FileWriter(fileName);
			} catch (FileNotFoundException e) {
				// Try to create it using the alternate path
				fstream = new FileWriter(emuLib.getContentPath(fileName));
			}
			BufferedWriter out =  new BufferedWriter(fstream);
			for (Cheat cheat : cheats) {
				// Only enabled cheats are written, so the file may end up empty even when the list is
				// not.
				if (cheat.isEnabled()) {
					out.write(cheat.toString());
					out.newLine();
				}
			}
			out.close();
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
			Toast.makeText(this, "Failed saving " + fileName, Toast.LENGTH_SHORT).show();
			try { if (fstream != null) fstream.close(); } catch (Exception e2) { }
		}
	}

	//
	// Opens a cheat file stream
	//
	public InputStream openCheatStream(String path) {
		// Relative paths are taken inside the asset folder, if any
		if (!path.startsWith("/") && getAssetFolder() != null)
			path = getAssetFolder() + "/" + path;

		Log.i("emulib", "Getting cheats from '" + path + "'...");

		try {
			// Try to find in assets folder
			return getAssets().open(path, AssetManager.ACCESS_BUFFER);
		} catch (Exception e) {
			// Try to find in system files folder
			if (!path.startsWith("/")) {
				try {
					// With no cheats folder, a relative path missing from assets just yields null.
					if (cheatFolder != null)
						return new BufferedInputStream(new FileInputStream(cheatFolder + "/" + path));
				} catch (Exception e1) {
					Log.e("emulib", "Failed opening file '" + path + "': " + e1.toString());
				}
			} else {
				try {
					return new BufferedInputStream(new FileInputStream(path));
				} catch (Exception e1) {
					Log.e("emulib", "Failed opening file '" + path + "': " + e1.toString());
				}
			}
		}

		// Give up!
		Log.e("emulib", "Failed getting cheats from '" + path + "'.");
		return null;
	}

	//
	// Loads cheats from a file
	//
	public HashMap<String, CheatSet> loadCheats(String path, String origin) {
		InputStream in = openCheatStream(path);
		return (in != null) ? parseCheats(in, path, origin) : null;
	}

	//
	// These functions cancel/apply cheats
	//
	void cancelCheats() {
		saveState();
		finish();
	}

	//
	// Used to construct output file from ROM being loaded
	//
	protected String getCheatFileExtension() {
		return ".cht";
	}

	//
	// Used to check whether a line represents a cheat
	//
	protected boolean isCheatLine(String line) {
		return false;
	}

	//
	// Used to construct a Cheat object from a line
	//
	protected Cheat parseCheat(String line) {
		return null;
	}

	//
	// Used to return the asset name
	//
	protected String getAssetFolder() {
		return null;
	}

	//
	// Load cheat file asynchronously and call a function on completion, then calls our main callback
	// to display results in a ListView
	//
	public void loadCheatSetAsync(final String name, final String origin) {
		// Generate a progress dialog as this may take a long time
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("Loading " + name + " cheats...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();

		// The handler is created on the UI thread, so the parsed map is swapped in there, never on
		// the loader thread.
		final Handler uiHandler = new Handler() {
			public void handleMessage(Message m) {
				// Ignore messages if Activity is finishing, otherwise we might dismiss
				// a dialog we didn't create
	    		if (isFinishing())
	    			return;

	    		// Close dialog or show error message
	    		switch (m.what) {
	    		case 1:
					dialog.dismiss();

					// The loaded cheats come in obj, if any
	    			if (m.obj != null) {
	    				
	    				// Replace cheat tree always
	    				cheatSets = (HashMap<String, CheatSet>)m.obj;
	    				
	    				// Retrieve cheat set
	    				CheatSet cs = findCheatSet(name);
	    				
	    				// If it could not be found, start over from the root
	    				if (cs == null) {
							navStack.clear();
							loadCheatSetAsync("ROOT", "ROOT.chts");
	    				}
	    				else {
		    				// Enter the target cheat set
							currentOrigin = origin;
							openCheatSet(cs.name);
	    				}
	    			}
					break;
	    		case 2:
					dialog.dismiss();
					break;
	    		}
			}
		};

		// Run load in a pop-up thread in background, and then notify handler on completion
		Thread t = new Thread(new Runnable() {
			public void run() {

				// Read in cheats from the given file
				HashMap<String, CheatSet> ch = loadCheatFile(origin);
				
				// Notify with the loaded cheats, or null if none found
				uiHandler.sendMessage(uiHandler.obtainMessage(1, ch));
			}
		});
		t.start();
	}

	//
	// Used to load an alternate cheat file
	//
	public HashMap<String, CheatSet> loadCheatFile(String origin)
	{
		return loadCheats(origin, origin);
	}

	//
	// When this is called, the UI is already accessible, so just set the correct entries for
	// it (data should be retrieved from existing HashMap, or directly from file if not found)
	//
	@SuppressWarnings("deprecation")
	public void openCheatSet(final String name) {
		final CheatSet ch = findCheatSet(name);
		if (ch == null)
			return;

		// If it comes from a different file, load that one instead
		if (!ch.file.equals(currentOrigin)) {
			loadCheatSetAsync(ch.name, ch.file);
			return;
		}

		// Set window title
		setTitle(ch.name.equals("ROOT") ? "Cheatopedia" : ch.name);

		if (sortCheats)
			ch.sortEntries();
		adapter = new CheatAdapter(this, whiteUi ? R.layout.cheatopedia_white : R.layout.cheatopedia, ch);

		// Disable Fast Scroll while replacing the adapter, then enable it only when the
		// list is sorted or at the root
		getListView().setFastScrollEnabled(false);
		setListAdapter(adapter);
		// Fast scroll uses the adapter's section index, which only groups rows correctly when
		// entries are sorted; ROOT is allowed unsorted.
		getListView().setFastScrollEnabled(sortCheats || name.equals("ROOT"));

		// Push onto the navigation stack
		navStack.add(ch);
	}

	//
	// On configuration change, set the ListView again
	//
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(getListView());
	}

	//
	// Selects a menu item from the long-menu press
	//
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Items are resolved against the current screen's name so single-code entries of this
		// section are found.
		final CheatSet itemCS = findCheatSetIn(adapter.getItem((int)info.id), navStack.size() > 0 ? navStack.get(navStack.size() - 1).name : null);
		if (itemCS == null)
			return false;

		if (itemId == R.id.Report) {
			emuLib.logItem("BadCheat", (romId != null ? romId : "???") + ":" + (itemCS.file != null ? itemCS.file : "???") + ": " + (itemCS.name != null ? itemCS.name : "???"));
			Toast.makeText(this, getString(R.string.ReportSubmitted_Msg), Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	//
	// Sets up the activity, taking the ROM path from the Intent
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Init
		emuLib = new EMULib(this);
		navStack = new ArrayList<CheatSet>();
		currentOrigin = "";
		requestedPath = null;
		outputPath = null;
		romId = null;

		// Determine cheat files location. This may return NULL, in which case we'll go for
		// the assets folder
		cheatFolder = CheatHelper.findCheatsRoot(this, getAssetFolder());

		// Expect Cancel by default
		setResult(RESULT_CANCELED);

		// Show the Up button in the action bar
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		//
		// Set options
		//
		SharedPreferences prefs = emuLib.getSettings();
		sortCheats = prefs.getBoolean("SortCheats", false);
		whiteUi    = prefs.getBoolean("WhiteUI", true);

		//
		// On a television, apply the overscan setting
		//
		if (emuLib.getTelevision()) {
			EMULib.setFullscreen(this, prefs.getBoolean("AddOverscan", true));
		}

		//
		// Display disclaimer
		//
		int cheatsRunCount = prefs.getInt("CheatsRunCount", 0);
		if (cheatsRunCount < 4) {
			EMULib.showMessage(this, "Disclaimer", getString(R.string.CheatsDisclaimer_Msg).replace("XXX", "http://cheats.example/EmuAndroid"), getString(R.string.Understand_Msg));

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("CheatsRunCount", cheatsRunCount + 1);
			editor.commit();
		}

		//
		// Interpret parameters
		//
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			requestedPath = intent.getData().getPath();
			requestedPath = (requestedPath != null ? requestedPath : "");
			// Make up the cheat pathName. First replace whatever extension is currently
			// being used with the proper cheat file extension
			outputPath = requestedPath.matches("^.*\\.[^/\\.]*$") ? requestedPath.replaceAll("\\.[^/\\.]*$", getCheatFileExtension()) : (requestedPath + getCheatFileExtension());
			// Identify the ROM
			romId = FileInfo.computeRomIdFromPath(requestedPath);
		}
		Log.i("emulib", "File '" + requestedPath + "' identified as '" + (romId != null ? romId : "<NULL>") + "'");

		//
		// Set up list view with strip or carbon-fibre pattern
		//
		ListView lv = getListView();
		lv.setBackgroundResource(whiteUi ? R.drawable.stripes : R.drawable.carbonfibre);

		//
		// This allows the user to long-press items and report bad cheats
		//
		registerForContextMenu(lv);

		//
		// Restore navigation history
		//
		restoreState();

		//
		// Without a touchscreen, hint how to apply cheats
		//
		if (!getPackageManager().hasSystemFeature("android.hardware.touchscreen"))
			Toast.makeText(this, getString(R.string.ApplyHint_Msg), Toast.LENGTH_SHORT).show();
	}

	//
	// Create a context menu, allow long-click of an item to report a bad cheat
	//
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		final CheatSet itemCS = findCheatSetIn(adapter.getItem((int)((AdapterView.AdapterContextMenuInfo) menuInfo).id), navStack.size() > 0 ? navStack.get(navStack.size() - 1).name : null);
		// The report menu is only offered for leaf sets from the currently loaded file.
		if (itemCS == null || !itemCS.file.equals(currentOrigin) || itemCS.menuItems.size() != 0)
			return;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cheat_context_menu, menu);

		menu.setHeaderTitle(emuLib.getAppName());
	}

	//
	// Creates the options menu
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cheatopedia_menu, menu);
		menu.findItem(R.id.Sort).setChecked(sortCheats);

		return true;
	}

	//
	// Handles Back and the gamepad X/Y keys
	//
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Return one state, or exit activity if no more states
			if (navStack.size() <= 1) {
				saveState();
				finish();
			} else {
				// Retrieve the previous one, then pop two off the stack and open the previous one
				// This will place the previous one again in the stack
				CheatSet previous = navStack.get(navStack.size() - 2);
				navStack.remove(navStack.size() - 1);
				navStack.remove(navStack.size() - 1);

				if (!previous.file.equals(currentOrigin))
					loadCheatSetAsync(previous.name, previous.file);
				else
					openCheatSet(previous.name);
			}
			return true;
		case KeyEvent.KEYCODE_BUTTON_X:
			applyCheats();
			return true;
		case KeyEvent.KEYCODE_BUTTON_Y:
			cancelCheats();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}

	}

	//
	// On click nested or leaf
	//
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Retrieve clicked item
		CheatSet ch = findCheatSetIn(adapter.getItem(position), navStack.size() > 0 ? navStack.get(navStack.size() - 1).name : null);
		if (ch != null) {
			// If this set comes from a different path, load that file
			if (!ch.file.equals(currentOrigin))
				loadCheatSetAsync(ch.name, ch.file);
			else {
				// Open this item if it has a declared menu
				if (!ch.menuItems.isEmpty())
					openCheatSet(ch.name);
				else {
					// Toggle the cheat set
					ch.checked = !ch.checked;
					((CheckBox)v.findViewById(R.id.CheckBox01)).setChecked(ch.checked);
				}
			}
		}
	}

	//
	// Selects a menu item from the options-menu press
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && itemId == android.R.id.home) {
			// Treat Up as Back
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return true;
		}

		if (itemId == R.id.Apply) {
			applyCheats();
			return true;
		} else if (itemId == R.id.Cancel) {
			cancelCheats();
			return true;
		} else if (itemId == R.id.Sort) {
			// Reopening the current screen rebuilds the adapter so the new order and fast scroll
			// setting take effect at once.
			sortCheats = !item.isChecked();
			item.setChecked(sortCheats);
			if (navStack.size() > 0) {
				CheatSet ch = navStack.get(navStack.size() - 1);
				navStack.remove(navStack.size() - 1);
				openCheatSet(ch.name);
			}
			SharedPreferences.Editor editor = emuLib.getSettings().edit();
			editor.putBoolean("SortCheats", sortCheats);
			editor.commit();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	//
	// Convenience CheatSet adapter with descriptions
	//
	public class CheatAdapter extends ArrayAdapter<String> implements SectionIndexer {
		private Context context;
		private int layoutId;
		private CheatSet cheatSet;
		private HashMap<String, Integer> sectionIndex;
		private String[] sections;

		public CheatAdapter(Context cont, int resourceId, CheatSet list) {
			super(cont, resourceId, list.menuItems);

			// Cache list and layout
			context = cont;
			layoutId = resourceId;
			cheatSet = list;

			// Scan list and gather the first entry in each letter
	        sectionIndex = new HashMap<String, Integer>();
	        int index = 0;
	        for (String ent : list.menuItems) {
	        	// An empty menu item name would throw here, since substring(0, 1) needs at least
	        	// one character.
	        	String initial = ent.substring(0, 1);
	        	if (!sectionIndex.containsKey(initial))
	        		sectionIndex.put(initial, index);
	        	index++;
	        }
	        sections  = sectionIndex.keySet().toArray(new String[0]);

	        // We have to get the proper sort order via the same map
	        Arrays.sort(sections, new Comparator<String>() {
	            public int compare(String left, String right) {
	            	int diff = sectionIndex.get(left) - sectionIndex.get(right);
		            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
	            }
	        });
		}
		
		@Override
		public String getItem(int position) {
			return cheatSet.menuItems.get(position);
		}

	    @Override
		public int getPositionForSection(int sectionIndex) {
	        Integer pos = 0;
	        if (sectionIndex >= 0 && sectionIndex < sections.length) {
		        pos = this.sectionIndex.get(sections[sectionIndex]);
	        }
	        return pos != null ? pos : 0;
	    }
	    
	    @Override
	    public int getSectionForPosition(int position) {
	        // A leaf or menu set only counts when its checked sub-selections yield at least one
	        // cheat; a menu whose children are all unchecked contributes nothing, not even its own
	        // codes.
	        if (position < 0 || position >= cheatSet.menuItems.size())
	        	return 0;

	        String initial = cheatSet.menuItems.get(position).substring(0, 1);
	        // binarySearch assumes alphabetical order, so the result is only exact when the list
	        // is sorted; unsorted lists get an approximate section.
	        int section = Arrays.binarySearch(sections, initial);
	        if (section < 0) {
	        	section++;
	        	section = -section;
	        }
	        // Insertion points are clamped into 0..length-1, so any position maps to a valid
	        // section.
	        return (section < 0) ? 0 : (section >= sections.length ? sections.length - 1 : section);
	    }

	    @Override
	    public Object[] getSections() {
	        return sections;
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) convertView = LayoutInflater.from(context).inflate(layoutId, null);

			// Alternate row shading, odd rows get a translucent background
			convertView.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0x0);

			final String choice = cheatSet.menuItems.get(position);
			((TextView)convertView.findViewById(R.id.TextView01)).setText(choice);
			final CheatSet itemCS = findCheatSetIn(choice, navStack.size() > 0 ? navStack.get(navStack.size() - 1).name : null);

			// Compute subtitle
			((TextView)convertView.findViewById(R.id.TextView02)).setText(itemCS != null ? itemCS.note : cheatSet.note);

			// Compute checkbox or item menu
			if ((itemCS != null) && (!itemCS.file.equals(currentOrigin) || itemCS.menuItems.size() > 0)) {
				convertView.findViewById(R.id.CheckBox01).setVisibility(View.GONE);
				((ImageView)convertView.findViewById(R.id.ImageView01)).setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_archive));
				convertView.findViewById(R.id.ImageView01).setVisibility(View.VISIBLE);
			} else {
				final CheckBox chb = convertView.findViewById(R.id.CheckBox01);
				convertView.findViewById(R.id.ImageView01).setVisibility(View.GONE);
				chb.setVisibility(View.VISIBLE);
				// Retrieve the item we are going to use
				final CheatSet checkedSet = findCheatSetIn(choice, navStack.size() > 0 ? navStack.get(navStack.size() - 1).name : null);
				if (checkedSet == null) {
					// The listener is reset before setChecked, or a recycled view's old listener
					// would change another set.
					chb.setOnCheckedChangeListener(null);
					chb.setChecked(false);
				} else {
					chb.setOnCheckedChangeListener(new CheatCheckBox(checkedSet));
					chb.setChecked(checkedSet.checked);
				}
			}
			return convertView;
		}
		
		//
		// Checkbox change listener, updates the given cheat set
		//
		private class CheatCheckBox implements CheckBox.OnCheckedChangeListener {
			private final CheatSet checkedSet;

			CheatCheckBox(CheatSet checkedSet) {
				this.checkedSet = checkedSet;
			}

			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
				// Stores the state on the set itself, so it survives scrolling and is read by
				// collectCheats.
				checkedSet.checked = isChecked;
			}
		}
	}
}
