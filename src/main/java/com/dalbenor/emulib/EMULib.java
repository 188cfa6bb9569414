package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EMULib
{
  // Constants
  public static final String[] knownPackages    = new String[]
  {
    "com.dalbenor.fmsx.deluxe",
    "com.dalbenor.speccy.deluxe",
    "com.dalbenor.colem.deluxe",
    "com.dalbenor.mg",
    "com.dalbenor.ati",
    "com.dalbenor.emu"
  };

  public static final String[][] appAliases =
  {
    { "fmsx",   "com.dalbenor.fmsx" },
    { "speccy", "com.dalbenor.speccy" },
    { "colem",  "com.dalbenor.colem" },
    { "ines",   "com.dalbenor.ines.free" },
    { "vgb",    "com.dalbenor.emu" },
    { "vgba",   "com.dalbenor.emu" },
    { "mg",     "com.dalbenor.mg" },
    { "ati",    "com.dalbenor.ati" }
  };
    
  // Some things are initialized only once
  private static boolean       needsInit    = true;

  // Current package info
  private static boolean       customPackage;
  private static boolean       rooted;
  private static boolean       patcherInstalled;
  private static boolean       television;
  private static boolean       preferAppDir;
  private static String        publisherId;
  private static String        deviceId;
  private static String        appName;
  private static String        appVersion;
  private static String        storeUrl;
  private static String        dataDir;
  private static Drawable      appIcon;
  private static int           appIconRes;
  private static long          dexCrc;
  private static boolean       toolBarDisabled;
  private        Activity      activity;
  private        FirebaseAnalytics analytics = null;

  public EMULib(Activity activity)
  {
    this.activity = activity;

    // Static state is filled only by the first instance in the process. Later instances keep only
    // their own activity and reuse the values that the first one set.
    if(!needsInit)
      return;

    // Do not initialize again
    needsInit = false;

    PackageManager pm          = activity.getPackageManager();
    String         packageName = activity.getPackageName();

    // Check if known package
    customPackage = isCustomPackage(packageName);

    // Check if rooted
    rooted = checkRooted();

    // Check if Lucky Patcher is installed
    patcherInstalled = hasLuckyPatcher(activity);

    // Check if running in TV mode
    television = checkTvMode(activity);
    
    // Get device ID
    deviceId = getAndroidId(activity);

    // Compute DEX CRC
    dexCrc = computeDexCrc(activity);
    
    // Any failure here leaves the affected fields null. The defaults below cover appName, but
    // appVersion, appIcon and appIconRes can stay unset.
    try
    {
      ApplicationInfo ai = pm.getApplicationInfo
      (
        packageName,
        PackageManager.GET_META_DATA
      );

      // Meta-data values are read but not used
      ai.metaData.getString("ANALYTICS_ID");
      ai.metaData.getString("ADMOB_PUBLISHER_ID");
      appName     = pm.getApplicationLabel(ai).toString();
      appVersion  = pm.getPackageInfo(packageName,0).versionName;
      appIcon     = pm.getApplicationIcon(packageName);
      appIconRes  = ai.icon;
    }
    catch(Exception e) {}

    // Set defaults if not initialized
    if(publisherId == null) publisherId = "";
    // The package name stands in for the label, so later string replacements never insert null.
    if(appName    == null) appName    = packageName;

    // Compute application's store URL
    storeUrl =
    (
      isAmazonDevice()
      ? "https://www.amazon.com/gp/mas/dl/android?p="
      : "https://play.google.com/store/apps/details?id="
    )+packageName;

    // Resolve and create the data directory
    dataDir = resolveStorageDir(activity,true);

    // Read preferences
    setPreferAppDir(getSettings().getBoolean("PreferAppDir",false));
  }

  // EMULIB: A private low-level function for downloading data from the server.
  private static ByteArrayOutputStream fetchUrl(String url,int recursion)
  {
    // Every path returns this stream, so callers never get null. A failed or empty fetch yields a
    // stream of size zero.
    ByteArrayOutputStream Data = new ByteArrayOutputStream();

    try
    {
      // Construct connection
      URL Site = new URL(url);
      URLConnection Conn = Site.openConnection();
      InputStream In = Conn.getInputStream();
      byte[] Buf = new byte[4096];
      int N;

      // The loop stops at a read of 0 as well as at end of stream (-1), so a zero-length read ends
      // the download early.
      while((N=In.read(Buf,0,Buf.length))>0)
        Data.write(Buf,0,N);

      In.close();

      // If file not found, try a redirect
      if((Data.size() <= 0) && (recursion < 3))
      {
        url = Conn.getHeaderField("Location");
        if(url != null) Data = fetchUrl(url,recursion+1);
      }
    }
    catch(Exception e)  {
      Log.e("emulib","LoadFileFromUrl('"+url+"'): "+e.toString());
      // A partial download is discarded, so callers see either the whole body or nothing.
      Data.reset();
    } 

    // Done
    return(Data);
  }

  // Returns the storage path (external) for the ROMS and content files
  public static String getStoragePath(Context context)
  {
    return(resolveStorageDir(context,false));
  }

  // For a given URI, return corresponding file path
  public static String getFileFromUri
  (
    Context context, Uri uri, boolean convert
  )
  {
    // This stays null when the final copy fails, which tells the caller the URI could not be
    // resolved.
    String path = null;

    // Handle empty URIs
    if((uri == null) || Uri.EMPTY.equals(uri))
      return(null);

    // Turn URI into a file
    SAFFile src = new SAFFile(context,uri);

    // Some logging
    Log.i("emulib","GetFileFromURI('"+uri+"')...");
    Log.i("emulib","    URI  = '" + src.getFileUri()   + "'");
    Log.i("emulib","    Path = '" + src.getPath()      + "'");
    Log.i("emulib","    Name = '" + src.getName()      + "'");
    Log.i("emulib","    Dir  = '" + src.getParentPath() + "'");

    // If we have real file path, use it
    if(!src.hasUri()) return(src.getPath());

    // Get our content path
    String dstPath = getStoragePath(context);

    // Convert file to internal storage?
    if(convert)
    {
      // Source directory
      SAFFile srcDir = new SAFFile(context,src.getParentPath());
      // Destination directory
      SAFFile dstDir = new SAFFile(context,dstPath+"/Content");
      // Pattern for matching file names to copy
      Pattern p = Pattern.compile
      (
        /* Escape any regexp symbols in file name */
        escapeRegex
        (
          /* Replace LAST extension */
          src.getName().replaceAll("\\.[^.]*$",".")
        )+".+"
      );

      // Copy all matching files
      if
      (
        (srcDir.copyFiles(dstDir,p,0)>0)
      )
      {
        // From now on we will be reading from a copy
        return(dstDir.getPath() + "/" + src.getName());
      }
    }

    // Copy file
    dstPath += "/Content/" + src.getName();
    SAFFile dstFile = new SAFFile(context,dstPath);

    if(src.copyTo(dstFile))
      path = dstFile.getPath();

    // Done
    return(path);
  }

  // Returns the storage path for the current app
  public static String resolveStorageDir(Context context,boolean create)
  {
    // External storage dir
    File ddir = null;
    // Current app's home directory on external storage
    File adir = new File
    ( 
      Environment.getExternalStorageDirectory().getAbsolutePath()+
      "/"+getAppLabel(context)
    );

    // If we do not have the app's directory on external storage
    if(!adir.isDirectory() || !adir.canWrite())
    {
      try
      {
        // Get Android/data directory
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
          ddir = context.getExternalFilesDir(null);
        else
        {
          // Get list of external directories
          File[] ddirs = context.getExternalFilesDirs(null);

          // The list is scanned from the end, so a later entry such as removable storage is
          // preferred over the primary one. Null entries for unmounted volumes are skipped.
          if(ddirs != null)
            for(int i = ddirs.length - 1; (i >= 0) && (ddir == null); --i)
              if(ddirs[i] != null) ddir = ddirs[i];
        }
      }
      catch(Exception e) {}
    }

    // If external app's directory does not exist yet
    if(!adir.exists() && create)
    {
      // Create app's regular directory unless the data directory is in use
      if
      (
        (ddir == null) ||
        (ddir.listFiles() == null) || (ddir.listFiles().length == 0)
      )
        adir.mkdirs();

      // If app's directory has been created
      if(adir.exists()) 
      {
        // Create .nomedia file to make sure (EXTERNAL) tab does not show up
        File ddot = new File(adir.getAbsolutePath() + "/.nomedia");
        try { ddot.createNewFile(); } catch(Exception e) {}
        // Must use app's directory on external storage
        ddir = null;
      }
    }

    // Done
    return((ddir!=null)?ddir.getAbsolutePath():adir.getAbsolutePath());
  }

  // Show a dialog with a given title and user message (hyperlinks allowed):
  public static void showMessage
  (
    Activity activity,
    String   title,
    String   message,
    String   button
  )
  {
    // Passing a null cancel action means closing the dialog does nothing further.
    showMessageWithCancel(activity,title,message,button,null);
  }

  // Same with additional OnCancel action:
  public static void showMessageWithCancel
  (
    final Activity activity,
    String   title,
    String   message,
    String   button,
    final Runnable onCancel
  )
  {
    AlertDialog.Builder d = new AlertDialog.Builder(activity);
    SpannableString t = new SpannableString
    (
      (title!=null)?title:"Message"
    );
    SpannableString m = new SpannableString
    (
      (message!=null)?message:""
    );
    Drawable icon = null;

    // Title is bold:
    t.setSpan(new android.text.style.StyleSpan(Typeface.BOLD),0,t.length(),0);
    // Message is small:
    m.setSpan(new RelativeSizeSpan(0.7f),0,m.length(),0);
    // Add links to the message:
    Linkify.addLinks(m,Linkify.ALL);
 
    // Set title icon:
    try { icon = activity.getPackageManager().
          getApplicationIcon(activity.getPackageName()); }
    catch(Exception e) { icon = activity.getResources().
                         getDrawable(android.R.drawable.star_big_on); }
    // Set dialog fields:
    d.setIcon(icon);
    d.setTitle(t);
    d.setMessage(m);
    // Set button title:
    d.setPositiveButton
    (
      (button!=null)?button:"Ok",
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog,int which)
        { dialog.cancel(); }
      }
    );
    // Set cancel handler:
    d.setOnCancelListener
    (
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        { if(onCancel!=null) onCancel.run(); }
      }
    );

    // Create the dialog:
    AlertDialog dlg = d.create();

    // Show the dialog:
    dlg.show();
    // Make URLs clickable:
    ((TextView)dlg.findViewById(android.R.id.message)).
    setMovementMethod(LinkMovementMethod.getInstance());
    // Focus on default button:
    dlg.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
  }

  // Switch full screen mode:
  public static void setFullscreen(Activity activity,boolean on)
  {
    View v;

    // Get main view:
    Window win = activity.getWindow();
    // Get main window decorator:
    v = win!=null?win.getDecorView():null;
    // Get decorator's root view:
    v = v!=null?v.getRootView():null;

    // If got the root view:
    if(v!=null)
      if(!on) v.setPadding(0,0,0,0);
      else
      { v.setPadding(48,27,48,27);
        v.setBackgroundColor(Color.BLACK); }
  }

  // This function iterates over permissions *requested* by the
  // application and makes sure that all of them have been granted. Otherwise
  // it requests the missing ones. Returns true if all permissions are there,
  // and false otherwise.
  public static boolean requestPendingPermissions(Activity activity,int id)
  {
    // If API level is under 23, no need to request permissions
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return(true);

    PackageInfo pi;
    
    // Get package information and its permissions:
    try
    {
      pi = activity.getPackageManager().
      getPackageInfo
      (
        activity.getPackageName(),
        PackageManager.GET_PERMISSIONS
      );
    }
    catch(Exception e) { pi = null; }
    
    // If the list of permissions is not available, it does not matter:
    if((pi==null)||(pi.requestedPermissions==null))
      return(true);

    // Enumerate all application permissions and pick those we do not have
    ArrayList<String> pp = new ArrayList<String>();
    for(int j=0;j<pi.requestedPermissions.length;j++)
    {
      // If the permission has been granted:
      if((pi.requestedPermissionsFlags[j]&PackageInfo.REQUESTED_PERMISSION_GRANTED)!=0)
        Log.i("emulib","Permission: "+pi.requestedPermissions[j]+" (GRANTED)");
      // If the permission is file access, skip it
      else if(pi.requestedPermissions[j].equals("android.permission.MANAGE_EXTERNAL_STORAGE"))
        Log.i("emulib","Permission: "+pi.requestedPermissions[j]+" (SKIP)");
      // One more pending permission:
      else
      {
        Log.i("emulib","Permission: "+pi.requestedPermissions[j]+" (PENDING)");
        pp.add(pi.requestedPermissions[j]);
      }
    }

    // If there are no pending permissions, all is well:
    if(pp.size()<=0)
      return(true);

    // Request the permissions, the result will be sent back to the activity:
    for(String p:pp) Log.i("emulib","Requesting: "+p);
    // This call is asynchronous. The result arrives in the activity's onRequestPermissionsResult
    // under the given request id, and false here only means a request was sent.
    activity.requestPermissions(pp.toArray(new String[pp.size()]),id);
    
    // Permissions are pending 
    return(false);
  }

  // Extract zip file into a given location
  public static boolean extractZip
  (
    Context context, String destDir, String zipUri
  )
  {
    SAFFile file = new SAFFile(context,zipUri);
    // A content URI is first copied to a real file, because ZipFile needs a filesystem path.
    String  path = getFileFromUri(context,file.getFileUri(),false);

    if(path == null)
      return(false);

    // Open zip file, closed on every way out
    try(ZipFile zip = new ZipFile(path))
    {
      // Make sure destination directory exists
      File base = new File(destDir);
      // Check if destination directory does not exist
      if(!base.isDirectory() && !base.mkdirs())
      {
        Log.i("emulib","Failed creating '"+destDir+"'");
        return(false);
      }
      // Canonical base path, for checking that entries stay inside it
      String basePath = base.getCanonicalPath() + File.separator;
      // Temporary buffer for extracting data
      byte[] buf = new byte[16384];
      // Enumerate all entries
      Enumeration list = zip.entries();
      // Process all files in zip file
      while(list.hasMoreElements())
      {
        ZipEntry entry = (ZipEntry)list.nextElement();
        File dst = (entry != null)? new File(destDir,entry.getName()):null;
        // If file exists AND contained in base directory
        if((dst != null) && dst.getCanonicalPath().startsWith(basePath))
          try
          {
            // If this is a file entry
            if(!entry.isDirectory())
            {
              // The zip may hold no entries for the folders on the way
              dst.getParentFile().mkdirs();
              FileOutputStream     fos = new FileOutputStream(dst);
              InputStream          is  = zip.getInputStream(entry);
              int                  n;
  
              while((n=is.read(buf))>=0) fos.write(buf,0,n);
              fos.close();
              is.close();
            }
            // This is a directory entry
            else
            {
              dst.mkdirs();
            }
          }
          catch(Exception e)
          {
            Log.e("emulib","Failed creating '" + dst.getAbsolutePath() + "': "+e.toString());
          }
      }
    }
    catch(Exception e)
    {
      Log.e("emulib","Failed opening '" + path + "': " + e.toString());
      return(false);
    }

    // Done
    return(true);
  }

  // Exract app label from package name
  public static String getAppLabel(Context context)
  {
    String label;

    // Get package name
    String package_name = context.getPackageName();
    // Obtain label of the app
    try {
      PackageManager pm = context.getPackageManager();
      label = pm.getApplicationLabel
      (
        pm.getApplicationInfo(package_name, PackageManager.GET_META_DATA)
      ).toString();
      // Keep only the first word of the label
      label = label.replaceAll("\\s.*$", "");
    }
    catch(Exception e) { label = null; }
    // If label was empty, return package name
    return(((label != null) && !label.isEmpty())? label : package_name);
  }

  // Checks if device has a permanent menu key
  public static boolean hasPermanentMenuKey(Context context)
  {
    try
    {
      // Call ViewConfiguration.hasPermanentMenuKey() via reflection
      Method m = ViewConfiguration.class.getMethod("hasPermanentMenuKey");
      return((m != null) && Boolean.TRUE.equals(m.invoke(ViewConfiguration.get(context))));
    }
    catch(Exception ex) {}

    // Cannot figure out, assume not
    return(false);
  }

  // Check if running in TV mode
  public static boolean checkTvMode(Context context)
  {
    // For API level 13 and above:
    if
    (
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) &&
      (((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION)
    )
      return(true);
    return(false);
  }

  // Checks if Lucky Patcher is installed
  public static boolean hasLuckyPatcher(Context context)
  {
    PackageManager pm = context.getPackageManager();

    try
    {
      if
      (
        pm.getPackageInfo("com.chelpus.lackypatch",0) != null
      )
        return(true);
    }
    catch(Exception ex) {}

    try
    {
      if
      (
        pm.getPackageInfo("com.chelpus.luckypatch",0) != null
      )
        return(true);
    }
    catch(Exception ex) {}

    try
    {
      if
      (
        pm.getPackageInfo("com.dimonvideo.luckypatcher",0) != null
      )
        return(true);
    }
    catch(Exception ex) {}

    try
    {
      if
      (
        pm.getPackageInfo("com.forpda.lp",0) != null
      )
        return(true);
    }
    catch(Exception ex) {}

    // Does not have Lucky Patcher
    return(false);
  }

  // Check for network connectivity
  public static boolean isNetworkConnected(Context context)
  {
    // Determine network connectivity
    ConnectivityManager cm = (ConnectivityManager)
      context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Only the WiFi interface is checked, so mobile data counts as not connected.
    NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return((ni != null) && ni.isConnected());
  }

  // Returns CRC of the app's classes.dex, or 0xDEADBEEF if not available
  public static long computeDexCrc(Context context)
  {
    // A missing classes.dex entry makes getEntry return null, which throws here, so that case also
    // returns the fixed fallback value. The ZipFile is not closed on this path.
    try
    {
      return(new java.util.zip.ZipFile
      (
        context.getPackageCodePath()
      ).getEntry("classes.dex").getCrc());
    } 
    catch(Exception ex) { return(0xDEADBEEFL); }
  }

  // Replaces regex symbols with escaped versions
  public static String escapeRegex(String s)
  {
    // This escapes the characters . * ( ) { } [ ] + ^ $ by putting a backslash in front of each.
    // For example, "a+b.rom" becomes "a\+b\.rom". The characters | ? and \ are left as they are.
    return(s.replaceAll("([\\.\\*\\(\\)\\{\\}\\[\\]\\+\\^\\$])","\\\\$1"));
  }

  // Wrapper for getting preferences in a multiprocess way
  public static SharedPreferences getPrefs(Context context)
  {
    return
    (
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)?
      context.getSharedPreferences
      (
        // Use name "<app>_preferences" to keep compatibility with PreferenceManager
        context.getPackageName() + "_preferences",
        Context.MODE_MULTI_PROCESS
      )
      : context.getSharedPreferences
      (
        context.getPackageName() + "_preferences",
        Context.MODE_PRIVATE
      )
    );
  }

  // Points a URL of the maker's servers at the server that the ServerURL setting names (such as
  // "http://127.0.0.1:8080"): its scheme, host and port replace the URL's. Unset keeps the URL.
  public static String serverUrl(Context context,String url)
  {
    String base = getPrefs(context).getString("ServerURL","").replaceAll("/+$","");
    return(base.equals("")? url : url.replaceFirst("^\\w+://[^/]*",Matcher.quoteReplacement(base)));
  }

  // Check if a custom package
  public static boolean isCustomPackage(String pkg)
  {
    // If app's package is not a known package name:
    for(String knownPkg : knownPackages)
      if(pkg.equals(knownPkg))
        return(false);
    return(true);
  }

  // EMULIB: A high-level function for downloading data from the server.
  public static ByteArrayOutputStream downloadBytes(String url)
  {
    return(fetchUrl(url,0));
  }

  // Get Android ID (device ID)
  public static String getAndroidId(Context context)
  {
    String deviceId = Settings.Secure.getString
    (
      context.getContentResolver(),
      Settings.Secure.ANDROID_ID
    );
    // The result is never null, so getDisplayName can compare it with "" safely.
    return deviceId != null ? deviceId : "";
  }

  // Open the given app's file chooser and close the current activity
  private boolean switchToApp(String appPackage)
  {
    try
    {
      // Create intent for opening the other app
      Intent intent = new Intent()
        .setAction(Intent.ACTION_MAIN)
        .setClassName
        (
          appPackage,
          // ATI uses ROMFinder, others use FileChooser
          appPackage.equals("com.dalbenor.ati")? "com.dalbenor.emulib.ROMFinder"
          : "com.dalbenor.emulib.FileChooser"
        );
      // Launch the other app
      activity.startActivityForResult(intent,0);
    }
    catch(Exception e)
    {
      return(false);
    }

    // Log package switch
    logEvent("AppSwitch "+appPackage);
    // Close the current activity
    activity.finish();

    return(true);
  }

  // Getting base package
  public static String stripSuffix(String pkg)
  {
    // Only one trailing suffix of each kind is removed. For example, "com.dalbenor.fmsx.deluxe" becomes
    // "com.dalbenor.fmsx".
    return(pkg.replaceAll("\\.deluxe$","").replaceAll("\\.free$",""));
  }

  // Computes package name alternative for com.dalbenor.emu by stripping .free and
  // adding .deluxe as needed.
  public static String alternatePackage(String pkg)
  {
    if
    (
      pkg.equals("com.dalbenor.vgba") ||
      pkg.equals("com.dalbenor.ines") ||
      pkg.equals("com.dalbenor.vgb") ||
      pkg.equals("com.dalbenor.ines.free")
    )
      return("com.dalbenor.emu");

    // Suffixes flip: "x.free" gives "x", and any other name gets ".deluxe" added. For example,
    // "com.dalbenor.mg" becomes "com.dalbenor.mg.deluxe".
    return
    (
      pkg.endsWith(".free")?
      pkg.replaceAll("\\.free$","")
      : pkg+".deluxe"
    );
  }

  // Initialize analytics
  private boolean initAnalytics()
  {
    // Return immediatly if initialized
    if(analytics != null) return(true);
    // Analytics API is >= 14
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return(false);
    // Obtain analytics instance
    analytics = FirebaseAnalytics.getInstance(activity);
    // Set display name
    if(analytics != null)
    {
      String name = getDisplayName();
      if(name != null) analytics.setUserId(name);
    }
    // Done
    return(analytics != null);
  }

  // Checks for nonstandard ROM
  public static boolean checkRooted()
  {
    // Custom ROM?
    String tags = Build.TAGS;

    // Test-keys builds are counted as rooted, even without a su binary.
    if((tags != null) && tags.contains("test-keys"))
      return(true);

    // Root installed?
    try 
    {
      if(new File("/system/app/Superuser.apk").exists()) 
        return(true);
    }
    catch(Exception e) {}

    return(false);
  }

  // Get local network IP address
  public static String getLocalIp()
  {
    String ip192 = null;
    String ipAny = null;

    try
    {
      Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

      while(interfaces.hasMoreElements())
      {
        NetworkInterface intf = (NetworkInterface)interfaces.nextElement();
        Enumeration      addresses = intf.getInetAddresses();
      
        while(addresses.hasMoreElements())
        {
          InetAddress inetAddress = (InetAddress)addresses.nextElement();
          String      addr = inetAddress.getHostAddress().toString();
      
          if(!inetAddress.isLoopbackAddress())
          {
            // A "192.168.x.y" address whose third octet is a single digit is preferred. It ends
            // both loops immediately.
            if(addr.matches("192\\.168\\.\\d\\.\\d+"))
            { ip192 = addr; break; }
            // Otherwise the last IPv4-looking address seen is kept. IPv6 addresses never match, so
            // the result can be null.
            if(addr.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
              ipAny = addr;
          }
        }
        if(ip192 != null) break;
      }
    }
    catch(Exception ex) {}

    return(ip192 != null? ip192 : ipAny);
  }

  // Returns true if running on an Amazon device
  public static boolean isAmazonDevice()
  {
    return(Build.MANUFACTURER.equals("Amazon"));
  }

  // Public interface
  public String resolveUri(Uri uri,boolean copy)
  { return(getFileFromUri(activity,uri,copy)); }

  // EMULIB: Checks whether a newer version of the app is available.
  // NOTE: we run this concurrently - not to obstruct the user.
  public void checkForUpdate()
  {
    try
    {
      final SharedPreferences prefs = getSettings();
      final String            pkg   = activity.getPackageName();
      // The Handler is created on the calling thread, so the check below runs there. This method
      // must be called from a thread with a Looper, normally the UI thread.
      final Handler           h     = new Handler();
  
      // Download the list of current versions and store ours as GVC
      (
        new Thread()
        {
          @Override
          public void run()
          {
            try
            {
              // Construct connection:
              java.net.URL Site = new java.net.URL
              (
                serverUrl(activity,"https://updates.example/versions.txt")
              );
              java.io.BufferedReader In
                = new java.io.BufferedReader
                (
                  new java.io.InputStreamReader(Site.openStream())
                );
  
              // Pattern for locating our entry
              String pkgName =
              (
                // If com.dalbenor.vgba version code 5000+, then need com.dalbenor.vgba.free in versions.txt
                (
                  pkg.equals("com.dalbenor.vgba") &&
                  (5000 <= activity.getPackageManager().
                         getPackageInfo(pkg,0).versionCode)
                )
                ? pkg + ".free" : pkg
              );
              Pattern p = Pattern.compile
              (
                "\\s*" + pkgName + ":\\s*(\\d+)\\s*"
              );
              // Looking for all lines
              String line;
  
              // Read versions line by line
              while((line = In.readLine()) != null)
              {
                Matcher m = p.matcher(line);
  
                // If found our line, extract version
                if(m.matches())
                {
                  int gvc = Integer.parseInt(m.group(1));
                  // Store updated version number
                  SharedPreferences.Editor ed = prefs.edit();
                  ed.putInt("GVC",gvc);
                  ed.commit();
                  // Only the first matching entry is used
                  break;
                }
              }
              // Close buffered reader
              In.close();
            }
            catch(Exception e) {}
  
            // Once done, do the "Need Upgrade" check again
            h.post
            (
              new Runnable()
              {       
                public void run()
                {
                   try
                   { 
                     int vcc  = activity.getPackageManager().
                                getPackageInfo(pkg,0).versionCode;
                     // With no stored GVC, the default equals the installed code, so no upgrade
                     // prompt appears.
                     int gvc  = prefs.getInt("GVC",vcc);
  
                     if(gvc > vcc)
                     {
                       logEvent("OldVersion "+vcc+"<"+gvc);
                       // Show message and open store
                       openStore
                       (
                         pkg,
                         activity.getString
                         (
                           R.string.NeedUpgrade_Msg
                         ).replace("XXX",appName)
                       );
                       // Stop app
                       activity.finish();
                     }
                   }
                   catch(Exception e) {}
                }
              }
            );
          }
        }
       ).start();
     }
     catch(Exception e) {}
  }

  // Delete content file from its source directory and from data-dir
  public void relocateContent(Uri uri,String fileName)
  {
    // The source directory is derived from the URI's parent path. The file name is then removed
    // from that directory and from the local Content copy.
    SAFFile src = new SAFFile
    (
      activity,new SAFFile(activity,uri).getParentPath()
    );
    SAFFile dst = new SAFFile
    (
      activity, getDataDir()+"/Content"
    );

    // Remove file from the source directory
    src.getChild(fileName).delete();
    // Remove file from data-dir
    dst.getChild(fileName).delete();
  }

  // EMULIB: A function sending an event with integer value.
  public void logEventValue(String category, long value)
  {
    // Events are dropped silently when analytics is unavailable.
    if((analytics == null) && !initAnalytics()) return;

    Bundle params = new Bundle();
    params.putLong("value",value);
    analytics.logEvent(category,params);
  }

  // EMULIB: A function opening the store page of a given app.
  public void openStore(final String pkg,String msg)
  {
    // If message exists, must ask first
    if(msg != null)
    {
      // The first call only asks the user. The actual open happens when the dialog is cancelled,
      // by a second call with a null message.
      showMessageWithCancel
      (
        activity,
        "Visiting Store", msg, "Visit Store",
        // Continue after displaying message
        new Runnable() { public void run() { openStore(pkg,null); } }
      );
      return;
    }

    // Apps merged into com.dalbenor.emu are opened as com.dalbenor.emu
    String app = ((pkg != null) && (pkg.equals("com.dalbenor.vgba") ||
                                    pkg.equals("com.dalbenor.ines") ||
                                    pkg.equals("com.dalbenor.vgb"))
                  ? "com.dalbenor.emu" : pkg);

    // On Amazon devices a failed browser launch returns before the event is logged. A null package
    // shows all apps related to this one.
    if(isAmazonDevice())
    {
      // Open the app page, or the list of all apps, in Amazon store
      if
      (
        !openUrl
        (
          app!=null?
          "http://www.amazon.com/gp/mas/dl/android?p=" + app :
          "http://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName() + "&showAll=1"
        )
      )
        return;
    }
    else
    {
      try
      {
        activity.startActivity
        (
          // When opening a package, do it. Otherwise, open publisher page.
          new Intent
          (
            Intent.ACTION_VIEW,
            Uri.parse
            (
              app != null?
              "market://details?id=" + app :
              "market://search?q=pub:Sample+Software"
            )
          )
        );
      }
      catch(Exception e)
      {
        // Fall back to the store's web page
        if
        (
          !openUrl
          (
            app!=null?
            "http://play.google.com/store/apps/details?id=" + app :
            "http://play.google.com/store/apps/developer?id=Sample+Software"
          )
        )
          return;
      }
    }

    // Log store open
    logEvent
    (
      app == null?
      (isAmazonDevice()? "KindleMarket":"EmuMarket"):
      ((isAmazonDevice()? "KindleMarket ":"EmuMarket ")+app)
    );

    // Show a toast after switching to a store
    if(msg != null)
      Toast.makeText
      (
        activity.getApplicationContext(),
        msg,
        Toast.LENGTH_LONG
      ).show();
  }

  public void shareGame
  (
    String title, String text,String romFile
  )
  {
    // With no ROM, a default text is shared without an image.
    if((romFile==null) || romFile.equals(""))
    { shareScreenshot(title,text,null,null); return; }

    String name = FileInfo.lookupName(activity,romFile);
    // The screenshot is expected next to the ROM as "<rom>.png", or as its copy in the data
    // directory.
    SAFFile  png = resolveFile(romFile+".png");
    String   path = png != null && png.isFile()? png.getPath() : null;

    // If no PNG, simply share without it
    if(path == null)
    { shareScreenshot(title,text,name,null); return; }

    // First try sharing screenshot files directly
    if
    (
      !shareScreenshot(title,text,name,
      png.getFileUri()
      )
    )
    {
      // If failed, try scanning the file and sharing its media URI
        new android.media.MediaScannerConnection.MediaScannerConnectionClient()
        {       
          private MediaScannerConnection scanner = null;
          final  String pngPath = path;

          { scanner = new MediaScannerConnection(activity.getApplicationContext(),this);
            scanner.connect(); }

          @Override
          public void onMediaScannerConnected()
          { scanner.scanFile(pngPath,null); }

          @Override
          public void onScanCompleted(String path,Uri uri)
          { scanner.disconnect();
            shareScreenshot(title,text,name,uri); }
        };
    }
  }

  public void setPreferAppDir(boolean value)
  {
    preferAppDir = value;
  }

  /**
   * This copies sibling files of the URI's name from the local Content folder back to the URI's
   * directory, the reverse of getFileFromUri. The limit is passed through to copyFiles. The method
   * always returns true.
   */
  public boolean copyContentFor(Uri uri,long limit)
  {
    if((uri == null) || Uri.EMPTY.equals(uri))
      return(true);

    SAFFile src = new SAFFile(activity,uri);

    // If file has a real path, nothing to do
    if(!src.hasUri()) return(true);

    // Source directory
    SAFFile srcDir = new SAFFile(activity,getDataDir()+"/Content");
    // Destination directory
    SAFFile dstDir = new SAFFile(activity,src.getParentPath());
    // Pattern for matching file names to copy
    Pattern p = Pattern.compile
    (
      /* Escape any regexp symbols in file name */
      escapeRegex
      (
        /* Replace LAST extension */
        src.getName().replaceAll("\\.[^.]*$",".")
      )+".+"
    );

    // Copy matching files, ignore errors
    srcDir.copyFiles(dstDir,p,limit);
    return(true);
  }

  public boolean createShortcut(SAFFile romFile,int img)
  {
    Uri    uri = (romFile!=null?romFile.toContentUri():null);
    String rom = (romFile!=null?romFile.getName():null);
    // The looked-up game name replaces the file name as the label when one is found.
    String tag = (rom!=null?FileInfo.lookupName(activity,romFile.getPath()):null);

    if(tag!=null) rom = tag;

    if((uri == null) || (rom == null))
      return(false);

    // Log the shortcut
    Log.i("emulib","Adding shortcut to "+rom+" => "+uri.toString());

    Intent shortcut = new Intent(Intent.ACTION_VIEW,uri,activity,activity.getClass());

    shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    shortcut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // An image of 0 falls back to the app's "icon" drawable.
    if(img == 0)
      img = activity.getResources().
            getIdentifier("drawable/icon",null,activity.getPackageName());

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {

      // Try Shortcut Manager first, suggested for >=26 API
      ShortcutManager sm = (ShortcutManager)activity.getSystemService(Context.SHORTCUT_SERVICE);
      if ((sm != null) && sm.isRequestPinShortcutSupported())
      {
        // The URI doubles as the shortcut id, so pinning the same ROM again reuses the id.
        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity,uri.toString())
          .setIntent(shortcut)
          .setShortLabel(rom)
          .setIcon(android.graphics.drawable.Icon.createWithResource(activity,img))
          .build();
  
        try
        {
          if (!sm.requestPinShortcut(shortcutInfo,null))
            Log.e("emulib","Shortcut Manager failed adding shortcut to "+rom);
          else
          {
            Log.i("emulib","Shortcut Manager added shortcut to "+rom);
            return true;
          }
        }
        catch(Exception e)
        {
          Log.e("emulib","Shortcut Manager failed adding shortcut to "+rom+": "+e.toString());
        }
      }
      else Log.e("emulib","Shortcut Manager does not support adding shortcuts!");
    }

    // Fall back to old-fashioned way
    Intent newIntent = new Intent();

    newIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcut);
    newIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,rom);
    newIntent.putExtra
    (
      Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
      Intent.ShortcutIconResource.fromContext(activity,img)
    );
    // A launcher that ignores this broadcast gives no error, so true can be returned without a
    // shortcut being added.
    newIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

    try { activity.sendBroadcast(newIntent); }
    catch(Exception e)
    {
      Log.e("emulib","Launcher failed installing shortcut to "+rom+": "+e.toString());
      return false;
    }

    Log.i("emulib","Launcher added shortcut to "+rom);
    return true;
  }

  // Show changes dialog, calling onClose() after the dialog is closed;
  // returns false if failed showing the dialog
  public boolean showChangelog(final Runnable onClose)
  {
    String line;

    try
    {
      InputStream       is = activity.getAssets().open("changelog.html");
      BufferedReader   buf = new BufferedReader(new InputStreamReader(is)); 
      String       changes = "\n";
      boolean       inList = false;
     
      // Extract lines of the first list from changelog file
      while((line=buf.readLine())!=null)
      {
        if(!inList)
        {
          // Only the first <UL ...> list is used. Each <LI> line becomes a "* " item with its tags
          // stripped, and the list ends at the first </UL>.
          if(line.matches("^<UL .*"))
            inList = true;
        } else if(line.matches("^<LI>.*")) {
          line = line.replaceAll("^<LI>\\s*", "* ");
          line = line.replaceAll("<.*?\\/?>", "");
          changes += line + "\n";
        } else if(line.matches("^<\\/UL>.*")) {
          break;
        }
      }    

      // Done reading
      is.close();

      // Game and app names
      String game = activity.getString(R.string.AGame);
      String app  = appName+" "+appVersion;
      // Create share strings for screenshots
      final String aPlaying = activity.getString(R.string.IAmPlaying)
        .replace("XXX",game).replace("YYY",app).replace("ZZZ",storeUrl);
      final String aNewVer = activity.getString(R.string.ANewVersion)
        .replace("XXX",game).replace("YYY",app).replace("ZZZ",storeUrl)+changes;
      // Create a webview with changelog file
      WebView web = new WebView(activity);
      // Fill entire size available
      web.setLayoutParams(new ViewGroup.LayoutParams
        (ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
      // Set background non-transparent
      web.setBackgroundColor(Color.WHITE);
      // Load the changelog
      web.loadUrl("file:///android_asset/changelog.html");

      // First, construct the dialog
      AlertDialog.Builder dlg = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && !getTelevision()
        ? new AlertDialog.Builder(activity,R.style.ChangesTheme)
        : new AlertDialog.Builder(activity));

      // Set dialog title and contents
      dlg.setTitle(activity.getResources().getString(R.string.WhatIsNew)+" "+appName);
      dlg.setView(web);
      dlg.setCancelable(true);

      // The "Ok" button:
      dlg.setPositiveButton("Ok",
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        }
      );
      // The "Rate" button:
      dlg.setNeutralButton("Rate Me!",
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog,int which)
          {
            logEvent("AppRate");
            // Open the store page of this app:
            openStore(activity.getPackageName(),null);
            dialog.cancel();
          }
        }
      );
      // The "Share" button:
      dlg.setNegativeButton("Share", 
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog,int which) {
            logEvent("NewsShare");
            // Sharing with a null ROM skips the screenshot and shares text only.
            shareGame(aPlaying,aNewVer,null);
            dialog.cancel();
          }
        }
      );
      // Handle cancel:
      dlg.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            // Both buttons cancel the dialog, so onClose runs once for any way of closing it.
            if(onClose != null) onClose.run();
          }
        }
      );

      dlg.create().show();
      return(true);
    }
    catch(Exception e) { return(false); }
  }

  public boolean openUrl(String url)
  {
    try
    {
      activity.startActivity
      (
        new Intent
        (
          Intent.ACTION_VIEW,
          Uri.parse(url)
        )
      );
    }
    catch(Exception e)
    {
      Toast.makeText
      (
       activity.getApplicationContext(),
       activity.getString(R.string.NoBrowser_Msg),
       Toast.LENGTH_SHORT
      ).show();
      return(false);
    }
    return(true);
  }

  public boolean showPathDialog(String msg,Handler handler)
  {
    // Resulting layout, easy text entry, shortcut buttons
    LinearLayout lay = new LinearLayout(activity);
    final EditText edit;
    
    lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    lay.setOrientation(LinearLayout.VERTICAL);
    (edit = new EditText(activity)).setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    edit.setInputType (InputType.TYPE_CLASS_TEXT);
    edit.setMaxLines (1);

    // One button per storage root fills the field with that root's path. Roots without a path are
    // skipped.
    for(SAFFile root: SAFFile.listStorageRoots(activity))
    {
      String path = root.getPath();
      if(path != null)
      {
        Button b = new Button(activity);
        b.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        b.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        b.setText("Change to ...\n"+path);
        b.setOnClickListener(new View.OnClickListener()
        {
          @Override public void onClick(View v) { edit.setText(path); }
        });
        lay.addView(b);
      }
    }
    TextView txt;
    (txt = new TextView(activity)).setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    txt.setPadding(15,15,15,5);
    txt.setGravity(Gravity.LEFT);
    txt.setText("Enter path:");
    lay.addView(txt);
    lay.addView(edit);

    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);

    dlg.setTitle((msg != null)? msg : appName);
    dlg.setView(lay);

    // "Cancel" button closes the dialog:
    dlg.setNegativeButton
    (
      activity.getString(R.string.Cancel),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog,int which)
        { dialog.dismiss(); }
      }
     );

    // "Ok" button sends the entered path to the handler:
    dlg.setPositiveButton
    (
      "Ok",
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog,int which)
        { handler.sendMessage(handler.obtainMessage(1,edit.getText().toString())); }
      }
    );

    dlg.create().show();
    return(true);
  }

  // Shares a screenshot file for a given game:
  public boolean shareScreenshot
  (
    String title, String text,
    String game,  Uri image
  )
  {
    Intent intent = new Intent(Intent.ACTION_SEND);

    // A wildcard type lets targets accept both text-only and image shares.
    intent.setType("*/*");
    
    if(image!=null)
      intent.putExtra(Intent.EXTRA_STREAM,image);

    // If any of the strings are null, assign defaults
    if(title==null) title = activity.getString(R.string.IAmPlaying);
    if(text ==null) text  = activity.getString(R.string.YouCanGet);
    if(game ==null) game  = activity.getString(R.string.AGame);

    // Finish customizing strings with the game and app names (taken as plain text)
    title = title.replace
    (
      "XXX",game
    ).replace
    (
      "YYY",appName
    ).replace
    (
      "ZZZ",storeUrl
    );
    text  = text .replace
    (
      "XXX",game
    ).replace
    (
      "YYY",appName
    ).replace
    (
      "ZZZ",storeUrl
    );

    intent.putExtra(Intent.EXTRA_SUBJECT,title);
    intent.putExtra(Intent.EXTRA_TEXT,text);

    // Share the image:
    try
    { activity.startActivity
      (
        Intent.createChooser(intent,activity.getString(R.string.ShareWithFriends))
      );
    }
    catch(Exception e)
    {
      Log.e
      (
        "emulib",
        "When sharing "+game+" screenshot, got '"+e.toString()+"'"
      );
      return(false);
    }

    // Log event
    Log.i
    (
      "emulib",
      "Shared "+
      game+((image!=null)?(" screenshot "+image.toString()):" no screenshot")
    );

    // Done
    return(true);
  }

  // Creates LinearLayout toolbar and links the logos to open other apps
  public LinearLayout createToolbar()
  {
    // Inflate toolbar layout
    LinearLayout toolbar = (LinearLayout)LayoutInflater.from(activity)
                            .inflate(R.layout.toolbar,null);
    // Fail if the layout could not be inflated
    if(toolbar == null) return(null);

    // Get the current package name
    String current = activity.getPackageName();

    // Loop through all apps
    for(String[] pair: appAliases)
    {
      // Get the toolbar entry by its identifier
      TextView v = toolbar.findViewById
      (
        activity.getResources().
        getIdentifier(pair[0],"id",current)
      );
      // If there is a widget for this app
      if(v != null)
      {
        // Bold for current app
        if(current.equals(pair[1]))
          v.setTypeface(Typeface.DEFAULT_BOLD);
        // Get layout widget containing this text view
        View l = (View)v.getParent();
        // Each alias row is wired only when the layout has a view whose id name equals the alias.
        final String target = pair[1];
        // Set click handler
        l.setOnClickListener
        (
          new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              // Open the alternate package if installed, else the
              // package itself, else offer it in the store
              if
              (
                !switchToApp(alternatePackage(target)) &&
                !switchToApp(target)
              )
                openStore(target,activity.getString(R.string.NoApp_Msg));
            }
          }
        );
        // Enable the logo widget to handle taps
        l.setClickable(true);
      }
    }

    // Return the toolbar
    return(toolbar);
  }

  // Returns installed pkg or alternate version if installed
  public String resolveInstalledPackage(String pkg)
  {
    // Known packages are returned unchanged. For custom ones, an installed alternate edition
    // replaces the name, and a missing one throws and keeps the original.
    if(isCustomPackage(pkg))
      try
      {
        // Construct the alternate pkg
        String alt = alternatePackage(pkg);
        // If alternate package is installed, use it
        if(activity.getPackageManager().getPackageInfo(alt,PackageManager.GET_ACTIVITIES) != null)
          pkg = alt;
      }
      catch(Exception ex) {}

    // Return resolved package name
    return(pkg);
  }

  // EMULIB: A function sending an event with a string value.
  public void logItem(String category, String name)
  {
    if((analytics == null) && !initAnalytics()) return;

    Bundle params = new Bundle();
    params.putString("item_name",name);
    analytics.logEvent(category,params);
  }

  public boolean showInputDialog(String msg,Handler handler)
  {
    final EditText edit = new EditText(activity);
    edit.setInputType (InputType.TYPE_CLASS_TEXT);
    edit.setMaxLines (1);

    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);

    dlg.setTitle((msg != null)? msg : appName);
    dlg.setView(edit);

    // "Cancel" button closes the dialog:
    dlg.setNegativeButton
    (
      activity.getString(R.string.Cancel),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog,int which)
        { dialog.dismiss(); }
      }
     );

    // "Ok" button sends the entered text to the handler:
    dlg.setPositiveButton
    (
      "Ok",
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog,int which)
        { handler.sendMessage(handler.obtainMessage(1,edit.getText().toString())); }
      }
    );

    dlg.create().show();
    return(true);
  }

  // Remove all files from current Content folder
  public void clearContent()
  {
    SAFFile srcDir = new SAFFile(activity,getDataDir()+"/Content");

    // This deletes every file in the local Content folder.
    srcDir.deleteMatching(Pattern.compile(".*"));
  }

  // EMULIB: A function sending an event.
  public void logEvent(String category)
  {
    if((analytics == null) && !initAnalytics()) return;

    Bundle params = new Bundle();
    analytics.logEvent(category,params);
  }

  // Resolve file to an internal path if necessary
  public SAFFile resolveFile(String path)
  {
    // The copy in the data directory wins when the app directory is preferred and the source is
    // missing, or when the copy is strictly newer than an existing source. On a tie in
    // modification time, the source is kept.
    SAFFile src = new SAFFile(activity,path);
    SAFFile dst = new SAFFile(activity,dataDir+"/"+src.getName());

    // Use original file unless app's directory is preferred and the file is
    // missing, or a newer copy exists in the data directory
    if
    (
      (!preferAppDir || src.exists()) &&
      (!dst.exists() || (src.exists() && (dst.lastModified() <= src.lastModified())))
    )
      return(src);

    // Use the copy in the data directory
    return(dst);
  }

  // Device tag
  public String getDisplayName()
  {
    // No display name if both device ID and publisher ID are missing
    if(publisherId.equals("") && deviceId.equals(""))
      return(null);
    // If only one ID available, return just one
    else if(publisherId.equals(""))
      return(deviceId);
    else if(deviceId.equals(""))
      return(publisherId);
    // Otherwise, have both IDs
    else
      return(publisherId+" ("+deviceId+")");
  }

  // Path of the given file's name inside the data directory
  public String getContentPath(String path)
  {
    // Only the file name is kept, so files with the same name in different folders map to the same
    // path.
    return(dataDir + "/" + new File(path).getName());
  }

  // Public interface
  public boolean hasMenuKey() { return(hasPermanentMenuKey(activity)); }
  public void openFaq() { openUrl("http://emu.example/EmuAndroid/#FAQ"); }
  public void setAppVersion(String version) { appVersion = version; }
  public boolean getTelevision() { return(television); }
  public static boolean isToolBarDisabled() { return(toolBarDisabled); }
  public boolean getPatcherInstalled() { return(patcherInstalled); }
  public boolean getCustomPackage() { return(customPackage); }
  public boolean getRooted() { return(rooted); }
  public String getDataDir() { return(dataDir); }
  public Drawable getAppIcon() { return(appIcon); }
  public int getAppIconRes() { return(appIconRes); }
  public String getAppName() { return(appName); }
  public String getAppVersion() { return(appVersion); }
  public String getBaseId() { return(stripSuffix(activity.getPackageName())); }
  public long getDexCrc() { return(dexCrc); }
  public String getAltPackage() { return(alternatePackage(activity.getPackageName())); }
  public SharedPreferences getSettings() { return(getPrefs(activity)); }
  public String getDeviceId() { return(deviceId); }
}
