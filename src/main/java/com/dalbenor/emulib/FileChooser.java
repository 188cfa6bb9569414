/*
 * Lets the user browse folders of game files, search them, sync saves with Dropbox, and start the
 * emulator on a chosen file, or return the file to a caller that asked for a pick. onCreate reads
 * settings and manifest metadata and builds the views, then runs the ListIt runnable. ListIt goes
 * through openPathAt to listDirectory, which lists the folder on a worker thread and passes the
 * items on the UI thread to refreshList. refreshList builds a new FCList adapter for either the
 * list or the grid. A click goes through onListItemClick to launchItem, downloadFromDropBox or
 * runGame, and from there to startEmulator. The shared state (currentPath, lastPosition, fileList
 * and the view-mode flags) is saved in onStop and read back at the next start.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.dalbenor.emulib.FCFactory.FCItem;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileChooser extends ListActivity implements ControllerListener{
	
	/**
	 * Adapter over the FCItem list that also gives fast-scroll sections. It keeps the same list
	 * reference it was given, so removeItemAt and replaceItemAt change the caller's list too.
	 */
	public class FCList extends ArrayAdapter<FCItem> implements SectionIndexer{
		private Context context;
		private int layoutId;
		private List<FCItem> items;
		private HashMap<String, Integer> sectionIndex;
		private String[] sectionNames;
		
		public FCList(Context context, int layoutId, List<FCItem> items) {
			super(context, layoutId, items);
			this.context=context;
			this.layoutId=layoutId;
			this.items=items;
			// Maps each section key to the position of its first item. For example, sections A, A,
			// B, A give A→0 and B→2. A later A does not overwrite the first entry.
			sectionIndex=new HashMap<String, Integer>();

			int idx=0;
			for(FCItem item: items){
				String key=item.getSection();
				if(!sectionIndex.containsKey(key)){
					sectionIndex.put(key, idx);
				}
				idx++;
			}

			// The keys come out of the HashMap in no set order, so they are sorted by first
			// position. This puts sectionNames in list order, which is the order SectionIndexer
			// section numbers must follow.
			sectionNames=sectionIndex.keySet().toArray(new String[0]);
			Arrays.sort(sectionNames, new Comparator<String>(){
				@Override
				public int compare(String lhs, String rhs) {
					// Both values are non-negative list positions, so the difference cannot
					// overflow. The ternary only normalises it to -1, 0 or 1.
					int r=sectionIndex.get(lhs)-sectionIndex.get(rhs);
					return r<0 ? -1 : r>0 ? 1 : 0;
				}
			});
			
		}
		
		public List<FCItem> getItems(){ 
			return items; 
		}
		
		/**
		 * Out-of-range positions are refused with false, and the list is left untouched. On
		 * success, notifyDataSetChanged makes the attached view redraw.
		 */
		public boolean removeItemAt(int position){
			if(position>=0 && position<items.size()){
				items.remove(position);
				notifyDataSetChanged();
				return true;
			}else{
				return false;
			}			
		}
		
		public boolean replaceItemAt(int position, FCItem item){
			if(position>=0 && position<items.size()){
				items.set(position, item);
				notifyDataSetChanged();
				return true;
			}else{
				return false;
			}			
		}
		
		/**
		 * Unlike removeItemAt and replaceItemAt, this does no range check and reads the list
		 * directly.
		 */
		public FCItem getItem(int position){ return items.get(position); }

		
		/* ---- SectionIndexer ----- */

		@Override
		public int getPositionForSection(int section) {
			// Section numbers outside the range are clamped to the first or last section before
			// the lookup.
			if(section<0){
				section=0;
			}else if(section>=sectionNames.length){
				section=sectionNames.length-1;
			}
			Integer idx=sectionIndex.get(sectionNames[section]);
			
			// Falls back to the top of the list if the key has no stored position.
			return idx!=null ? idx : 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Clamps the position into the list so that items.get below receives a valid index.
			if(position<0){
				position=0;
			}else if(position>=items.size()){
				position=items.size()-1;
			}

			// sectionNames is in list order, not string order, so it is searched in full. A miss
			// gives -1, which becomes 0.
			int i=Arrays.asList(sectionNames).indexOf(items.get(position).getSection());
			if(i<0){
				i=-(i+1);
			}
			// Keeps the result a valid section number whatever indexOf returned.
			if(i<0){
				i=0;
			}else if(i>=sectionNames.length){
				i=sectionNames.length-1;
			}
			
			return i;
		}

		@Override
		public Object[] getSections() {
			return sectionNames;
		}
		
		public View getView(int position, View convertView, ViewGroup parent){
			FCItem item=items.get(position);
			View view;
			
			// A recycled view is reused unless it is the toolbar layout; in that case a fresh row
			// is inflated from layoutId.
			if(convertView!=null && convertView!=toolBarLayout){
				view=convertView;
			}else{
		        LayoutInflater inflater=LayoutInflater.from(context);
		        view=inflater.inflate(layoutId, null);
			}
			
			// In plain list mode, odd rows get a quarter-opaque black background (position 3 is
			// dark, position 4 is clear). Even rows are set to 0 explicitly because a recycled
			// view keeps whatever colour it had before.
			view.setBackgroundColor(((!tilesMode && !gridMode) && (position&1)!=0) ? 0x40000000 : 0);
			
			// A null entry is shown as the bare row, without binding.
			if(item==null){ return view; }

			// bindView may hand back a different view from the one passed in, and that returned
			// view is what the list shows.
			View newView=item.bindView(view, lastRunTime, gridMode, tilesMode, showBAFirst);

			if(getBoxArt){
				// Asks for box art without forcing it. When the fetch finishes, the callback tells
				// whichever adapter is current at that moment to redraw, because fileList may have
				// been replaced by then.
				item.ensureLocal(false, new Runnable(){ public void run(){ 
					if(fileList!=null){ fileList.notifyDataSetChanged(); } 
				}});
			}
			
			return newView;
		}
	}

	/**
	 * The adapter currently shown. It is null until the first listing finishes, and refreshList
	 * replaces it on every rebuild.
	 */
	private FCList fileList;
	private LinearLayout rootLayout;
	/**
	 * Null when the toolbar is turned off by the platform, the device features or the manifest.
	 */
	private LinearLayout toolBarLayout;
	private Controller controller;
	/**
	 * Becomes true at the first controller connection and is never cleared, so later disconnects
	 * still show a toast.
	 */
	private boolean mogaActive;

	private String currentPath;
	/**
	 * First visible row to restore when this folder is listed again. It is saved as LastPos.
	 */
	private int lastPosition;
	/**
	 * The LastTime value read at startup, passed to each row's bindView.
	 */
	private long lastRunTime;
	private long createdTime;
	private long emuStartTime;
	private long emuStopTime;
	/**
	 * The item launched last, kept until the emulator returns so that its saves can be uploaded if
	 * it came from the Dropbox cache.
	 */
	private FCItem pendingItem;
	/**
	 * Blocks a second launch until onActivityResult handles request code 0.
	 */
	private boolean gameRunning;
	private boolean pickMode;
	private int runCount;
	/**
	 * When this reaches zero or below, the return from the emulator opens the store page.
	 */
	private int unlockCounter;
	private boolean justUpgraded;

	private FCFactory fileFactory;
	private EMULib emu;
	private DropBox dropBox;

	private String filePattern;
	private boolean showRealNames;
	private boolean showBAFirst;
	private boolean showFAB;
	private boolean gridMode;
	private boolean sortByDate;
	private boolean hideDotFiles;
	private boolean getBoxArt;
	private boolean whiteUI;
	private boolean tilesMode;
	private boolean cfgICADE;
	private boolean useWiimote;
	
	private boolean hasNoFileOk;
	private boolean hasWoS;
	private boolean hasCovers;
	private String aboutTitle;
	private String aboutAuthor;
	private String aboutText;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Starts from a cancelled result, so a caller that asked for a pick sees a cancel unless
		// startEmulator sets RESULT_OK.
		setResult(RESULT_CANCELED);

		// Both times start equal, so the first EmuStart event measures the time since the activity
		// was created.
		createdTime = emuStopTime = SystemClock.elapsedRealtime();

		PackageManager pm = getPackageManager();
		Intent intent = getIntent();

		emu = new EMULib(this);
		fileFactory = new FCFactory(this);

		// Default settings
		hasNoFileOk = false;
		hasWoS = false;
		hasCovers = false;
		boolean cfgToolBar = false;
		// The toolbar needs a touchscreen and must not be disabled; the manifest flag read below
		// is ANDed in as well.
		cfgToolBar = (!EMULib.isToolBarDisabled()) && pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
		
		controller=Controller.getInstance(this);
		mogaActive = false;
		// Custom packages get no Dropbox client. Every Dropbox path in this class first checks for
		// null.
		dropBox=emu.getCustomPackage() ? null : new DropBox(this);
		
		// On television devices, grid mode defaults to on and the floating button to off. The
		// stored preferences read below override both defaults.
		gridMode = emu.getTelevision() || pm.hasSystemFeature("com.google.android.tv");
		showFAB = !emu.getTelevision() && !pm.hasSystemFeature("com.google.android.tv");
		filePattern = ".*";
		gameRunning = false;
		// In pick mode the chosen file is returned to the caller instead of being launched, and
		// analytics and some menu entries are skipped.
		pickMode = intent.getAction().equals(Intent.ACTION_PICK);
		justUpgraded = false;
		
		Preferences.setDefaultPreferences(this); //activity extends Context
		SharedPreferences p=emu.getSettings();
		showRealNames = p.getBoolean   ("ShowRealNames", true);
		showBAFirst   = p.getBoolean   ("ShowBAFirst",   false);
		showFAB       = p.getBoolean   ("ShowFAB",       showFAB);
		gridMode      = p.getBoolean   ("Grid",          gridMode);
		tilesMode     = p.getBoolean   ("Tiles",         false);
		sortByDate    = p.getBoolean   ("SortByDate",    false);
		hideDotFiles  = p.getBoolean   ("HideDotFiles",  false);
		whiteUI       = p.getBoolean   ("WhiteUI",       true);
		getBoxArt     = p.getBoolean   ("GetBoxArt",     false);
		cfgICADE      = p.getBoolean   ("CfgICADE",      false);
		useWiimote    = p.getBoolean   ("CfgWMOTE",      false);
		
		fileFactory.setUseTitles(showRealNames);
		fileFactory.setSortByDate(sortByDate);
		fileFactory.setHideDotFiles(hideDotFiles);
		
		if(emu.getTelevision()){
			EMULib.setFullscreen(this, p.getBoolean("AddOverscan", true));
		}
		
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
	    	getActionBar().setDisplayHomeAsUpEnabled(true);
	    }

		// Reads per-app options from the manifest meta-data. Any exception, including a missing
		// meta-data bundle, is swallowed. Fields already assigned keep their new values, and the
		// rest keep the defaults set above.
		try{
			ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			pm.getPackageInfo(getPackageName(), 0);
			Bundle m=appInfo.metaData;

			hasNoFileOk  = m.getBoolean("noFileOK");
			cfgToolBar   = m.getBoolean("toolBar") && cfgToolBar;
			hasWoS       = m.getBoolean("hasWoS");
			hasCovers    = m.getBoolean("hasCovers");
			filePattern  = m.getString("filePattern");
			// With no filePattern in the manifest, every name matches.
			filePattern  = filePattern!=null ? filePattern : ".*";
			
			emu.getAppIcon();
			aboutTitle   = m.getString("aboutTitle");
			aboutTitle   = aboutTitle !=null ? aboutTitle  : emu.getAppName();
			aboutAuthor  = m.getString("aboutAuthor");
			aboutText    = m.getString("aboutText");
			if(m.getString("CBAppID")!=null){
				String s = m.getString("CBAppSign");
			}
		}catch(Exception e){}

		// Load current path from settings, or set it to default
		currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// These keys are written back in onStop, so a restart resumes at the same folder and
		// scroll position.
		runCount     = p.getInt("RunCount",    0);
		currentPath  = p.getString("Path",     currentPath);
		lastPosition = p.getInt("LastPos",     0);
		lastRunTime  = p.getLong("LastTime",   System.currentTimeMillis());
		pendingItem  = null;
	    // For custom packages, every third run count (3, 6, 9…) gives 0, which opens the store
	    // page when the emulator returns. Every other case gives 2.
	    unlockCounter = (emu.getCustomPackage() && (runCount!=0 && (runCount%3)==0)) ? 0 : 2;

		// Tries the saved folder at the saved position, then the external storage root, then the
		// app data directory. It stops at the first one that openPath accepts; the empty if body
		// exists only for the short-circuit.
		final Runnable ListIt = new Runnable(){
			public void run(){
				if(openPathAt(currentPath, lastPosition) || 
				   openPath(Environment.getExternalStorageDirectory().getAbsolutePath()) ||
				   openPath(emu.getDataDir())){
				}
			}
		};

		// Analitics
		if(!pickMode){
			emu.logEvent("AppStart");
			// A differing stored version marks an upgrade, which shows the changelog below. If the
			// app version is unknown, the stored one is adopted instead.
			String verThen = p.getString("Version", "");
			if(emu.getAppVersion()==null){
				emu.setAppVersion(verThen);
			}else if(emu.getAppVersion().equals(verThen)==false){
				justUpgraded = true;
			    emu.logItem("Upgrade", verThen+"=>"+emu.getAppVersion());
			}
			emu.checkForUpdate();
		}

		// Quit if the code checksum does not match check_code
		if(emu.getDexCrc() != (getResources().getInteger(R.integer.check_code) & 0xffffffffL)){
			finish();
			return;
		}

		// File is specified in intent
		if(intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData()!=null){
			SAFFile f = fileFactory.getFileFromUri(intent.getData());
			if(f.isDirectory()){
				currentPath = f.getPath();
			}else if(f.isFile()){
				startEmulator(f.getPath());
				finish();
				return;
			}
		}

		rootLayout = (LinearLayout)LinearLayout.inflate(this, R.layout.file_chooser, null);
		setContentView(rootLayout);
		
		final GridView grid = rootLayout.findViewById(R.id.Grid);
		final ListView list = getListView();
		// Draws dividers as a gradient from transparent to opaque grey.
		list.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x00808080, 0xff808080 }));
		list.setDividerHeight(2);
        list.setFastScrollEnabled(true);
		// Grid taps are sent to the list handler with a null ListView, so onListItemClick stores 0
		// as lastPosition for them.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View view, int pos, long id){
				onListItemClick(null, view, pos, id);
			}
		});
		registerForContextMenu(list);
		registerForContextMenu(grid);

		// The fields already hold these values, so the setters only apply backgrounds and
		// visibility. They do not rebuild the list here, and fileList is still null anyway.
		setWhiteUI(whiteUI);
		setGridMode(gridMode);
		setTilesMode(tilesMode);
		
		toolBarLayout = cfgToolBar ? emu.createToolbar() : null;
		if(toolBarLayout!=null){
			LinearLayout bar=findViewById(R.id.ToolBar);
			bar.addView(toolBarLayout);
		}
		// The ToolBar container is looked up only when a toolbar was created; setToolBarVisible
		// also ignores a null layout.
		setToolBarVisible(p.getBoolean("NeedToolBar", false));
		setupFab((showFAB && !pickMode) ? true : false);
		
		// Controller events are delivered through a Handler on this thread, to the
		// ControllerListener methods below.
		if(controller!=null){
			controller.init();
			controller.setListener(this, new Handler());
		}

		// ListIt must run exactly once. After an upgrade the changelog runs it, and the about
		// message gets null. Otherwise the about message runs it when dismissed on the first two
		// runs, or it runs directly. For example, with justUpgraded true and runCount 0, the
		// changelog gets ListIt and the message gets null.
		if(justUpgraded){
			emu.showChangelog(ListIt);
		}
		if(runCount<2 && !pickMode && (aboutAuthor!=null || aboutText!=null)){
			EMULib.showMessageWithCancel(this, aboutTitle, (aboutAuthor!=null? aboutAuthor : "")+((aboutAuthor!=null&&aboutText!=null)? "\n\n" : "")+(aboutText!=null? aboutText : ""), "Ok", justUpgraded ? null : ListIt);
		}else if(justUpgraded == false){
			ListIt.run();
		}
		
		// The outcome arrives in onRequestPermissionsResult under the same request code.
		EMULib.requestPendingPermissions(this, 666);
	}
	
	@Override
	protected void onDestroy(){
		if(controller!=null){
			controller.exit();
		}
		// Stops the box art worker of the factory's cache when the activity is destroyed.
		fileFactory.stopCache();
		if(dropBox!=null){
			dropBox.stop();
		}
		if(!pickMode){
			emu.logEventValue("AppStop",SystemClock.elapsedRealtime() - createdTime);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		SharedPreferences p=emu.getSettings();

		switch(requestCode){
			// Request code 0 is handled as the emulator returning. It closes the launch guard,
			// logs the play time and reapplies settings that may have changed during play.
			case 0:{
				gameRunning = false;
				emuStopTime = SystemClock.elapsedRealtime();
				emu.logEventValue("EmuStop",emuStopTime-emuStartTime);
				if(emu.getTelevision()){
					EMULib.setFullscreen(this, p.getBoolean("AddOverscan", true));
				}
				boolean newWhiteUI=p.getBoolean("WhiteUI", whiteUI);
				if(whiteUI!=newWhiteUI){
					// whiteUI and newWhiteUI differ here, so !whiteUI equals the new value.
					setWhiteUI(!whiteUI);
				}
				setToolBarVisible(p.getBoolean("NeedToolBar", false));
				
				// A null adapter means no listing ever finished, so the folder is listed from
				// scratch; otherwise the rows are just redrawn.
				if(fileList==null){
					openPathAt(currentPath, lastPosition);
				}else{
					fileList.notifyDataSetChanged();
				}
				if(pendingItem!=null){
					if(pendingItem.isFromCache()){
						// Only items from the Dropbox cache have their saves uploaded, without the
						// game file, and the item is then forgotten.
						uploadToDropBox(pendingItem, false);
					}
					pendingItem=null;
				}
				// Opens the store with the app name filled into the message, then sets the counter
				// back to 2.
				if(unlockCounter <= 0 ){
					emu.openStore(emu.getAltPackage(), getString(R.string.UnlockMe_Msg).replace("XXX",emu.getAppName()));					
					emu.logEvent("MarketEnforced");
					unlockCounter = 2;
				}				
			}break;
			case 1:{
				// A result from the gallery (request 1) carries a content URI, which is launched
				// only if it resolves to a file.
				if(requestCode==1 && resultCode==RESULT_OK && data!=null){
					SAFFile f = fileFactory.getFileFromUri(data.getData());
					if(f.isFile()){
						startEmulator(f.getPath());
					}
				}
			}break;
			// Return from Settings (request 2). Display options are reapplied, and the folder is
			// listed again only when HideDotFiles has changed, because that changes which items
			// exist.
			case 2:{
				if(emu.getTelevision()){
					EMULib.setFullscreen(this, p.getBoolean("AddOverscan", true));
				}
				boolean newWhiteUI=p.getBoolean("WhiteUI", whiteUI);
				if(whiteUI!=newWhiteUI){
					setWhiteUI(!whiteUI);
				}
				setToolBarVisible(p.getBoolean("NeedToolBar", false));
				showFAB=p.getBoolean("ShowFAB",  showFAB);
				setupFab(showFAB);
				if(hideDotFiles != p.getBoolean("HideDotFiles",  false)){
					hideDotFiles  = p.getBoolean("HideDotFiles",  false);
					fileFactory.setHideDotFiles(hideDotFiles);
					openPathAt(currentPath, lastPosition);
				}
			}break;
			case 115850991: {
				// The factory turns this result into a folder URI. A null URI, for example from a
				// cancelled picker, is ignored.
				Uri u = fileFactory.getActivityResultUri(requestCode, resultCode, data);
				if(u==null){ break; }
				openPath(u.toString());
			}break;
			case 107396847:{
				// Returns to the external storage root once permission is granted; otherwise it
				// explains why the list cannot be shown.
				if(SAF.hasStoragePermission(this) == false){
					Toast.makeText(this, getString(R.string.NoPerms_Msg).replace("XXX",emu.getAppName()), Toast.LENGTH_LONG).show();
				}else{
					openPath(Environment.getExternalStorageDirectory().getAbsolutePath());
				}
			}break;
		}
	}

	private void setToolBarVisible(boolean show){
		if(toolBarLayout != null){
			// Custom packages always show the toolbar, whatever the setting.
			toolBarLayout.setVisibility((show || emu.getCustomPackage()) ? View.VISIBLE : View.GONE);
		}
	}

	private void setupFab(boolean show){
		final EMULib fEmu = emu;
		// The button is forced hidden before Honeycomb, without a touchscreen, or when there is no
		// action bar, even if the caller asked for it.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) || getActionBar()==null){
			show = false;
		}
		
		final View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// For custom packages the button is a lock that opens the store; otherwise it
				// relaunches the file recorded as LastFile in startEmulator.
				if(fEmu.getCustomPackage()) {
					fEmu.logEvent("MarketFAB");
					fEmu.openStore(fEmu.getAltPackage(), getString(R.string.UnlockMe_Msg).replace("XXX",fEmu.getAppName()));
					
				}else{
					SharedPreferences p = fEmu.getSettings();
					SAFFile f = fileFactory.getFile(p.getString("LastFile", null));
					// This relaunches the last file started. A stored path that is no longer a
					// file passes null, which startEmulator forwards to runFile.
					startEmulator(f.isFile() ? f.getPath() : null);
				}
			}
		};
		
		// The button may be missing from the layout, in which case this does nothing.
		FAButton fab = (FAButton)rootLayout.findViewById(R.id.BigButton);
		if(fab!=null){
			if(emu.getCustomPackage()){
				fab.setIcon(getResources().getDrawable(R.drawable.ic_lock_white_24dp));
			}
			fab.setVisibility(show ? View.VISIBLE : View.GONE);
			fab.setOnClickListener(onClickListener);
			fab.setClickable(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Toggles checkable items before dispatch, so that checked carries the new state into
		// onMenuAction.
		if(item.isCheckable()) item.setChecked(!item.isChecked());
		return onMenuAction(item.getItemId(), item.isChecked());
	}
	
	/**
	 * The options menu, the popup side menu and the key handlers all share this dispatcher. It
	 * returns true when the id was handled.
	 */
	private boolean onMenuAction(int id, final boolean checked){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && id==android.R.id.home){
			View decorView = getWindow().getDecorView();
		    // Finds the platform's action bar container by resource name, to anchor the popup. If
		    // it is not found, nothing is shown, but the tap still counts as handled.
		    int actionBarId = getResources().getIdentifier("action_bar_container", "id", "android");
		    View actionBar = decorView!=null && actionBarId!=0 ? decorView.findViewById(actionBarId) : null;
		    if(actionBar!=null){
				PopupMenu popup = new PopupMenu(this, actionBar);
				popup.getMenuInflater().inflate(R.menu.file_side_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
					@Override
					public boolean onMenuItemClick(MenuItem item){
						return onOptionsItemSelected(item);
					}
				});
				// The popup holds the toggles hidden from the options menu on Honeycomb and later,
				// so it gets the current check states here.
				updateMenuChecks(popup.getMenu());
				invalidateOptionsMenu();
				popup.show();
		    }
		    return true;
		}else if(id==R.id.Quit){
			finish();
			return true;
		}else if(id==R.id.Help){
			emu.openFaq();
			return true;
		}else if(id==R.id.Tell){
			emu.logEvent("AppShare");
			emu.shareGame(null, null, null);
			return true;
		}else if(id==R.id.Settings){
			String game="emulib";
			// The game id is the package segment after "com.dalbenor.". For example, "com.dalbenor.xyz.free"
			// gives "xyz". Packages outside this scheme keep "emulib".
			Matcher m=Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?").matcher(getPackageName());
			if(m.matches()) game = m.group(1);
			startActivityForResult(new Intent(this, Preferences.class).putExtra("Mode", game), 2);
			return true;
		}else if(id==R.id.DropBox){
			if(emu.getCustomPackage()){
				emu.openStore(emu.getAltPackage(), getString(R.string.NoFeature_Msg).replace("XXX",emu.getAppName()));
				emu.logEvent("DBoxBlock");
				return true;
			}

			if(emu.getTelevision()){
				Toast.makeText(this, "Cannot use DropBox on AndroidTV since it has no web browser.", Toast.LENGTH_SHORT).show();
			}else{
				browseDropBox("/");
			}
			return true;
		}else if(id==R.id.Names){
			// Display names, box-art order and sort order change how items are built, so the
			// current folder is listed again at the same position.
			showRealNames = checked;
			fileFactory.setUseTitles(showRealNames);
			openPathAt(currentPath, lastPosition);
			return true;
		}else if(id==R.id.FirstBA){
			showBAFirst = checked;
			openPathAt(currentPath, lastPosition);
			return true;
		}else if(id==R.id.SortD){
			sortByDate = checked;
			fileFactory.setSortByDate(sortByDate);
			openPathAt(currentPath, lastPosition);
			return true;
		}else if(id==R.id.WhiteUI){
			setWhiteUI(checked);
			return true;
		}else if(id==R.id.Tiles){
			setTilesMode(checked);
			return true;
		}else if(id==R.id.Grid){
			setGridMode(checked);
			return true;
		}else if(id==R.id.BoxArt){
			// Turning box art off also pauses the factory's fetch cache; turning it on only sets
			// the flag that getView reads.
			if(!checked) fileFactory.pauseCache();
			getBoxArt = checked;
			return true;
		}else if(id==R.id.NoMedia){
			// "Checked" means the folder has no .nomedia file (see updateMenuChecks). Checking
			// deletes the file and unchecking creates an empty one. With no current path, control
			// falls through and returns false.
			if(currentPath!=null){
				SAFFile dir = fileFactory.getFile(currentPath);
				SAFFile f   = dir.getChild(".nomedia");
				if(checked && f.exists()          ) { f.delete(); }
				if(!checked && f.exists()==false  ) { try{ f.openOutputStream().close(); }catch(Exception e){ Toast.makeText(this, "Sorry, cannot create "+f.getPath(), Toast.LENGTH_SHORT).show(); } }
				return true;
			}
		}else if(id==R.id.Scan){
			emu.showInputDialog(getString(R.string.Scan), new Handler(){
				@Override
				public void handleMessage(Message msg){
					String s=(String)msg.obj;
					// Builds a loose regex from the typed words. "  Super Mario 3! " becomes
					// "Super Mario 3" after removing symbols and trimming, then "Super.*Mario.*3".
					s = s.replaceAll("[^A-Za-z0-9\\s]", "");
					s = s.replaceAll("^\\s+", "");
					s = s.replaceAll("\\s+$", "");
					s = s.replaceAll("\\s+", ".*");
					search(filePattern, s);
				}
			});
			return true;
		}else if(id==R.id.ChangeDir){
			emu.showPathDialog(getString(R.string.ChangeDir), new Handler(){
				@Override
				public void handleMessage(Message msg){
					SAFFile file;
					String path=(String)msg.obj;
					// Only a trimmed, non-empty path naming an existing directory is opened.
					// Failures from the factory are ignored.
					path = path.replaceAll("^\\s+", "");
					path = path.replaceAll("\\s+$", "");
					try{
						file = path.isEmpty()==false ? fileFactory.getFile(path) : null;
						if(file!=null && file.exists() && file.isDirectory()){
							openPath(file.getPath());
						}
					}catch(Exception e){ }
				}
			});
			return true;
		}else if(id==R.id.Covers){
			emu.logEvent("Gallery");
			// Opens the gallery on the current folder. A file picked there comes back as request
			// 1.
			startActivityForResult((new Intent().setAction(Intent.ACTION_VIEW))
				.setData(fileFactory.getFile(currentPath).toContentUri())
				.setClassName(getPackageName(), "com.dalbenor.emulib.FileGallery"),
				1);
			return true;
		}else if(id==R.id.WoS){
			try{
				// Loaded by name, so builds without this class just ignore the entry.
				Class<?> cls = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");
				startActivity(new Intent(Intent.ACTION_MAIN, null, this, cls));
				emu.logEvent("WoS");
			}catch(Exception e){
			}
			return true;
		}
		return false;
	}


	private void updateMenuChecks(Menu m){
		m.findItem(R.id.Names   ).setChecked(showRealNames);
		m.findItem(R.id.FirstBA ).setChecked(showBAFirst);
		m.findItem(R.id.SortD   ).setChecked(sortByDate);
		m.findItem(R.id.WhiteUI ).setChecked(whiteUI);
		m.findItem(R.id.BoxArt  ).setChecked(getBoxArt);
		m.findItem(R.id.Grid    ).setChecked(gridMode);
		m.findItem(R.id.Tiles   ).setChecked(tilesMode);
		SAFFile f = currentPath!=null ? fileFactory.getFile(currentPath+"/.nomedia") : null;
		// NoMedia shows checked when there is no current path or no .nomedia file in it.
		m.findItem(R.id.NoMedia ).setChecked(f==null || f.exists()==false);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.file_menu, menu);
		// The WoS and Covers entries appear only when the manifest enables them, and never in pick
		// mode.
		if(hasWoS==false || pickMode) menu.findItem(R.id.WoS).setVisible(false);
		if(hasCovers==false || pickMode) menu.findItem(R.id.Covers).setVisible(false);

		updateMenuChecks(menu);
		// These toggles move to the popup side menu on Honeycomb and later.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			menu.findItem(R.id.Names   ).setVisible(false);
			menu.findItem(R.id.FirstBA ).setVisible(false);
			menu.findItem(R.id.SortD   ).setVisible(false);
			menu.findItem(R.id.WhiteUI ).setVisible(false);
			menu.findItem(R.id.BoxArt  ).setVisible(false);
			menu.findItem(R.id.Grid    ).setVisible(false);
			menu.findItem(R.id.Tiles   ).setVisible(false);
			menu.findItem(R.id.NoMedia ).setVisible(false);
		}
		return true;
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		int itemId=item.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// ArrayAdapter item ids are positions, so the id is used as the index into the adapter.
		int pos = (int)info.id;
		FCItem fcItem = fileList.getItem(pos);
		String file = fcItem.getPath();
		if(itemId==R.id.Tell){
			emu.logEvent("GameShare");
			// Only a real file path is shared; folders share with no file.
			emu.shareGame(null, null, file!=null && fcItem.isFolder()==false ? file : null);
		}else if(itemId==R.id.DBUpload){
			if(emu.getCustomPackage() == false){
				uploadToDropBox(fcItem, true);
			}else{
				emu.openStore(emu.getAltPackage(), getString(R.string.NoFeature_Msg).replace("XXX",emu.getAppName()));
				emu.logEvent("DBoxBlock");
			}
		}else if(itemId==R.id.DBDownload){
			if(emu.getCustomPackage() == false){
				downloadFromDropBox(fcItem, false);
			}else{
				emu.openStore(emu.getAltPackage(), getString(R.string.NoFeature_Msg).replace("XXX",emu.getAppName()));
				emu.logEvent("DBoxBlock");
			}
		}else if(itemId==R.id.BoxArt){
			// Forces a box-art fetch for this item and redraws the list when it arrives.
			fcItem.ensureLocal(true, new Runnable(){ public void run(){ if(fileList!=null){ fileList.notifyDataSetChanged(); } }});
		}else if(itemId==R.id.Shortcut){
			emu.createShortcut(fileFactory.getFile(file), fcItem.getIconRes());
		}else if(itemId==R.id.Report){
			String fmt=fcItem.getFileKey();
			emu.logItem("BadFile", (fmt!=null ? fmt : "???")+": "+fcItem.getInfo());
			Toast.makeText(this, getString(R.string.ReportSubmitted_Msg), Toast.LENGTH_LONG).show();
		}else if(itemId==R.id.EditPalette){
			SAFFile f = fileFactory.getFile(file);
			startActivityForResult(new Intent(Intent.ACTION_VIEW, f.toContentUri()).setClassName(getPackageName(), emu.getBaseId()+".PaletteEditor"), 3);
		}else if(itemId==R.id.ResetState){
			if(file!=null && fcItem.isFolder()==false){
				// Removes the files the factory associates with this game, then rebuilds the row
				// from its path so it redraws without them.
				fileFactory.deleteAssociatedFiles(file, 131136);
				fileList.replaceItemAt(pos, fileFactory.createItemFromPath(file));
			}
		}else if(itemId==R.id.DeleteAll){
			if(file!=null && fcItem.isFolder()==false){
				final SAFFile f = fileFactory.getFile(file);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle  (getString(R.string.DeleteAll));
				builder.setMessage(getString(R.string.DeleteAll_Msg).replace("XXX",f.getName()));
				builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(getString(R.string.Delete), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
						dialog.dismiss();
						// If nothing was deleted, the row is left alone. Otherwise the row is
						// removed when the game file itself is gone, or rebuilt so it no longer
						// shows the deleted extras.
						if(fileFactory.deleteAllAssociatedFiles(file) > 0){
							if(f.exists()==false){
								fileList.removeItemAt(pos);
							}else{
								fileList.replaceItemAt(pos, fileFactory.createItemFromFile(f));
							}
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}else{
			return false;
		}
		return true;
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		// Only items with a path that are not folders get a context menu; folders and other
		// entries open none.
		int pos = (int)((AdapterView.AdapterContextMenuInfo)menuInfo).id;
		FCItem fcItem = fileList.getItem(pos);
		if(fcItem!=null && fcItem.getPath()!=null && fcItem.isFolder()==false){
			MenuInflater inflater=getMenuInflater();
			inflater.inflate(R.menu.file_context_menu, menu);
			menu.setHeaderTitle(emu.getAppName());
			
			try{
				// The palette editor entry is offered only when that class exists under the app's
				// base id.
				Class.forName(emu.getBaseId()+".PaletteEditor");
			}catch(ClassNotFoundException e){
				menu.findItem(R.id.EditPalette).setVisible(false);
			}
		}
	}


	@Override
	protected void onResume(){
		super.onResume();

		if(controller!=null){
			controller.onResume();
		}
		if(dropBox!=null){
			// Called on every resume so that a Dropbox login that finished in another app can be
			// picked up.
			dropBox.finishLogin();
		}
	}
	
	@Override
	protected void onPause(){
		if(controller!=null){
			controller.onPause();
		}
		super.onPause();
	}
	
	@Override
	protected void onStop(){
		// Saves the browsing state and display toggles that onCreate reads back. commit writes
		// synchronously before the activity stops.
		SharedPreferences.Editor ed=emu.getSettings().edit();
		ed.putString ("Version",    emu.getAppVersion());
		ed.putString ("Path",       currentPath);
		ed.putBoolean("ShowRealNames", showRealNames);
		ed.putBoolean("ShowBAFirst",   showBAFirst);
		ed.putBoolean("SortByDate",    sortByDate);
		ed.putBoolean("ShowFAB",       showFAB);
		ed.putBoolean("WhiteUI",       whiteUI);
		ed.putBoolean("Tiles",         tilesMode);
		ed.putBoolean("GetBoxArt",     getBoxArt);
		ed.putBoolean("Grid",          gridMode);
		ed.putLong   ("LastTime",   System.currentTimeMillis());
		ed.putInt   ("LastPos",     lastPosition);
		ed.putInt   ("RunCount",    runCount);
		ed.commit();
		super.onStop();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);

		FCItem fcItem=fileList.getItem(position);
		// Entries without a name do nothing when clicked.
		if(fcItem.getName()==null){ return; }

		/* Browse to sub-folder or parent folder? */
		if(fcItem.isFolder()){
			// Pauses box-art fetching for the folder being left before the new one is listed.
			fileFactory.pauseCache();
			launchItem(fcItem);
		}else if(fcItem.isFromCache()){
			// Keeps the scroll position for when the list is rebuilt after the game returns; grid
			// clicks pass a null list, so 0 is stored.
			lastPosition=l!=null ? l.getFirstVisiblePosition() : 0;
			// Cached Dropbox items are downloaded first; run=true then launches the game when all
			// four transfers have answered.
			downloadFromDropBox(fcItem, true);
		}else{
			lastPosition=l!=null ? l.getFirstVisiblePosition() : 0;
			runGame(fcItem);
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
		if(requestCode == 666){
			// One toast in total, however many permissions were denied.
			for(int i:grantResults){
				if(i != PackageManager.PERMISSION_GRANTED){
					Toast.makeText(this, getString(R.string.NoPerms_Msg).replace("XXX",emu.getAppName()), Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// An iCade event that converts to null is swallowed. One that converts to a different key
		// is dispatched again in its new form, and this call consumes the original.
		if(cfgICADE){
			event = InputHandler.convertICadeEvent(event);
			if(event==null) return true;
			if(event.getKeyCode() != keyCode){
				dispatchKeyEvent(event);
				return true;
			}
		}
		if(useWiimote){
			event = InputHandler.convertWiimoteEvent(event);
			if(event.getKeyCode() != keyCode){
				dispatchKeyEvent(event);
				return true;
			}
		}
		switch(keyCode){
			// Gamepad keys are mapped to keys the list already understands: confirm buttons become
			// Enter and cancel buttons become Back, keeping the action of the original event.
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_START:
				dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
				break;

			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_FORWARD_DEL:
				dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
				break;

			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				openOptionsMenu();
				break;
				
			case KeyEvent.KEYCODE_SEARCH:
				onMenuAction(R.id.Scan, false);
				break;

			case KeyEvent.KEYCODE_BUTTON_L1:
				if(hasCovers){
					onMenuAction(R.id.Covers, false);
				}
				break;
			
			case KeyEvent.KEYCODE_BUTTON_X:
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) onMenuAction(android.R.id.home, false);
				break;

			case KeyEvent.KEYCODE_BUTTON_R1:
				// R1 opens the context menu of the selected entry in whichever of the grid or list
				// is showing.
				View view=null;
				if(gridMode){
					view = rootLayout.findViewById(R.id.Grid);
				}else{
					view = getListView();
				}
				view = view==null ? null : ((AbsListView)view).getSelectedView();
				if(view!=null) { view.showContextMenu(); }
				break;

			default:
				return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// Mirrors onKeyDown for the Enter and Back mappings, so each synthesized press is followed
		// by a matching release.
		if(cfgICADE){
			event = InputHandler.convertICadeEvent(event);
			if(event==null) return true;
			if(event.getKeyCode() != keyCode){
				dispatchKeyEvent(event);
				return true;
			}
		}
		if(useWiimote){
			event = InputHandler.convertWiimoteEvent(event);
			if(event.getKeyCode() != keyCode){
				dispatchKeyEvent(event);
				return true;
			}
		}
		switch(keyCode){
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_START:
				dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
				break;

			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_FORWARD_DEL:
				dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
				break;

			default:
				return super.onKeyUp(keyCode, event);
		}

		return true;
	}
	


	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event){
		// Controller keys are re-sent as platform key events with the same action and code, so
		// they go through onKeyDown and onKeyUp.
		dispatchKeyEvent(new KeyEvent(event.getAction(), event.getKeyCode()));
	}

	@Override
	public void onMotionEvent(MotionEvent event){
	}

	@Override
	public void onStateEvent(StateEvent event){
		int state  = event.getState();
		int action = event.getAction();
		if(state==StateEvent.STATE_CONNECTION){
			// Toasts start only after the first connection, so a disconnect at startup shows
			// nothing.
			if(action==StateEvent.ACTION_CONNECTED) mogaActive=true;
			if(mogaActive){
				Toast.makeText(this, getString( action==StateEvent.ACTION_CONNECTED ? R.string.MogaON : R.string.MogaOFF ), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean openPath(String path){
		return openPathAt(path, 0);
	}
	

	private boolean openPathAt(String path, final int position){
		// The factory may reject or rewrite the path; a null result means nothing is listed.
		path = fileFactory.resolvePath(path);
		if(path==null){ return false; }
		final SAFFile folder = fileFactory.getFile(path);
		return listDirectory(folder, position);
	}


	private boolean launchItem(FCItem fcItem){
		if(fcItem==null){
			return false;
		}else if(fcItem.getFile()==null){
			return openPathAt(fcItem.getPath(), 0);
		}else{
			return listDirectory(fcItem.getFile(), 0);
		}
	}

	/**
	 * Returns true as soon as the worker thread starts; the list is replaced later, on the UI
	 * thread. Unreadable folders give a toast and false, and nothing changes.
	 */
	private boolean listDirectory(final SAFFile folder, final int position){
		if(folder.isDirectory() == false || folder.canRead() == false){
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					Toast.makeText(getBaseContext(), "AndroidOS denied listing "+folder.getPath(), Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}

		final ProgressDialog dialog = new ProgressDialog(this);
		final Handler handler = new Handler();
		final Runnable makeDialog=new Runnable(){
			@Override
			public void run(){
				if(isFinishing()==false){
					dialog.show();
				}
			}
		};

		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.Loading).replace("XXX", Uri.decode(folder.getPath())));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner appears only if the listing takes longer than a second; done cancels the
		// pending show.
		handler.postDelayed(makeDialog, 1000);
		
		final List<FCItem> items = new ArrayList<FCItem>();
		final Handler replyHandler=new Handler();
		final Runnable done=new Runnable(){
			@Override
			public void run(){
				handler.removeCallbacks(makeDialog);
				if(isFinishing()==false){
					dialog.dismiss();
				}
				
				// currentPath and lastPosition change only once the listing finishes, so a failed
				// or pending listing keeps the old folder for onStop.
				currentPath=folder!=null ? folder.getPath() : "";
				lastPosition=position;
				
				// Entries go at the front in order. Files [a, b] with parent entries P and a
				// no-file entry N become [N, P, a, b].
				items.addAll(0, fileFactory.getItemsForPath(folder.getParentPath()));
				if(hasNoFileOk){
					items.add(0, fileFactory.createNoFileItem());
				}
				long check_code=emu.getDexCrc();
				long exp_code = getResources().getInteger(R.integer.check_code) & 0xffffffffL;
				// The same check as in onCreate: a mismatch finishes the activity instead of
				// showing the list.
				if(check_code != exp_code){
					finish();
				}else{
					refreshList(items);
					
					String name = folder.getName();
					setTitle(name==null ? emu.getAppName() : name);
					setSelection(position);
				}
			}
		};
		
		Thread trd = new Thread(){
			@Override
			public void run(){
				// The folder is read off the UI thread; only the finished result is handed back.
				items.addAll(fileFactory.listFiles(folder));
				runOnUiThread(done);
			}
		};
		trd.start();
		
		return true;
	}


	private void setTilesMode(boolean tMode){
		// The divider height is set every time, but the adapter is rebuilt only when the mode
		// really changes. The grid and theme setters below follow the same rule.
		getListView().setDividerHeight(tMode ? 0 : 2);
		if(tMode != tilesMode){
			tilesMode = tMode;
			refreshList(null);
		}
	}
	
	private void setGridMode(boolean gMode){
		GridView grid = rootLayout.findViewById(R.id.Grid);
		getListView().setVisibility(gMode ? View.GONE : View.VISIBLE);
		grid.setVisibility(gMode ? View.VISIBLE : View.GONE);
		if(gMode != gridMode){
			gridMode = gMode;
			refreshList(null);
		}
	}

	private void setWhiteUI(boolean wMode){
		GridView grid = rootLayout.findViewById(R.id.Grid);
		getListView().setBackgroundResource(wMode ? R.drawable.stripes: R.drawable.carbonfibre);
		grid.setBackgroundResource(wMode ? R.drawable.stripes: R.drawable.carbonfibre);
		if(wMode != whiteUI){
			whiteUI = wMode;
			refreshList(null);
		}
	}
	
	private void refreshList(List<FCItem> items){
		if(items==null){
			FCList list=fileList;
			// A null argument rebuilds from the current adapter's items. If nothing has been
			// listed yet, it returns without creating an adapter.
			items = list!=null ? list.getItems() : null;
		}
		if(items==null){ return; }
		
		if(gridMode){
			GridView grid = rootLayout.findViewById(R.id.Grid);
			// Tiles take priority over the theme. With grid mode and the white theme, but no
			// tiles, this picks grid_entry_white.
			fileList = new FCList(this, tilesMode ? R.layout.grid_entry_tile: whiteUI ? R.layout.grid_entry_white: R.layout.grid_entry, items);
			grid.setAdapter(fileList);
		}else{
			getListView();
			fileList = new FCList(this, tilesMode ? R.layout.file_entry_tile: whiteUI ? R.layout.file_entry_white: R.layout.file_entry, items);
			setListAdapter(fileList);
		}
		fileList.notifyDataSetChanged();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// Keeps the first visible row across the configuration change and puts the same root
		// layout back.
		int pos=getListView().getFirstVisiblePosition();
		super.onConfigurationChanged(newConfig);
		setContentView(rootLayout);
		setSelection(pos);
	}
	

	private void runGame(FCItem game){
		try{
			// A cheat archive is imported instead of being launched.
			if(CheatHelper.importCheatsZip(this, game.getPath())){
				Toast.makeText(this, "Unzipped cheats!", Toast.LENGTH_SHORT).show();
				return;
			}
			// The run counter grows on every attempt, even if startEmulator then refuses.
			// pendingItem is kept only after a successful start.
			runCount++;
			game.resetFlags();
			if(startEmulator(game.getPath())){
				pendingItem = game;
			}
		}catch(Exception e){
			Toast.makeText(this, "Failed opening " + game.getName() + ": " + e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	// Returns a picked file to the caller, or launches the emulator on it
	private boolean startEmulator(String path){
		// In pick mode, a non-null path goes back to the caller as a content URI and the activity
		// finishes. It returns false even then, so no pendingItem or counters are set.
		if(getIntent().getAction().equals(Intent.ACTION_PICK)){
			if(path!=null){
				setResult(RESULT_OK, new Intent(Intent.ACTION_VIEW, fileFactory.getFile(path).toContentUri()));
				finish();
			}
			return false;
		}
		if(gameRunning){ return false; }
		// Returns false without setting the guard when the factory cannot run the file.
		if(!fileFactory.runFile(path)){ return false; }
		gameRunning = true;
		// Only a non-empty path is stored as LastFile, which the floating button relaunches.
		if(path!=null && !path.equals("")){
			SharedPreferences.Editor ed=emu.getSettings().edit();
			ed.putString("LastFile", path);
			ed.commit();
		}
		emuStartTime = SystemClock.elapsedRealtime();
		// Logs how long it has been since the last emulator session ended, or since startup for
		// the first one.
		emu.logEventValue("EmuStart", emuStartTime-emuStopTime);
		return true;
	}

	private void uploadToDropBox(FCItem emuItem, boolean withGame){
		// Sends the state, save and screenshot files, plus the game when withGame is set, so total
		// is 3 or 4.
		final int total = withGame ? 4 : 3;
		
		if(dropBox!=null && emuItem.getPath()!=null && emuItem.isFolder()==false){
			final ProgressDialog dialog;
	
			dialog = new ProgressDialog(this);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle(getString(R.string.DBUpload));
			dialog.setMessage(getString(R.string.DBUploading).replace("XXX", emuItem.getName()));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
				public void onCancel(DialogInterface dialog){
		            dialog.dismiss();
		            dropBox.cancelAll();
		        }
		    }); 
			dialog.setProgress(0);
			dialog.setMax(total);
			dialog.show();
			// Strips the last extension: "/sd/Game.rom" gives "/sd/Game", so the uploads are
			// Game.sta, Game.sav and Game.rom.png (the screenshot keeps the full name).
			final String baseName = emuItem.getPath().replaceFirst("\\.[^\\.]*$", "");
			final Handler uHandler = new Handler(){
				int count = 0;
				public void handleMessage(Message resp){
					dialog.setMessage((resp.arg1==1?"Uploaded '":"Failed to upload '")+resp.obj+"'");
					// Every answer, success or failure, counts once. With total 3, the first two
					// answers advance the bar and the third closes the dialog.
					if(++count < total){
						dialog.incrementProgressBy(1);
					}else{
						dialog.dismiss();
					}
				}
			};
			// The state, save and screenshot files go through emu.resolveFile, while the game is
			// uploaded from its listed path.
			dropBox.queueUpload(emu.resolveFile(baseName+".sta"), false, uHandler);
			dropBox.queueUpload(emu.resolveFile(baseName+".sav"), false, uHandler);
			dropBox.queueUpload(emu.resolveFile(emuItem.getPath()+".png"), false, uHandler);
			if(withGame) dropBox.queueUpload(emuItem.getPath(), true, uHandler);
		}
	}
	
	private void downloadFromDropBox(FCItem emuItem, boolean run){
		final int total = run ? 4 : 3;
		
		if(dropBox!=null && emuItem.getPath()!=null && emuItem.isFolder()==false){
			final ProgressDialog dialog;
	
			dialog = new ProgressDialog(this);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle(getString(R.string.DBDownload));
			dialog.setMessage(getString(R.string.DBDownloading).replace("XXX", emuItem.getName()));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
				public void onCancel(DialogInterface dialog){
		            dialog.dismiss();
		            dropBox.cancelAll();
		        }
		    }); 
			dialog.setProgress(0);
			dialog.setMax(total);
			dialog.show();
			final String baseName = emuItem.getPath().replaceFirst("\\.[^\\.]*$", "");
			final Handler dHandler = new Handler(){
				int count = 0;
				public void handleMessage(Message resp){
					// Answers that arrive after the activity has started finishing are dropped, so
					// no dialog or game is touched.
					if(isFinishing()) return;
					dialog.setMessage((resp.arg1==1?"Downloaded '":"Failed to download '")+resp.obj+"'");
					if(++count < total){
						dialog.incrementProgressBy(1);
					}else{
						if(isFinishing()==false) dialog.dismiss();
						// Once the last answer is in, the game is launched when run is set;
						// otherwise the rows are redrawn to show the downloaded files.
						if(run){
							runGame(emuItem);
						}else if(fileList!=null){
							fileList.notifyDataSetChanged();
						}
					}
				}
			};
			if(run){
				dropBox.queueDownload(baseName+".sta", true, dHandler);
				dropBox.queueDownload(baseName+".sav", true, dHandler);
				dropBox.queueDownload(emuItem.getPath()+".png", true, dHandler);
				dropBox.queueDownload(emuItem.getPath(), true, dHandler);
			}else{
				dropBox.queueDownload(baseName+".sta", false, dHandler);
				dropBox.queueDownload(baseName+".sav", false, dHandler);
				dropBox.queueDownload(emuItem.getPath()+".png", false, dHandler);
			}
		}
	}

	/**
	 * Lists a Dropbox folder into the adapter without changing currentPath, so the parent entry
	 * leads back to the local folder.
	 */
	private void browseDropBox(String path){
		if(dropBox==null){ return; }
		
		final ProgressDialog dialog;
	
		dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle(getString(R.string.DropBox));
		dialog.setMessage(getString(R.string.DBFolder));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
			public void onCancel(DialogInterface dialog){
	            dialog.dismiss();
	            dropBox.cancelAll();
	        }
	    }); 
		dialog.show();
		
		dropBox.queueListing(path, new Handler(){
			public void handleMessage(Message resp){
				// Failed listings show a toast and leave the current list unchanged. The dialog is
				// closed either way.
				if(resp.arg1!=1){
					Toast.makeText(getBaseContext(), getString(R.string.DBFolderFailed), Toast.LENGTH_SHORT).show();
				}else{
					List<Metadata> list = (List<Metadata>)resp.obj;
					Pattern pat = Pattern.compile(filePattern);
					List<FCItem> items = new ArrayList<FCItem>();
					for(Metadata entry : list){
						// Only FileMetadata entries from the listing are kept, and only when their
						// name matches the app's file pattern.
						if(entry instanceof FileMetadata){
							FileMetadata file=(FileMetadata)entry;
							if(file!=null && pat.matcher(file.getName()).matches()){
								items.add(fileFactory.createItemFromEntry(file));
							}
						}
					}

					setTitle("DropBox Contents");
					// A parent entry for the current local folder is put at the top when the
					// factory provides one.
					FCItem parent = fileFactory.createParentItem(currentPath);			
					if(parent!=null) items.add(0, parent);

					refreshList(items);
				}
				if(isFinishing()==false){
					dialog.dismiss();
				}
			}
		});
	}

	private void search(String base, String pattern){
		// Searches from the app's file pattern with the pattern built from the query. A null
		// result leaves the list unchanged; otherwise the results replace it, headed by the parent
		// entry.
		fileFactory.searchFilesAsync(base, pattern, new Handler(){
			public void handleMessage(Message resp){
				List<FCItem> list = (List<FCItem>)resp.obj;
				if(list==null){ return; }
				setTitle("Search Results");
				FCItem parent = fileFactory.createParentItem(currentPath);			
				if(parent!=null) list.add(0, parent);
				refreshList(list);
			}
		});
	}

}
