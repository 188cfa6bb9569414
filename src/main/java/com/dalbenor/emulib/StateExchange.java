package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StateExchange extends ListActivity
{
  private EMULib emuLib;
  private String filePath;
  private boolean whiteUi;
  private ArrayList<StateEntry> entries;
  private EntryAdapter adapter;
  private SAFFile stateFile, screenFile;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Create EMULib instance
    emuLib = new EMULib(this);
    filePath = null;
    entries = null;
    adapter = null;
    screenFile = stateFile = null;

    // Get emulator settings
    SharedPreferences prefs = emuLib.getSettings();
    // Chooses between the white and the carbon-fibre list backgrounds and row layouts.
    whiteUi  = prefs.getBoolean("WhiteUI", true);

    // Set error result
    setResult(RESULT_CANCELED);

    // Obtain file path from the Intent
    Intent intent = getIntent();
    // A path is taken only from an ACTION_VIEW intent with data. Otherwise the activity finishes
    // with RESULT_CANCELED.
    if(intent.getAction().equals(Intent.ACTION_VIEW))
      if(intent.getData() != null)
        filePath = intent.getData().getPath();

    // Cannot proceed without file path
    if(filePath == null)
    {
      finish();
      return;
    }

    // Enable [<] button
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      getActionBar().setDisplayHomeAsUpEnabled(true);

    // Turn on fullscreen
    if(emuLib.getTelevision())
      EMULib.setFullscreen(this,prefs.getBoolean("AddOverscan",true));

    // Initialize ListView
    ListView lv          = getListView();
    // The divider fades from transparent to opaque grey, left to right, and is 2 px high.
    int[]    colors      = new int[] { 0x00808080,0xFF808080 };
    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,colors);

    // Initialize ListView
    lv.setBackgroundResource(whiteUi? R.drawable.stripes : R.drawable.carbonfibre);
    lv.setDivider(gd);
    lv.setDividerHeight(2);

    // Populate list of states
    loadStates(null);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Reattaches the existing ListView, so the loaded list and adapter survive the change without
    // being fetched again.
    setContentView(getListView());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Implement up navigation from the action bar
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      if(item.getItemId() == android.R.id.home)
        { finish(); return true; }

    return(super.onOptionsItemSelected(item));
  }

  @Override
  protected void onListItemClick(ListView l,View v,int p,long id)
  {
    // A tap on row 0, or any tap before a list has loaded, opens the upload dialog. Any other row
    // opens the download dialog.
    super.onListItemClick(l,v,p,id);

    // Obtain selected entry or null for a new one
    final StateEntry entry = (entries != null) && (p > 0)? entries.get(p) : null;

    // Prepare dialog
    final AlertDialog.Builder b = new AlertDialog.Builder(this);

    // Create [Cancel] button
    b.setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog,int id)
        { dialog.dismiss(); }
    });

    // Create dialog
    if(entry == null)
    {
      // Inside the listener, this is the listener, so the activity is kept here for showMessage.
      final StateExchange host = this;
      final EditText        data = new EditText(this);

      // Configure OK button
      b.setTitle(getString(R.string.UploadState));
      b.setMessage(getString(R.string.UploadState_Msg));
      b.setView(data);
      b.setPositiveButton("Ok",new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog,int id)
        {
          // Leading and trailing whitespace is trimmed. A blank description refuses the upload.
          String s = data.getText().toString().replaceAll("^\\s+","").replaceAll("\\s+$","");
          if(s.equals("")) EMULib.showMessage(host,getString(R.string.UploadState),getString(R.string.DescribeState_Msg),"Ok");
          else loadStates(s);
        }
      });
    }
    else
    {
      // Block if using alternative emulator
      if(emuLib.getCustomPackage())
      {
        // Only downloads are blocked for the alternative package. Uploads still go through.
        emuLib.openStore(emuLib.getAltPackage(),getString(R.string.NoFeature_Msg).replace("XXX",emuLib.getAppName()));
        emuLib.logEvent("ExchStatesBlock");
        return;
      }

      // Configure OK button
      b.setTitle(getString(R.string.DownloadState));
      b.setMessage(getString(R.string.DownloadState_Msg));
      b.setPositiveButton("Ok",new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog,int id)
          { downloadState(entry); }
      });
    }

    // Create and show dialog
    b.create().show();
  }

  /**
   * A download is reachable only after fetchStateList got past resolveFile, so stateFile and
   * screenFile are set by then.
   */
  private void downloadState(final StateEntry entry)
  {
    // Show progress dialog
    final ProgressDialog pd = new ProgressDialog(this);
    pd.setCancelable(false);
    pd.setMessage(getString(R.string.DownloadingState));
    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    pd.show();

    // Initialize handler to run in UI thread
    final Handler     handler = new Handler();
    final StateExchange self  = this;
    final Runnable   runnable = new Runnable()
    {
      public void run()
      {
        // If downloaded successfully
        if(entry.stateData != null)
        {
          try
          {
            // Save state to disk
            OutputStream out = stateFile.openOutputStream();
            // If the resolved file cannot be opened directly, it falls back to its content path.
            if(out == null) out = new SAFFile(self,emuLib.getContentPath(stateFile.getPath())).openOutputStream();
            if(out != null) { out.write(entry.stateData); out.close(); }

            // Save screenshot to disk
            if(entry.screenshot != null)
            {
              out = screenFile.openOutputStream();
              if(out == null) out = new SAFFile(self,emuLib.getContentPath(screenFile.getPath())).openOutputStream();
              // PNG is lossless, so the quality argument 0 has no effect.
              if(out != null) { entry.screenshot.compress(Bitmap.CompressFormat.PNG,0,out); out.close(); }
            }

            // Signal result and exit
            setResult(RESULT_OK);
            // Any write failure is swallowed. The activity then stays open with RESULT_CANCELED
            // and only the dialog closes.
            finish();
          }
          catch(Exception e) { }
        }

        // Hide progress dialog
        pd.dismiss();
      }
    };

    // (Perform downloads in a separate thread)
    Thread thread = new Thread()
    {
      public void run()
      {
        // Download stored state
        try { entry.loadState(); } catch(Exception e) { }
        // Run UI code after the download is complete
        handler.post(runnable);
      }
    };

    // Start download
    thread.start();
  }

  private void loadStates(final String comment)
  {
    // Show progress dialog
    final ProgressDialog pd = new ProgressDialog(this);
    pd.setCancelable(false);
    pd.setMessage(getString(comment != null? R.string.UploadingState : R.string.ListingStates));
    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    pd.show();

    // Initialize handler to run in UI thread
    final Handler  handler  = new Handler();
    final Runnable runnable = new Runnable()
    {
      public void run()
      {
        // If list of games is present
        if(entries != null)
        {
          // A new adapter is built over the new list on each load, rather than updating the old
          // one.
          adapter = new EntryAdapter(getBaseContext(),whiteUi? R.layout.list_entry_white : R.layout.list_entry,entries);
          setListAdapter(adapter);
        }

        // Hide progress dialog
        pd.dismiss();
      }
    };

    // (Perform downloads in a separate thread)
    Thread thread = new Thread()
    {
      // entries is assigned on this worker thread and read on the UI thread only after the post
      // below.
      public void run()
      {
        // Try loading games list
        try { entries = fetchStateList(comment,filePath); } catch(Exception e) { }
        // Run UI code after the download is complete
        handler.post(runnable);
      }
    };

    // Start download
    thread.start();
  }

  private ArrayList<StateEntry> fetchStateList(String comment,String file)
  {
    InputStream     in = null;
    OutputStream   out = null;

    try
    {
      // Fill in default (empty) entry
      ArrayList<StateEntry> entries = new ArrayList<StateEntry>();
      // Row 0 is always this placeholder for the upload row. onListItemClick, getItem and getView
      // treat position 0 as null and real entries as starting at index 1.
      entries.add(new StateEntry(0,null,0));

      // Compute ROM ID
      String romid = FileInfo.computeRomIdFromPath(file);
      // Without a ROM ID no request is made. stateFile and screenFile stay as they were.
      if(romid == null) return null; // null indicates error

      // Compute state and screenshot paths
      stateFile  = emuLib.resolveFile(file.matches("^.*\\.[^/\\.]*$")? file.replaceAll("\\.[^/\\.]*$",".sta") : file+".sta");
      // The state path swaps the last extension for ".sta", but the screenshot path appends ".png"
      // to the full name: "/roms/game.rom" gives "/roms/game.sta" and "/roms/game.rom.png", and
      // "/roms/game" gives "/roms/game.sta". The extension regex stops at '/', so dots in
      // directory names are left alone.
      screenFile = emuLib.resolveFile(file + ".png");

      // Read state and screenshot files, if uploading
      byte[] stateData  = null;
      // The state is uploaded only together with its screenshot. A missing, empty or unreadable
      // file on either side reduces the request to a plain listing.
      byte[] screenData = null;

      // If uploading
      if(comment != null)
      {
        // Read state
        stateData = readBytes(stateFile);

        // If state exists, read screenshot as well
        if(stateData != null)
          screenData = readBytes(screenFile);

        // If no screenshot stored, do not upload the state
        if(screenData == null)
          stateData = null;
      }

      // Form connection URL string
      URL url = new URL(EMULib.serverUrl(StateExchange.this,"https://states.example/exchange/"));

      // Open and configure connection
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();

      // Setup connection
      conn.setReadTimeout(10000);
      // Connection setup gets 15 s. Each read waits up to 10 s.
      conn.setConnectTimeout(15000);
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);

      // Create query string to upload
      Uri.Builder builder = new Uri.Builder();
      builder.appendQueryParameter("action","list");
      builder.appendQueryParameter("id",romid);
      // Upload and listing share one "list" request, so the response is parsed as a list in both
      // cases. An empty name with no state means listing only.
      builder.appendQueryParameter("name",comment!=null? comment : "");
      // Base64.DEFAULT wraps lines. The newlines are percent-encoded by the Uri builder like any
      // other character.
      if(stateData  != null) builder.appendQueryParameter("state",Base64.encodeToString(stateData,Base64.DEFAULT));
      if(screenData != null) builder.appendQueryParameter("screen",Base64.encodeToString(screenData,Base64.DEFAULT));

      // Send data
      out = conn.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out,"UTF-8"));
      // The encoded query, without a leading '?', is sent as the form-encoded POST body.
      writer.write(builder.build().getEncodedQuery());
      writer.flush();
      writer.close();
      out.close();

      // Connect
      conn.connect();

      // Open input stream
      in = conn.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));

      String  line;
      // Several entries may appear on one line, hence find() in a loop. The date is in seconds and
      // is scaled to milliseconds when displayed.
      Pattern pattern = Pattern.compile("<key>(\\d+)</key><name>(.+)</name><date>(\\d+)</date>");

      // For each line in the response
      while((line = reader.readLine()) != null)
      {
        Matcher matcher = pattern.matcher(line);
        // A key too large for int throws here. That drops the whole list to null through the catch
        // below.
        while(matcher.find())
          entries.add(new StateEntry(Integer.parseInt(matcher.group(1)),matcher.group(2),Long.parseLong(matcher.group(3))));
      }

      // Close connection
      if(in != null)
        try { in.close(); } catch(Exception e) { }

      // Return result
      return(entries);
    }
    catch(Exception e)
    {
      // Every failure returns null. loadStates then leaves the previous adapter on screen but sets
      // entries to null, so later taps all open the upload dialog.
      Log.i("emulib","StateExchange:LoadList(): " + e.toString());

      // Close connection
      if(in != null)
        try { in.close(); } catch(Exception ee) { }
      if(out != null)
        try { out.close(); } catch(Exception ee) { }
    }

    // Done
    return(null);
  }

  /**
   * Returns null for a missing file, a zero length, a short read or any exception. The length is
   * cast to int.
   */
  private byte[] readBytes(SAFFile file)
  {
    try
    {
      // Get file length
      int    len = (int)file.length();
      byte[] buf = null;

      // If length is positive
      if(len > 0)
      {
        // Open file
        InputStream in = file.openInputStream();
        // read() may return fewer bytes than asked, so the loop repeats until len bytes arrive. A
        // zero or negative count discards the buffer.
        if(in != null)
        {
          // Allocate data, and read into it
          buf = new byte[len];
          // Check if read failed (a read may return fewer bytes)
          for(int n,rd = 0 ; rd < len ; rd += n)
            if((n = in.read(buf,rd,len-rd)) <= 0) { buf = null; break; }
          // Done with the file
          in.close();
        }
      }

      // Done
      return(buf);
    }
    catch(Exception e)
    {
      // Error
      return(null);
    }
  }

  private class EntryAdapter extends ArrayAdapter<StateEntry>
  {
    private ArrayList<StateEntry> items;
    private Context            context;
    private int               layoutId;

    public EntryAdapter(Context context,int layoutId,ArrayList<StateEntry> items)
    {
      super(context,layoutId,items);

      // Initialize
      this.items    = items;
      this.context  = context;
      this.layoutId = layoutId;
    }

    /**
     * Keeps the adapter consistent with row 0 being the upload placeholder.
     */
    @Override
    public StateEntry getItem(int position)
      { return(position > 0? items.get(position) : null); }

    @Override
    public View getView(int position,View convertView,ViewGroup parent)
    {
      View view = convertView;

      // Obtain state entry
      final StateEntry entry = position > 0? items.get(position) : null;

      // Get view width
      int w = parent.getWidth();

      // If needs a new view
      if(convertView == null)
      {
        // Create new view
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(layoutId,null);
      }

      // Alternate entry colors
      view.setBackgroundColor((position&1) !=0 ? 0x40000000 : 0x00000000);

      // Update list entry subviews
      TextView   l = view.findViewById(R.id.TextView01);
      TextView   r = view.findViewById(R.id.TextView02);
      ImageView img = view.findViewById(R.id.ImageView01);

      // Clear image until a screenshot is loaded, and mark whose screenshot it waits for
      img.setImageBitmap(null);
      img.setBackgroundResource(0);
      // The tag identity check in the runnable keeps a recycled view from showing the screenshot
      // of the entry it held before.
      img.setTag(entry);

      // Set entry values
      if(entry == null)
      {
        l.setText(StateExchange.this.getString(R.string.UploadState_Title));
        r.setText(StateExchange.this.getString(R.string.UploadState_Text));
      }
      else
      {
        // Compute date/time string
        l.setText(entry.date > 0? DateFormat.getDateTimeInstance().format(new Date(entry.date*1000L)) : "");
        r.setText(entry.name != null? entry.name : "");

        // Handler does loading in UI thread
        final Handler     handler = new Handler();
        final int width = w;

        // Initialize handler to run in UI thread
        final Runnable runnable = new Runnable()
        {
          @Override
          public void run()
          {
            // Skip if the view has since been reused for another entry
            if(img.getTag() != entry) return;

            // Fetch screenshot image
            Bitmap b = entry.screenshot;
            // The thumbnail is a third of the list width, or 192 px before layout. For a width of
            // 960, w is 320.
            int    w = width>0? width/3 : 192;

            // Set image into view
            img.setImageBitmap(b);
            img.setBackgroundResource(R.drawable.shadow);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // This keeps the bitmap aspect: 256x192 at w=320 gives height 240. Without a bitmap a
            // 4:3 box is reserved, also 240.
            img.setMinimumHeight(b != null? (w*b.getHeight())/b.getWidth() : (3*w)/4);
            img.setMinimumWidth(w);
          }
        };

        // Load and display screenshot (do it separately to avoid
        // excessively long rendering)
        Thread thread = new Thread()
        {
          @Override
          public void run()
          {
            // Load screenshot and update UI
            try { entry.loadScreenshot(); handler.post(runnable); } catch(Exception e) { }
          }
        };

        // Start async image update
        thread.start();
      }

      // Return a filled view
      return(view);
    }
  }

  private class StateEntry
  {
    public int    key;
    public long   date;
    public String name;
    public byte[] stateData;
    public Bitmap screenshot;

    /** State entry for a saved game list *************************/
    /** Creates a new entry with given key and name.            **/
    /** Image data are not fetched at this moment.              **/
    /**************************************************************/
    public StateEntry(int key,String name,long date)
    {
      this.key        = key;
      this.date       = date;
      this.name       = name;
      this.screenshot = null;
      this.stateData  = null;
    }

    /** Downloads the saved game screenshot. Returns a Bitmap   **/
    /** holding the screenshot image or null if there was a     **/
    /** problem.                                                **/
    /**************************************************************/
    public Bitmap loadScreenshot()
    {
      InputStream in   = null;
      URL         url;

      // If already fetched, do nothing
      if(screenshot != null) return(screenshot);

      try
      {
        // Open image stream
        url   = new URL(EMULib.serverUrl(StateExchange.this,"https://states.example/exchange/?action=screen&key=" + key));
        in    = new BufferedInputStream(url.openConnection().getInputStream());

        // Decode screenshot image
        screenshot = BitmapFactory.decodeStream(in);
      }
      catch(Exception e)
      {
        // Log error
        Log.i("emulib","StateExchange:GameState:GetScreenshot(): " + e.toString());
        // Discard screenshot
        screenshot = null;
      }
      finally
      {
        // Close connection
        if(in != null)
          try { in.close(); } catch(Exception e) { }
      }

      // Done
      return(screenshot);
    }

    /** Downloads the saved game state. Returns a byte array    **/
    /** with saved state data or null if there was a problem.   **/
    /**************************************************************/
    public byte[] loadState()
    {
      // Requires a positive Content-Length. If the server sends no length (-1), nothing is read
      // and the download does nothing.
      InputStream in   = null;
      int         len  = 0;
      URL         url;

      // If already fetched, do nothing
      if(stateData != null) return(stateData);

      try
      {
        // Open connection and get state length
        url   = new URL(EMULib.serverUrl(StateExchange.this,"https://states.example/exchange/?action=state&key=" + key));
        URLConnection conn = url.openConnection();
        // The length is an int, so a length that cannot be given as an int also reads as -1.
        len   = conn.getContentLength();

        // Got the length
        if(len > 0)
        {
          // Open state stream
          in = new BufferedInputStream(conn.getInputStream());

          // Read state into memory
          stateData = new byte[len];
          for(int nread,rd = 0 ; rd < len ; rd += nread)
            if((nread = in.read(stateData,rd,len-rd)) <= 0)
              { stateData = null; break; }
        }
      }
      catch(Exception e)
      {
        // Log error
        Log.i("emulib","StateExchange:GameState:GetState(): " + e.toString());
        // Discard state data
        stateData = null;
      }
      finally
      {
        // Close connection
        if(in != null)
          try { in.close(); } catch(Exception e) { }
      }

      // Done
      return(stateData);
    }
  }
}
