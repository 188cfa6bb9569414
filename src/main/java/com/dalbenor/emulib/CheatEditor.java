package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheatEditor extends ListActivity
{
  protected ArrayList<Cheat> cheats;
	protected CheatList cheatList;

	private EMULib emuLib;

  private boolean whiteUi;

	private String cheatFile;

  //
  // Adding multiple cheats from a line of text
  //
  private int addCheatsFromText(int position,String text)
  {
    // Find cheat matches and add them to the list
    Pattern p = getCheatPattern();
    // A trailing space is added so a pattern that expects a separator also matches the last cheat.
    Matcher m = p!=null? p.matcher(text+" "):null;

    // If failed to get pattern, no cheats can be set
    if(m==null) return(0);

    // Count of good cheats added
    int count = 0;

    // Processing all cheat matches
    while(m.find())
    {
      // Get the current cheat code with whitespace trimmed down
      String code = m.group(0)
        .replaceAll("\\s+"," ")
        .replaceAll("^\\s+","")
        .replaceAll("\\s+$","");
      // Parse the line and see if it is a good cheat code line
      Cheat c = parseCheat(code);
      // If good cheat code, add it to the list
      if(c.isEnabled())
      {
        // Add cheat to the list
        cheats.add(position+count++,c);
      }
    }

    // If found any good cheats, update view
    if(count>0) cheatList.notifyDataSetChanged();

    // Return count of added cheats
    return(count);
  }

  //
  // Pop up cheat add dialog
  //
  private void showAddDialog(final int position)
  {
    AlertDialog.Builder alert       = new AlertDialog.Builder(this);
    final EditText      editText    = new EditText(this);
    // Setting new dialog text
    editText.setText("");
    // Forcing single line
    editText.setSingleLine(true);

    // Set dialog message
    alert.setTitle(getString(R.string.EditCheat));
    // Set dialog view
    alert.setView(editText);

    alert.setPositiveButton
      (
        "Ok",
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog,int button)
					{
            // Adding new cheats directly onto current position
            if(addCheatsFromText(position,editText.getText().toString())<=0)
              // No good cheat codes, report as bad cheat
              Toast.makeText
                (
                  getApplicationContext(), getString(R.string.BadCheat),
                  Toast.LENGTH_SHORT
                ).show();
          }
        }
      );
    alert.setNegativeButton
      (
        "Cancel",
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog,int whichButton)
					{
						// Canceled, do nothing
          }
        }
      );

    // Show alert dialog
    alert.show();
  }

  //
  // Pop up cheat editor dialog
  //
  private void showEditDialog(final int position,final boolean isNew)
  {
    // Getting CHeat object for this list item
    final Cheat cheat = cheatList.getItem(position);

    AlertDialog.Builder alert       = new AlertDialog.Builder(this);
    final EditText      editText    = new EditText(this);
    // Setting new dialog text
    editText.setText(cheat.toString());
    // Forcing single line
    editText.setSingleLine(true);

    // Set dialog message
    alert.setTitle(getString(R.string.EditCheat));
    // Set dialog view
    alert.setView(editText);

    alert.setPositiveButton
      (
        "Ok",
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog,int button)
					{
            // Removing extra spaces in the middle and at the edges
            String code = editText.getText().toString()
              .replaceAll("^ *","").replaceAll(" *$","").replaceAll("  *"," ");
            // Good cheat code -> update cheat object
            // If cheat code is bad, then we don't touch anything
            // Original cheat untouched for old cheats,
            // or removed for new cheats
            if(isValidCheatLine(code))
            { cheat.setText(code); }
            else
            {
              // Reporting bad cheat code
              Toast.makeText
                (
                  getApplicationContext(), getString(R.string.BadCheat),
                  Toast.LENGTH_SHORT
                ).show();

              // We only remove new cheats that are bad,
              // never modifying old cheats
              if(!isNew) return;
              // Only a new entry is removed; an existing cheat keeps its old text when the edit is
              // bad.
              cheats.remove(position);
            }

            // Update view in either case
            cheatList.notifyDataSetChanged();
					}
        }
      );
    alert.setNegativeButton
      (
        "Cancel",
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog,int whichButton)
					{
            // Canceled
            // If was adding a new cheat, undo addition
            if(isNew)
            {
              cheats.remove(position);
              cheatList.notifyDataSetChanged();
            }
          }
        }
      );

    // Show alert dialog
    alert.show();
  }

	// Saving all active cheats into a file
	private void saveCheats(String name,ArrayList<Cheat> cheats)
	{
    // Report OK by default
		setResult(RESULT_OK);

    // If there are no cheats besides the "NewCheat" dummy, delete the file
    if(cheats.size()<2) { emuLib.resolveFile(name).delete(); return; }

    // Okay, saving cheats
		Toast.makeText
		(
			getApplicationContext(),
			getString(R.string.SavingCheats)
        .replaceAll("XXX",new Integer(cheats.size()-1).toString())
        .replace("YYY",name),
			Toast.LENGTH_SHORT
		).show();

		// A write error turns the result to RESULT_CANCELED and is shown.
		BufferedWriter out = null;
		try
		{
      // Trying to create a file...
      try { out = new BufferedWriter(new FileWriter(name)); }
      catch(FileNotFoundException e)
      {
        // Trying to create it in content path instead
        out = new BufferedWriter(new FileWriter(emuLib.getContentPath(name)));
      }

      // Processing all cheats
			for(Cheat c : cheats)
				if(!c.isEnabled()) continue;
				else { out.write(c.toString()); out.newLine(); }

      // Done writing
      out.close();
		}
		catch(Exception e)
		{
			// Reporting the error
			setResult(RESULT_CANCELED);
			Toast.makeText(getApplicationContext(),"Failed saving "+name,Toast.LENGTH_SHORT).show();
			try { if(out!=null) out.close(); } catch(Exception e2) {}
		}
	}

  private ArrayList<Cheat> loadCheats(String name)
  {
    ArrayList<Cheat> cheats = new ArrayList<Cheat>();
    String line;
    BufferedReader br = null;

    // Read defaults
    try
    {
			// A missing or unreadable file just gives an empty list.
			br = new BufferedReader
        (new InputStreamReader(emuLib.resolveFile(name).openInputStream()));
      // Reading all lines from the file
      while((line=br.readLine())!=null)
        if(isValidCheatLine(line))
          cheats.add(parseCheat(line));
			br.close();
    } catch (Exception e) { try { if(br!=null) br.close(); } catch(Exception e2) {} }

    // Done
    return cheats;
  }

	/**
	 * Every reload adds the "NewCheat" entry last; list indexes elsewhere rely on it being there.
	 */
	private void reloadCheats()
	{
    // Loading cheats
		this.cheats = loadCheats(cheatFile);
    // Adding empty "NewCheat" dummy
		this.cheats.add(parseCheat(getString(R.string.NewCheat)));
    // Updating the list
		this.cheatList = new CheatList
			(this,whiteUi? R.layout.cheat_entry_white:R.layout.cheat_entry,cheats);
		setListAdapter(cheatList);
		cheatList.notifyDataSetChanged();
	}

  // Process cheat buttons
  public void OnBtnDelete(View v)
  {
    int position = getListView().getPositionForView((View)v.getParent());
    // Last element is Add New, so removable are the rest
		if(position<cheats.size()-1)
		{ cheats.remove(position); cheatList.notifyDataSetChanged(); }
  }

  public void OnBtnDown(View v)
  {
    int position = getListView().getPositionForView((View)v.getParent());
    // One before the last element is down-able, so 0..cheats.size()-2
		if(position<cheats.size()-2)
		{
      Cheat cheat;
      // Getting the cheat to move
      cheat = cheats.get(position); cheats.remove(position);
      // Adding it back after next element
      cheats.add(position+1,cheat); cheatList.notifyDataSetChanged();
    }
  }

  public void OnBtnUp(View v)
  {
    int position = getListView().getPositionForView((View)v.getParent());
    // Second element is up-able, so 1..cheats.size()-1
		if((position>0)&&(position<cheats.size()-1))
		{
      Cheat cheat;
      // Getting the cheat to move
      cheat = cheats.get(position); cheats.remove(position);
      // Adding it back before previous element
      cheats.add(position-1,cheat); cheatList.notifyDataSetChanged();
    }
  }

	// Look for valid cheat code lines in a given string
	protected boolean isValidCheatLine(String line) { return false; }
	/**
	 * Subclasses must override these; with the defaults no cheat is ever valid and parseCheat
	 * returns null.
	 */
	protected Cheat parseCheat(String line) { return null; }
	protected String getCheatExtension() { return ".cht"; }
  protected Pattern getCheatPattern() { return null; }

	// Dynamically switch the layout between portrait/landscape
	@Override
	public void onConfigurationChanged(Configuration cfg)
	{
		super.onConfigurationChanged(cfg);
		setContentView(getListView());
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Report error by default
		setResult(RESULT_CANCELED);

		// Storage container for the app
    emuLib = new EMULib(this);

		// No cheat file by default
    cheatFile = null;

		// Getting arguments
		Intent intent = getIntent();

		// Are we being viewed?
		if
		(
			(Intent.ACTION_VIEW.equals(intent.getAction()))&&
			(intent.getData()!=null)
		)
		// Getting ROM file name to load cheats for
		cheatFile = intent.getData().getPath();

		// Must have cheat file defined
		if(cheatFile==null) { finish(); return; }

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      getActionBar().setDisplayHomeAsUpEnabled(true);

    // Loading settings and setting up UI
		SharedPreferences settings = emuLib.getSettings();
    whiteUi = settings.getBoolean("WhiteUI",true);

		// Adjust overscan
		if(emuLib.getTelevision())
			EMULib.setFullscreen(this,settings.getBoolean("AddOverscan",true));

		// Setting up background (switch between stripes and fiber)
		getListView().setBackgroundResource
      (whiteUi? R.drawable.stripes:R.drawable.carbonfibre);

		// Disclaimer
		final String key = "CheatsRunCount";
		int runCount = settings.getInt(key,0);
		// The disclaimer appears on the first four openings, counted in preferences.
		if(runCount < 4)
		{
			EMULib.showMessage
			(
				this,"Disclaimer",
				getString(R.string.CheatsDisclaimer_Msg)
          .replace("XXX","http://emulators.example/EmuAndroid"),
        getString(R.string.Understand_Msg)
			);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key,runCount+1);
			editor.commit();
		}

		// Getting cheat file name from ROM file name
		Matcher filem = Pattern.compile
      ("\\.\\w+?$",Pattern.CASE_INSENSITIVE).matcher(cheatFile);
    // The ROM extension is replaced by the cheat extension, or added if there is none. For
    // example, game.rom becomes game.cht.
    cheatFile = filem.find(0)?
      filem.replaceAll(getCheatExtension()):cheatFile+getCheatExtension();

		// Loading/re-loading cheats
		reloadCheats();

    // Pop up an initial toast
    if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
      Toast.makeText(this,getString(R.string.ApplyHint_Msg),Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		switch(keyCode)
		{
			// Back saves and then lets the default handling close the activity.
			case KeyEvent.KEYCODE_BACK:
				saveCheats(cheatFile,cheats);
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				saveCheats(cheatFile,cheats);
				finish();
				return(true);
			case KeyEvent.KEYCODE_BUTTON_Y:
				reloadCheats();
				return(true);
		}

		return(super.onKeyDown(keyCode,event));
	}

	@Override
	protected void onListItemClick(ListView l,View v,int position,long id)
	{
		super.onListItemClick(l,v,position,id);
		// Clicking the last item, the "NewCheat" entry, adds cheats in front of it instead of
		// editing it.
		if(position<cheats.size()-1)
    {
      // Popup edit dialog
      showEditDialog(position,false);
    }
    else
    {
      // Pop up add dialog
      showAddDialog(cheats.size()-1);
    }
	}

	@Override
  public boolean onCreateOptionsMenu(Menu menu)
	{
    MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.cheats_menu,menu);

		// Disable buttons we're not using
    menu.findItem(R.id.GameSharkV).setVisible(false);

    // Have a menu
    return(true);
  }

	// Handle option item selection
	@Override
  public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (id == android.R.id.home)) {
			finish();
			return true;
		}

		// If saving cheats
		if(id == R.id.Save)
		{ saveCheats(cheatFile,cheats); finish(); return(true); }

		// If adding a new cheat
		if(id == R.id.New)
		{ showAddDialog(cheats.size()-1); return(true); }

		// If resetting cheats
		if(id == R.id.Reset)
		{
			this.cheats = loadCheats(cheatFile);
			this.cheats.add(parseCheat(getString(R.string.NewCheat)));
			this.cheatList = new CheatList
				(this,whiteUi? R.layout.cheat_entry_white:R.layout.cheat_entry,cheats);
			setListAdapter(cheatList);
			cheatList.notifyDataSetChanged();
			return(true);
		}

		return super.onOptionsItemSelected(item);
	}

	//
  // CheatList: Custom ArrayAdapter for cheats list
  //
  public class CheatList extends ArrayAdapter<Cheat>
  {
    private Context        context;
    private int            layoutId;
    private List<Cheat> cheats;

    public CheatList(Context context,int layoutId,List<Cheat> cheats)
    {
      super(context,layoutId,cheats);

      this.context  = context;
      this.layoutId = layoutId;
      this.cheats   = cheats;
    }

    // Return data item for a given position
    @Override
    public Cheat getItem(int position) { return(cheats.get(position)); }

    //
    // Get view which visualizes the data item at a specified position
    // NOTE: Handle changed layout yourself
    //
    @Override
    public View getView(int position,View convertView,ViewGroup parent)
    {
      View view = convertView;
      if(view == null)
      {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(layoutId,null);
      }
				// Alternate item colors with black and gray
				view.setBackgroundColor((position&1)==0? 0:0x40000000);
        ((TextView)view.findViewById(R.id.TextCheat))
          .setText(cheats.get(position).toString());

      return(view);
    }
  }

}
