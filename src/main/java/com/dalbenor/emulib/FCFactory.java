package com.dalbenor.emulib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

//// FILE BROWSER FACTORY CLASS //////////////////////////////////////////////
public class FCFactory
{
  // Alphabetical sorting comparator
  private static final Comparator<FCItem> 
  ByNameComparator = new Comparator<FCItem>(){
    public int compare(FCItem p1, FCItem p2) {
      return p1.name.compareToIgnoreCase(p2.name);
    }
  };
  
  // Date-based sorting comparator (newest first)
  private static final Comparator<FCItem> 
  ByDateComparator = new Comparator<FCItem>(){
    public int compare(FCItem p1, FCItem p2) {
      // The values are compared rather than subtracted, so long differences cannot overflow the
      // int result.
      return p1.lastModified < p2.lastModified ? 1 : p1.lastModified > p2.lastModified ? -1 : 0;
    }
  };
  
  // Date formatter
  private static final SimpleDateFormat MonthFormat = 
  new SimpleDateFormat("yyyy-MM");
  
  // Preset supported file types
  private static final TypeInfo presets[] = {
    new TypeInfo("zip",    "com.dalbenor.zip",    ".*\\.(?i)(zip)"),
    new TypeInfo("vgba",   "com.dalbenor.vgba",   ".*\\.(?i)(gba|agb)(\\.gz)?"),
    new TypeInfo("vgb",    "com.dalbenor.vgb",    ".*\\.(?i)(gb|gbc|cgb|sgb)(\\.gz)?"),
    new TypeInfo("ines",   "com.dalbenor.ines",   ".*\\.(?i)(nes|fds)(\\.gz)?"),
    new TypeInfo("mg",     "com.dalbenor.mg",     ".*\\.(?i)(sms|gg|sc|sg|sf)(\\.gz)?"),
    new TypeInfo("fmsx",   "com.dalbenor.fmsx",   ".*\\.(?i)(rom|mx1|mx2|dsk|fdi|cas)(\\.gz)?"),
    new TypeInfo("speccy", "com.dalbenor.speccy", ".*\\.(?i)(z80|sna|szx|scs|tap|tzx|trd|img|dsk|scl|mgt|sad|fdi|\\$)(\\.gz)?"),
    new TypeInfo("colem",  "com.dalbenor.colem",  ".*\\.(?i)(rom|cv|col|bin|dsk|fdi|ddp)(\\.gz)?")
  };
  
  // Parent activity
  private Activity activity;
  
  // File listing filter
  public static class FCFilter implements FileFilter
  {
    private Pattern pattern;
    
    public Pattern getPattern() {
      return pattern;
    }
    
    public boolean accept(File file) {
      return file.isDirectory() || pattern.matcher(file.getName()).matches();
    }
    
    /**
     * All preset patterns are ORed into one regex, e.g. "(p1)|(p2)|...". A self-registered app
     * type is not included.
     */
    public FCFilter()
    {
      String regexp = "";
      
      for(TypeInfo ti : presets)
      {
        regexp += (regexp.equals("")? "" : "|")
               + "(" + ti.filePattern.pattern() + ")";
      }
      pattern = Pattern.compile(regexp);
    }
  }

  // Associations between file name patterns and handler apps
  public static class TypeInfo
  {
    public String type = null, packageName = null, activityClass = null;
    public Pattern filePattern = null;
    
    private int iconId = -1;
    
    public int getIconResId(Context context)
    {
      int id = iconId; // Start with the cached icon resource identifier
      
      if (id < 0)
      {
        // The icon name is the last dotted segment after stripping ".deluxe" or ".free". For
        // example, "com.dalbenor.vgba.free" gives "drawable/vgba". A missing drawable yields id 0,
        // which is cached so the lookup runs only once.
        String iconName = type==null? packageName : type;
        
        if (iconName != null)
          try {
            id = context.getResources().
                 getIdentifier("drawable/" + iconName.replaceFirst("\\.deluxe$", "")
                                   .replaceFirst("\\.free$", "")
                                   .replaceFirst("^.*\\.", ""), null,
                                   context.getPackageName());
          } catch (Exception x) {}
        
        iconId = id;
      }
      
      return id;
    }
    
    public boolean matchesName(String fileName) {
      return filePattern.matcher(fileName).matches();
    }
    
    public TypeInfo(String type, String packageName, String pattern) {
      this.type = type;
      this.packageName = packageName;
      this.activityClass = "com.dalbenor." + (type == null? "emulib" : type) + ".MainActivity";
      this.filePattern = Pattern.compile(pattern == null? ".*" : pattern);
      this.iconId = -1;
    }
  }
  
  // Primary array of file types
  public final ArrayList<TypeInfo> typeInfos;
  
  // EMULIB library instance
  private EMULib emuLib;
  
  // SAF utility instance
  private SAF saf;
  
  // Box art cache manager
  private BoxArtManager cacheManager;
  
  // Should "." files be hidden in listings?
  private boolean hideDotFiles = false;
  
  // Icon to use for folders
  private int folderIcon = R.drawable.ic_menu_archive;
  
  // Icon to use for reverting to previous items
  private int revertIcon = R.drawable.ic_menu_revert;
  
  // Section label to be used for folder entries
  private String folderLabel = "(Folders)";
  
  // Use titles extracted from the databases?
  private boolean useTitles = true;
  
  // Should files be listed in date order?
  private boolean sortByDate = false;
  
  /////////////////////////////////////////////////////////////////////////////

  /*** CONSTRUCTOR ***/

  public FCFactory(Activity activity) 
  {
    String packageName = activity.getPackageName();
    
    this.activity = activity;
    this.emuLib = new EMULib(activity);
    this.saf = new SAF(activity);
    this.cacheManager = new BoxArtManager(activity, emuLib.getDataDir());
    this.typeInfos = new ArrayList<TypeInfo>();
    
    // Any app other than the combined "com.dalbenor.emu" registers itself first, so findTypeInfo()
    // prefers it over the presets. Its pattern comes from the "filePattern" manifest meta-data. If
    // that is absent, the pattern is null, which becomes ".*" and matches every file.
    if (!packageName.equals("com.dalbenor.emu")) {
      // Register self for running files within the same app
      String type = null;
      String filePattern = null;

      try {
        filePattern = activity.getPackageManager()
          .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
          .metaData.getString("filePattern");
      } catch(Exception notFound) {}
      
      // The type is taken from a preset whose package is this package, optionally with a ".deluxe"
      // or ".free" suffix. When none matches, the type stays null and the activity class falls
      // back to the emulib MainActivity.
      for (TypeInfo preset : presets) {
        if (packageName.equals(preset.packageName)
         || packageName.equals(preset.packageName + ".deluxe")
         || packageName.equals(preset.packageName + ".free")) {
          type = preset.type;
          break;
        }
      }

      typeInfos.add(new TypeInfo(type, packageName, filePattern));
    }
    
    for(TypeInfo preset : presets) {
      this.typeInfos.add(preset);
    }
  }
  
  /////////////////////////////////////////////////////////////////////////////
  
  /*** FILE ITEM CLASS ***/

  public class FCItem implements Comparable<FCItem> 
  {
    // Path, thumbnail state and file flags
    String path;
    int state, flags;

    // Item name, info text, file key and size text
    private String 
      name, info, fileKey, sizeText;
    
    // Modification time and file size
    private long
      lastModified, size;
    
    // Folder flag, cache flag, checkbox control, and the check state
    private boolean 
      isFolder, fromCache, checkable, checked;
    
    // Icon drawable/resource id
    private Drawable icon;
    private int iconRes, menuId;
    
    // File object associated with this item
    private SAFFile file;

    // Constructor
    private FCItem(String name_, String info_, String path_, int iconId) {
      init(name_, info_, path_);
      iconRes = iconId;
      icon = null;
    }

    // Constructor variant
    private FCItem(String name_, String info_, String path_, Drawable drawable)
    {
      init(name_, info_, path_);
      iconRes = 0;
      icon = drawable;
    }

    // Constructor from a file object
    private FCItem(SAFFile safFile, boolean useTitle)
    {
      file = safFile;
      path = file.getPath();
      name = file.getName();
      size = file.length();
      lastModified = file.lastModified();
      icon = null;
      iconRes = 0; 
      info = sizeText = fileKey = null;
      isFolder = file.isDirectory();
      fromCache = false;
      // State 1 marks items with no box art to fetch: folders, zips and items without a path.
      // ensureLocal() and loadThumbnail() skip .box files for them.
      state = path==null || isFolder 
           || isZipFile(name)? 1 : 0;
      flags = menuId = 0;
      checked = checkable = false;
      
      if (!isFolder) // Load the file icon, if any
      {
        for(TypeInfo ti : typeInfos)
        {
          if (ti.matchesName(name))
          {
            iconRes = ti.getIconResId(activity);
            break;
          }
        }
      }
      else iconRes = folderIcon;
      
      // Looking up a database title computes the ROM id, which reads the file, for every listed
      // file when titles are enabled.
      if (useTitle && path != null && !isFolder)
      {
        fileKey = getFileKey();
        // Override the name using record from the database
        String storedName = FileInfo.readNameFromDatabase(
          activity.getApplicationContext(), fileKey
        );
        if (storedName != null) name = storedName;
      }
    }

    // Constructor from an entry stored in the cache folder
    private FCItem(FileMetadata ce) 
    {
      file = null;
      path = activity.getCacheDir().getAbsolutePath() + "/" + ce.getName();
      lastModified = ce.getClientModified().getTime();
      name = ce.getName();
      size = ce.getSize();
      icon = null;
      iconRes = 0; 
      info = sizeText = fileKey = null;
      isFolder = false;
      fromCache = true;
      state = 1;
      flags = menuId = 0;
      checked = checkable = false;

      if (!isFolder) // Load the file icon, if any
      {
        for(TypeInfo ti : typeInfos)
        {
          if (ti.matchesName(name))
          {
            iconRes = ti.getIconResId(activity);
            break;
          }
        }
      }
      else iconRes = R.drawable.ic_menu_archive;
    }
    
    // Initialize item info
    private void init(String name_, String info_, String path_) 
    {
      file = null;
      name = name_;
      info = info_;
      path = path_;
      fileKey = null;
      sizeText = null;
      // "..", "." and SAF tree or root URIs count as folders. Any other path item is treated as a
      // file.
      isFolder = name.equals("..") 
              || name.equals(".")
              || path!=null
              && path.matches("content://.+/(tree|root)/[^/]+");
      fromCache = false;
      state = path==null || isFolder 
           || isZipFile(path)? 1 : 0;
      flags = 0;
      size = 0;
      lastModified = 0;
      menuId = 0;
      checkable = checked = false;
    }

    // Get the file object, if there is one associated with this item
    public SAFFile getFile() {
      return file;
    }

    // Get the file key
    public String getFileKey() {
      if (fileKey==null && !isFolder && path != null)
      {
        fileKey = FileInfo.computeRomId(
          saf.getFile(path)
        );
      }
      return fileKey;
    }

    // Get item's menu id, or 0 if undefined
    public int getMenuId() {
      return menuId;
    }

    // Get item's icon
    public Drawable getIcon()
    {
      return icon==null && iconRes != 0
           ? activity.getResources().getDrawable(iconRes)
           : icon;
    }

    // Get item's icon resource id
    public int getIconRes() {
      return iconRes;
    }
    
    // Get item's info
    public String getInfo() {
      return info==null?
        (info = path==null? "" : new FileInfo(saf.getFile(path)).toString())
        : info;
    }

    // Get item's size/timestamp
    public String getSizeText()
    {
      if (sizeText == null)
      {
        if (isFolder)
        {
          sizeText = activity.getString(R.string.Folder);
        }
        else if (size <= 0)
        {
          sizeText = "";
        }
        else
        {
          // Thresholds: 1 MiB or more shows MB, more than 1024 bytes shows kB, and everything else
          // shows bytes. For example, 1536 gives "1.50kB" and 1024 gives "1024 bytes". The date
          // follows in parentheses.
          sizeText = (size >= 1048576? String.format("%.2f", ((double) size)/1024/1024) + "MB"
                  : size > 1024? String.format("%.2f", ((double) size)/1024) + "kB"
                      : String.format("%d", size) + " bytes"
                  )
            + " (" + DateFormat.getDateInstance().format(new Date(lastModified))
                   + ")";
        }
      }
      return sizeText;
    }

    // Get item's name
    public String getName() {
      return name;
    }

    // Get item's file path
    public String getPath() {
      return path;
    }

    // Get item's section name
    public String getSection() 
    {
      // Folders and items without a path or name fall into folderLabel. Other items are grouped by
      // the "yyyy-MM" month when sorting by date, otherwise by the upper-cased first letter.
      return path == null || isFolder 
          || name == null || name.length() <= 0
           ? folderLabel
           : sortByDate ? MonthFormat.format(new Date(lastModified))
                        : name.substring(0,1).toUpperCase();
    }

    // Was this item retrieved from the cache?
    public boolean isFromCache() {
      return fromCache;
    }

    // Is this item a folder?
    public boolean isFolder() {
      return isFolder;
    }

    // Make item checkable
    public void setCheckable(boolean value) {
      checkable = value;
    }

    // Set item's check state
    public void setChecked(boolean value) {
      checked = value;
    }

    // Set menu id
    public void setMenuId(int id) {
      menuId = id;
    }

    // Get proposed flags for this file
    public int getFlags(long newerThan) 
    {
      String basePath;
      
      // Bit 0x10000 caches the result, so the resolveFile() existence checks run at most once per
      // item until resetFlags() clears it. Note that newerThan is frozen into the NEW bit on the
      // first call.
      if ((flags & 0x10000) == 0)
      {
        if (path != null && !isFolder && !isZipFile(path))
        {
          if (file == null || !file.isVirtual())
          {
            basePath = path.replaceFirst("\\.[^\\.]*$", "");
            // The .mid, .png and .box companions are named after the full file name, e.g.
            // "game.gba.png". The .sav, .vba, .cht, .ips and .pal companions replace the last
            // extension, e.g. "game.sav". Both .png and .box set the same 0x40 bit.
            flags = 0x10000
              | (emuLib.resolveFile(path + ".mid").exists() ? 0x10 : 0)
              | (emuLib.resolveFile(path + ".png").exists() ? 0x40 : 0)
              | (emuLib.resolveFile(path + ".box").exists() ? 0x40 : 0)
              | (emuLib.resolveFile(basePath + ".sav").exists() ? 0x01 : 0)
              | (emuLib.resolveFile(basePath + ".vba").exists() ? 0x20 : 0)
              | (emuLib.resolveFile(basePath + ".cht").exists() ? 0x02 : 0)
              | (emuLib.resolveFile(basePath + ".ips").exists() ? 0x04 : 0)
              | (emuLib.resolveFile(basePath + ".pal").exists() ? 0x80 : 0)
              | (lastModified > newerThan ? 0x08 : 0); // NEW flag
          }
        }
        else flags = 0x10000;
      }
      /* Bit 0x10000 marks the flags as computed and is masked off
         in the returned value. */
      return flags & 0xFFFEFFFF;
    }

    // Bind the item to a view
    public View bindView(
      final View view,
      long newerThan, // Flag values for ImageNEW will be computed based on this date
      boolean useFullsize, boolean removeShadow, // Preferences
      boolean preferBox // Try .box before .png
    ) {
      TextView nameLabel = view.findViewById(R.id.TextView01);
      TextView infoLabel = view.findViewById(R.id.TextView02);
      TextView infoLabel2 = view.findViewById(R.id.TextView03);
      ImageView iconView = view.findViewById(R.id.ImageView01);
      ImageView check = view.findViewById(R.id.ImageChecked);
      String infoText, infoText2;

      infoText = getInfo();
      infoText2 = getSizeText();

      // With no info text, the size/date moves into the first line and the second line is left
      // empty.
      if (infoText.length()==0)
      {
        infoText = infoText2;
        infoText2 = "";
      }
      else if (isFolder()) // No size/date for folders
      {
        infoText2 = "";
      }

      if (nameLabel != null)
      {
        nameLabel.setText(getName());
      }

      if (infoLabel != null)
      {
        infoLabel.setText(infoText);
      }
      
      if (infoLabel2 != null)
      {
        infoLabel2.setText(infoText2);
      }

      if (iconView != null)
      {
        applyIconToView(iconView, loadThumbnail(preferBox),
                        useFullsize, removeShadow);
      }
      
      if (check != null)
      {
        check.setImageResource(
          !checkable ? 0
        : checked? R.drawable.checked
           : R.drawable.unchecked
        );
      }
      
      // Flags are computed here
      int f = getFlags(newerThan);
      
      ((ImageView)view.findViewById(R.id.ImageSAV))
      .setImageResource((f & 0x01) != 0 ? R.drawable.label_sav : 0);
      ((ImageView)view.findViewById(R.id.ImageCHT))
      .setImageResource((f & 0x02) != 0 ? R.drawable.label_cht : 0);
      ((ImageView)view.findViewById(R.id.ImageIPS))
      .setImageResource((f & 0x04) != 0 ? R.drawable.label_ips : 0);
      ((ImageView)view.findViewById(R.id.ImageNEW))
      .setImageResource((f & 0x08) != 0 ? R.drawable.label_new : 0);
      ((ImageView)view.findViewById(R.id.ImageMID))
      .setImageResource((f & 0x10) != 0 ? R.drawable.label_mid : 0);
      ((ImageView)view.findViewById(R.id.ImageVBA))
      .setImageResource((f & 0x20) != 0 ? R.drawable.label_vba : 0);
      ((ImageView)view.findViewById(R.id.ImagePAL))
      .setImageResource((f & 0x80) != 0 ? R.drawable.label_pal : 0);
      return view;
    }
    
    // Helper: Apply a Drawable to an ImageView
    private void applyIconToView(ImageView iconView, Drawable icon,
      boolean useFullsize, boolean removeShadow)
    {
      int w = 0, h = 0;

      if (icon != null)
      {
        final float density = activity.getResources().getDisplayMetrics().density;
        final int def = 160;
        
        iconView.setScaleType(
          useFullsize
           ? ImageView.ScaleType.FIT_START
           : ImageView.ScaleType.FIT_XY
        );
        iconView.setBackgroundResource(
          removeShadow ? 0 : R.drawable.shadow
        );

        if (useFullsize) {
          // The fullsize width is 160 dp converted to pixels with rounding, e.g. density 2.0 gives
          // 320.
          w = (int)(def * density + 0.5f);
          h = icon.getIntrinsicWidth() > 0
            ? icon.getIntrinsicHeight()*w/icon.getIntrinsicWidth()
            : 0;
        }
        else {
          Display display
            = activity.getWindowManager().getDefaultDisplay();
          int width = display.getWidth(); // deprecated in API13
          int height = display.getHeight(); // deprecated in API13
          // The non-fullsize width is one third of the shorter screen side, but at least 160 px.
          // The height keeps the icon's aspect ratio, e.g. a 200×150 icon at w=240 gives h=180.
          w = width < height ? width : height; // shorter screen side
          w /= 3;
          if (w < def) w = def;

          h = icon.getIntrinsicWidth() > 0
            ? icon.getIntrinsicHeight()*w/icon.getIntrinsicWidth()
            : 0;
        }
      }
      else
      {
        int iw, ih;
        
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setBackgroundResource(0);
        icon = getIcon();
        iw = icon != null? icon.getIntrinsicWidth() : 0;
        ih = icon != null? icon.getIntrinsicHeight() : 0;

        // Default thumbnail width is at least 160
        if (iw > 160) w = iw; else w = 160; 
        h = iw > 0
        ? (ih*w/iw)
        : 0; 
      }
      
      // Set the minimum width/height instead of a fixed one
      iconView.setMinimumWidth(w);
      iconView.setMinimumHeight(h);
      iconView.setImageDrawable(icon);
    }
    
    // Try loading the thumbnail
    private BitmapDrawable loadThumbnail(boolean preferBox)
    {
      if (!isFolder && path != null)
      {
        // Mask 0x10040 tests the "computed" bit 0x10000 together with the thumbnail bit 0x40.
        // Thumbnails are skipped only when flags have been computed and neither .png nor .box
        // exists. When the flags are not computed yet (0), the files are still probed.
        if ((flags & 0x10040) != 0x10000)
        // Attempt to use thumbnails
        try {
          Context context 
          = activity.getApplicationContext();
          Resources res 
          = context.getResources();
          
          if (preferBox && state != 1)
          {
            SAFFile box = emuLib.resolveFile(path + ".box");
            if (box.exists() && box.canRead()) {
              return new BitmapDrawable(res, box.readBitmap());
            }
          }
          
          SAFFile png = emuLib.resolveFile(path + ".png");
          if (png.exists() && png.canRead()) {
            return new BitmapDrawable(res, png.readBitmap());
          }

          if (!preferBox && state != 1)
          {
            SAFFile box = emuLib.resolveFile(path + ".box");
            if (box.exists() && box.canRead()) {
              return new BitmapDrawable(res, box.readBitmap());
            }
          }
        } catch (Exception ex) {
          return null;
        }
      }
      return null;
    } 

    // Queue box art loading; state 2 skips it unless 'cover' is set
    public boolean ensureLocal(
      boolean cover, 
      Runnable callback
    ) {
      // Items that cannot have box art are forced to state 1 and report false, meaning nothing was
      // queued.
      if (isFolder || path == null || isZipFile(path))
      {
        state = 1;
        return false;
      }
      else if (state != 2 || cover)
      {
        return cacheManager.enqueueBoxArt(
          path,
          getFileKey(),
          null,
          new FCItemTask(this, callback)
        );
      }
      else return true;
    }
    
    // Compare with another item
    public int compareTo(FCItem fci) 
    {
      // Items with a null name cannot be ordered and throw.
      if (name != null) {
        return name.compareToIgnoreCase(fci.name);
      }
      else throw new IllegalArgumentException();
    }

    // Reset flags so they can be recomputed again
    public void resetFlags() {
      flags = 0;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  
  /*** CONTENTS ENUMERATION HELPERS ***/

  private static boolean isZipFile(String fileName) {
    return fileName.matches("(?i).*\\.zip");
  }

  private List<FCItem> collectFiles(
    Pattern namePattern, Pattern typePattern, 
    SAFFile dir, List<FCItem> items)
  {
    // This method returns silently on interruption, and any listing exception skips the rest of
    // that folder. The search therefore yields partial results rather than failing.
    if (Thread.currentThread().isInterrupted()) {
      return items;
    }
    
    try {
      for(SAFFile file : dir.listFiles(namePattern, true))
      {
        if (file.isDirectory()) {
          collectFiles(namePattern, typePattern, file, items);
        }
        else if (typePattern == null || typePattern.matcher(file.getName()).matches()) {
          items.add(createItemFromFile(file));
        }
      }
    } catch(Exception x) {}
    
    return items;
  }
  
  private boolean extractZip(String zipPath)
  {
    SAFFile zip = saf.getFile(zipPath);
    ZipFile zf = null;
    ZipEntry ze = null;
    SAFFile gz = null;
    TypeInfo ti = null;
    OutputStream gzip = null;
    GZIPOutputStream gzo = null;
    InputStream zif = null;
    String outputPath = "";
    String resolvedPath = "";
    String found = null;

    try
    {
      resolvedPath = emuLib.resolveUri(zip.getFileUri(), false);
      if (resolvedPath == null) return false;
      zf = new ZipFile(resolvedPath);
      for(Enumeration<? extends ZipEntry> e = zf.entries();
          e.hasMoreElements();
          )
      {
        ze = e.nextElement();
        if (ze.isDirectory()) continue;
        TypeInfo match = findTypeInfo(ze.getName());
        /* ZIP files inside the archive are not runnable contents,
           so keep looking past them. */
        if (match != null && !match.packageName.equals("com.dalbenor.zip")) {
          ti = match;
          break;
        }
      }
      if (ti == null) return false; // Unsupported archive
      
      // Only the entry's base name is used, so "dir/game.gba" extracts to "game.gba.gz" next to
      // the archive.
      found = ze.getName().replaceFirst("^.*/", "");
      SAFFile target = saf.getFile(zip.getParentPath()).getChild(found + ".gz");
      gz = emuLib.resolveFile(target.getPath());
      
      // An earlier extraction is reused as is, even if it was interrupted. On a thread failure the
      // message-2 branch deletes the file, but only when the activity is not finishing.
      if (gz.exists()) // Run existing GZ file instead of the archive
      return runFile(gz.getPath());
      
      gzip = gz.openOutputStream();
      // If openOutputStream() returns null, the write is retried through the content path form of
      // the same location.
      if (gzip == null) // If relative resolve failed, retry with a full path
      {
        gz = new SAFFile(activity, emuLib.getContentPath(gz.getPath()));
        gzip = gz.openOutputStream();
      }
      
      if (gzip == null) return false; // If write access is impossible
      
      zif = zf.getInputStream(ze);
      gzo = new GZIPOutputStream(gzip);
      outputPath = gz.getPath();
      byte[] buffer = new byte[16384];

      final InputStream input = zif;
      final GZIPOutputStream output = gzo;
      final ZipFile archive = zf;
      final ProgressDialog progress = new ProgressDialog(activity);
      // This handler is created on the calling thread's looper and runs all dialog and file
      // operations there. Message 0 = progress, 1 = done (run the .gz), 2 = failed (delete the
      // partial output).
      final Handler handler = new Handler() {
        public void handleMessage(Message msg) 
        {
          if (activity.isFinishing()) return;
          switch (msg.what) {
          case 0:
            progress.incrementProgressBy(msg.arg1);
            break;
          case 1:
            progress.dismiss();
            runFile((String)msg.obj);
            break;
          case 2:
            progress.dismiss();
            (new File((String)msg.obj)).delete();
            break;
          }
        }
      };
      progress.setCancelable(false);
      progress.setMessage(
        activity.getString(
          R.string.Unzipping
        ).replace("XXX", gz.getName())
      );
      progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progress.setProgress(0);
      // The progress max is in KiB. The entry size is cast to int before dividing, so sizes of 2
      // GiB or more overflow. An unknown size of -1 gives a max of 0.
      progress.setMax((int)ze.getSize()/1024);
      progress.show();
      final String path = outputPath;
      final byte[] buf = buffer;

      Thread unzipThread = new Thread(new Runnable()
      {
        public void run() {
          try {
            int unzipped = 0;
            // Each chunk reports unzipped/1024 KiB of progress. Reads under 1024 bytes report 0,
            // so the bar can end below its max.
            while ((unzipped = input
                  .read(buf)) > 0) {
              output.write(buf, 0, unzipped);
              handler.sendMessage(
                handler.obtainMessage(
                  0, unzipped/1024, 0
                )
              );
            }
            input.close();
            output.close();
            handler.sendMessage(
              handler.obtainMessage(
                1, path
              )
            );
          } catch (Exception  x) {
            try { output.close(); } catch (Exception e) {}
            handler.sendMessage(
              handler.obtainMessage(
                2, path
              )
            );
          } finally {
            try { archive.close(); } catch (Exception e) {}
          }
        }
      });
      unzipThread.start();
      zf = null; // The thread closes it
      return true;
    }
    catch (Exception x)
    {
      Log.e("emulib", 
        "UNZIP: Failed unzipping: " 
      + x.toString()
      );
    }
    finally
    {
      if (zf != null) try { zf.close(); } catch (Exception e) {}
    }
    
    // Remove the partially written file
    if (gz != null) gz.delete();
    
    return false;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  
  /*** PUBLIC METHODS ***/

  // Deletes files associated with the given ROM, as selected by the flags,
  // from the ROM's folder and the data folder. Returns the number deleted.

  public int deleteAssociatedFiles(String romPath, int flags)
  {
    ArrayList<String> associated = new ArrayList<String>();
    SAFFile rom = saf.getFile(romPath);
    SAFFile romDir = saf.getFile(rom.getParentPath());
    SAFFile dataDir = saf.getFile(emuLib.getDataDir());
    int count = 0;
    String fname = rom.getName();

    // Collect the file itself and its .mid, .png and .box files
    if ((flags & 0x00100000) != 0)
      associated.add(fname);
    if ((flags & 0x00000010) != 0)
      associated.add(fname + ".mid");
    if ((flags & 0x00000040) != 0)
      associated.add(fname + ".png");
    if ((flags & 0x00080000) != 0)
      associated.add(fname + ".box");

    // Collect all the rest
    if (fname.matches("^.*\\.[^/\\.]*$"))
    {
      if ((flags & 0x00020000) != 0)
        associated.add(fname.replaceAll("\\.[^/\\.]*$", ".sta")); // Save states
      if ((flags & 0x00000002) != 0)
        associated.add(fname.replaceAll("\\.[^/\\.]*$", ".cht")); // Cheats
      if ((flags & 0x00000001) != 0)
        associated.add(fname.replaceAll("\\.[^/\\.]*$", ".sav")); // Battery saves
      if ((flags & 0x00000080) != 0)
        associated.add(fname.replaceAll("\\.[^/\\.]*$", ".pal")); // Palettes
      if ((flags & 0x00000004) != 0)
        associated.add(fname.replaceAll("\\.[^/\\.]*$", ".ips")); // Patches
    }
    else /* if this is a base filename, append the same stuff
            without extension replacement */
    {
      if ((flags & 0x00020000) != 0)
        associated.add(fname + ".sta"); // Save states
      if ((flags & 0x00000002) != 0)
        associated.add(fname + ".cht"); // Cheats
      if ((flags & 0x00000001) != 0)
        associated.add(fname + ".sav"); // Battery saves
      if ((flags & 0x00000080) != 0)
        associated.add(fname + ".pal"); // Palettes
      if ((flags & 0x00000004) != 0)
        associated.add(fname + ".ips"); // Patches
    }

    // Each candidate is deleted in both the ROM folder and the data folder, so one name can add up
    // to 2 to the count.
    for(String relPath : associated)
    {
      if (romDir.getChild(relPath).delete()) ++count; // ROM folder
      if (dataDir.getChild(relPath).delete()) ++count; // Data folder
    }
    
    associated.clear();
    
    // Delete matching .frz/.png files
    if ((flags & 0x00040000) != 0)
    {
      // Regex metacharacters in the file name are escaped so the name matches literally. For
      // example, "a.b" becomes "a\.b.*\.(frz|png)(\.\d+)?", which also matches numbered snapshots
      // such as "a.b.frz.3".
      Pattern p = Pattern.compile(fname
      .replaceAll("[\\^\\$\\[\\]\\(\\)\\.\\*\\+\\\\\\{\\}\\|]","\\\\$0")     
      + ".*\\.(frz|png)(\\.\\d+)?"
      );
      count += romDir.deleteMatching(p)
             + dataDir.deleteMatching(p);
    }
    
    return count;
  }
  
  // Pass an activity result to SAF
  public Uri getActivityResultUri(int requestCode, int resultCode, Intent data) {
    return saf.completeFolderRequest(requestCode, resultCode, data);
  }
  
  // Create an item from the given text strings and an icon
  public FCItem createItem(int icon, String text_name,
                                         String text_info, int id)
  {
    FCItem result = new FCItem(text_name, text_info, null, icon);
    result.setMenuId(id);
    return result;
  }

  // Create an item from the given file object
  public FCItem createItemFromFile(SAFFile file) {
    return new FCItem(file, useTitles);
  }
  
  // Create an item from a cached entry
  public FCItem createItemFromEntry(FileMetadata entry) {
    return new FCItem(entry);
  }
  
  // Get a file wrapper object from the content URI
  public SAFFile getFileFromUri(Uri uri) {
    return saf.getFile(uri);
  }

  // Get a file wrapper object from the given path
  public SAFFile getFile(String path) {
    return saf.getFile(path);
  }

  // Transposes menu into FCItem list
  public List<FCItem> getMenuItems(int resId)
  {
    final List<FCItem> items
    = new ArrayList<FCItem>();
    
    // A PopupMenu provides the Menu to inflate into
    final Menu menu 
    = new PopupMenu(activity, null).getMenu();
    
    activity.getMenuInflater().inflate(resId, menu);
    
    for(int i = 0; i < menu.size(); ++i)
    {
      MenuItem mi 
      = menu.getItem(i);
      
      if (!mi.isVisible()) continue;
      
      final CharSequence title = mi.getTitle();
      // Tooltip text exists only from API 26 and becomes the item's info text.
      final CharSequence tooltip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                             && mi.getTooltipText() != null 
                          ?  mi.getTooltipText()
                          : null;
      FCItem item = new FCItem(
        title.toString(), 
        tooltip==null? null : tooltip.toString(), 
        null, mi.getIcon()
      );
      item.setCheckable(mi.isCheckable());
      item.setChecked(mi.isChecked());
      item.setMenuId(mi.getItemId());
      items.add(item);
    }
    
    return items;
  }
  
  // Search for files that match the given 'name' and 'type' criteria
  public List<FCItem> searchFiles(String name, String type) 
  {
    // The user text is compiled as a raw regex, and any .zip is also accepted so archives show up
    // in results. A malformed pattern throws PatternSyntaxException out of this method.
    Pattern fileName = name == null || name.length() == 0?
               null : Pattern.compile("(" + name + ")|(.*\\.(?i)zip)");
    Pattern fileType = type == null || type.length() == 0?
               null : Pattern.compile("(?i).*" + type + ".*");
    List<FCItem> files = new ArrayList<FCItem>();

    // Recursively collect files from all available storage areas
    for(SAFFile f : SAFFile.listStorageRoots(activity))
    {
      Log.i("emulib", "SearchFiles(): Searching '" + f.getPath() + "'...");
      collectFiles(fileName, fileType, f, files);
      // A null return signals cancellation, and searchFilesAsync then posts no result.
      // Interruption is also checked inside collectFiles() before each folder.
      if (Thread.currentThread().isInterrupted()) return null;
    } 

    Collections.sort(files, sortByDate ? ByDateComparator : ByNameComparator);
    return files;
  }
  
  // Stop the cache manager's worker
  public void stopCache() 
  {
    if (cacheManager != null) {
      cacheManager.stopWorker();
    }
  }
  
  // Begin the search for files matching the given criteria, with inline progress display
  public void searchFilesAsync(String name, String type, Handler handler) 
  {
    final String searchName = name, searchType = type;
    final Handler resultHandler = handler;
    final ProgressDialog progress = new ProgressDialog(activity);
    
    progress.setCancelable(true);
    progress.setTitle(activity.getString(R.string.SearchingFiles));
    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progress.setMessage(activity.getString(R.string.PleaseWait));

    final Thread thread = new Thread()
    {
      public void run()
      {
        List<FCItem> result = searchFiles(searchName, searchType);
        // This runs on the worker thread. The dialog is dismissed from here, and nothing is posted
        // once the activity is finishing.
        if (!activity.isFinishing()) {
          progress.dismiss();
          if (result != null) {
            resultHandler.sendMessage(resultHandler.obtainMessage(1, result));
          }
        }
      }
    };
    
    // Cancelling only interrupts the thread. The search stops at its next interruption check.
    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface di) {
        di.dismiss();
        thread.interrupt();
      }
    });
    
    progress.show();
    thread.start();
  }
  
  // Set whether "." files should be excluded
  public void setHideDotFiles(boolean doHide) {
    hideDotFiles = doHide;
  }

  // Set item's check state from the menu
  public boolean setItemChecked(List<FCItem> items, 
                                int menuId, boolean checked)
  {
    // Only the first item with this menu id is updated.
    for(FCItem item : items) {
      if (item.getMenuId() == menuId) {
        item.setChecked(checked);
        return true;
      }
    }
    return false;
  }

  // Find a TypeInfo structure associated with the given filename
  public TypeInfo findTypeInfo(String fileName)
  {
    for (TypeInfo ti : typeInfos) {
      if (ti.matchesName(fileName)) {
        return ti;
      }
    }
    return null;
  }

  // List the contents of the given directory
  public List<FCItem> listFiles(final SAFFile dir)
  {
    if (dir == null) return new ArrayList<FCItem>();
    
    List<FCItem> folders = new ArrayList<FCItem>(),
                 files   = new ArrayList<FCItem>();
    FCFilter filter = new FCFilter();
    
    try {
      for(SAFFile de : dir.listFiles(filter.getPattern(), true))
      {
        if (de.isDirectory()) {
          folders.add(createItemFromFile(de));
        }
        else if (!hideDotFiles || !de.getName().startsWith(".")) {
          files.add(createItemFromFile(de));
        }
      }
    } catch (Exception ex) {
      // Log the failure and show a message
      Log.e("emulib", "Failed listing '" + dir.getPath() + "': " + ex.toString());
      activity.runOnUiThread(new Runnable() {
        public void run() {
          Toast.makeText(activity.getBaseContext(), 
                        "Android denied listing " + dir.getName(),
                        Toast.LENGTH_SHORT).show();
        }
      });
    }

    Collections.sort(folders, sortByDate 
    ? ByDateComparator : ByNameComparator);
    Collections.sort(files, sortByDate 
    ? ByDateComparator : ByNameComparator);
    // Folders always come before files, and each group is sorted separately.
    folders.addAll(files);

    return folders;
  }

  // Clear the cache manager's queue
  public void pauseCache()
  {
    if (cacheManager != null) {
      cacheManager.clearQueue();
    }
  }

  // Changes the icon used for folders
  public void setFolderIcon(int iconId) {
    folderIcon = iconId;
  }

  // Should titles be loaded from the databases?
  public void setUseTitles(boolean value) {
    useTitles = value;
  }

  // Create the "no file" item
  public FCItem createNoFileItem() 
  {
    return new FCItem(
      "NO FILE", activity.getString(R.string.RunNoFile), 
      null, emuLib.getAppIconRes()
    );
  }

  // Create an item from the path
  public FCItem createItemFromPath(String pathName)
  {
    return new FCItem(saf.getFile(pathName), useTitles);
  }

  // Sets icon for the 'revert' items
  public void setRevertIcon(int iconId) {
    revertIcon = iconId;
  }

  // Should files be listed by date?
  public void setSortByDate(boolean value) {
    sortByDate = value;
  }

  // Create "revert" item
  public FCItem createParentItem(String parentPath)
  {
    // An empty or null parent means there is no ".." entry.
    return parentPath == null || parentPath.equals("") ? null :
           new FCItem("..", activity.getString(R.string.ParentFolder), 
                      parentPath, revertIcon);
  }

  // Retrieve list of the root directories available
  public List<FCItem> getRootItems()
  {
    List<FCItem> roots = new ArrayList<FCItem>();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      StorageManager sm = (StorageManager)
        activity.getSystemService(Context.STORAGE_SERVICE);
      
      for(StorageVolume sv : sm.getStorageVolumes()) 
      {
        Intent i = sv.createOpenDocumentTreeIntent();
        // The volume's root URI is read from the extra of its document-tree intent. Volumes
        // without one are skipped.
        Uri root = i.getParcelableExtra("android.provider.extra.INITIAL_URI");
        
        if (root != null) 
        {
          SAFFile dir = saf.getFile(root);
          
          // Unreadable volumes are still listed, so that picking one can start the access request.
          if (dir.canRead()) {
            roots.add(
              new FCItem(
                sv.getDescription(activity),
                "Volume", 
                root.toString(),
                folderIcon
              )
            );
          }
          else {
            // Offer access request only
            roots.add(
              new FCItem(
                sv.getDescription(activity),
                "Click to grant access!", 
                root.toString(),
                folderIcon
              )
            );
          }
        }
      }
    }
    else
    {
      final File[] files = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT 
                         ? activity.getExternalFilesDirs(null)
                         : new File[] { activity.getExternalFilesDir(null) };
      if (files != null)
      {
        for(File file : files)
        {
          if (file == null) continue;
          
          // Everything from "/Android/" onwards is cut off, leaving the volume root, e.g.
          // ".../0/Android/data/x/files" becomes ".../0".
          String mainDir = 
            file.getAbsolutePath()
                .replaceAll("\\/Android\\/.*", "");
          FCItem item = new FCItem(saf.getFile(mainDir), false);
          item.name = mainDir;
          roots.add(item);
        }
      }
    }

    String dataDir = emuLib.getDataDir();

    if (dataDir != null)
    {
      FCItem item = new FCItem(saf.getFile(dataDir), false);
      item.name = dataDir;
      roots.add(item);
    }
    
    return roots;
  }

  // Retrieve the items of the given directory
  public List<FCItem> getItemsForPath(String path) 
  {
    if (path == null || path.equals("")) 
    {
      return getRootItems();
    }
    
    SAFFile dir = saf.getFile(path);
    
    // For a readable folder, only the parent item is returned. Any other path falls back to the
    // root list.
    if (dir.canRead() && dir.isDirectory())
    {
      FCItem parent = createParentItem(path);
      if (parent==null) return getRootItems();
      List<FCItem> list = new ArrayList<FCItem>();
      list.add(parent);
      return list;
    }
    else return getRootItems();
  }

  // Resolve the 'content://' path
  public String resolvePath(String path)
  {
    if (path == null || path.equals("")) {
      return null;
    }
    else if (!path.startsWith("content://")) {
      return path;
    }
    else {
      Uri uri = saf.pickFolder(Uri.parse(path));
      return uri == null ? null : uri.toString();
    }
  }

  // Run the given file
  public boolean runFile(String path)
  {
    Uri data = Uri.EMPTY;
    String pkg 
    = activity.getPackageName();
    String cls 
    = pkg.equals("com.dalbenor.emu")
    ? "com.dalbenor.vgba.MainActivity" 
    : "com.dalbenor.emulib.MainActivity";
    
    if (path != null && !path.equals("")) 
    {
      TypeInfo ti = findTypeInfo(path);
      if (ti == null) return false;
      // Zip archives are extracted to a .gz first, and the .gz is run once unzipping finishes.
      if (ti.packageName.equals("com.dalbenor.zip")) {
        return extractZip(path);
      }
      data = saf.getFile(path).toContentUri();
      
      // A handler in another package is replaced by whatever installed variant
      // resolveInstalledPackage() returns. Only the combined package launches a type-specific
      // activity class.
      if (!ti.packageName.equals(pkg)) {
        pkg = emuLib.resolveInstalledPackage(ti.packageName);
      }
      cls = pkg.equals("com.dalbenor.emu")
          ? ti.activityClass
          : "com.dalbenor.emulib.MainActivity";
    }
    
    Intent intent = new Intent(Intent.ACTION_VIEW, data).setClassName(pkg, cls);

    // The build only launches if the library's dex checksum equals the check_code resource. That
    // integer is masked with 0xFFFFFFFFL to compare it as an unsigned 32-bit value, so a negative
    // resource int still matches. On a mismatch the activity is finished, but the intent below is
    // still started.
    if (emuLib.getDexCrc()
        != (activity.getResources().getInteger(R.integer.check_code) & 0xFFFFFFFFL)) {
        activity.finish(); // Integrity check failed
    }
    
    try {
      activity.startActivityForResult(intent, 0);
      Log.i("emulib", "RUN-FILE: Intent = " + intent.toString());
      return true;
    }
    catch (Exception x) {
      emuLib.openStore(pkg, activity.getString(R.string.NoHandler_Msg));
      Log.e("emulib", "RUN-FILE: Failed starting: " + x.toString());
      return false;
    }
  }

  // Set the section label for folder entries
  public void setFolderLabel(String label) {
    folderLabel = label;
  }

  // Equivalent to deleteAssociatedFiles(romPath, 0xFFFFFF)
  public int deleteAllAssociatedFiles(String romPath) {
    // 0xFFFFFF sets every bit used by deleteAssociatedFiles, including the ROM itself (0x100000),
    // so the ROM file is deleted too.
    return deleteAssociatedFiles(romPath, 0xFFFFFF);
  }
  //////////////////////////////////////////////////////////
  
}
/////////////////////////////////////////////////////////////////////////////
