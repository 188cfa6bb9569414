package com.dalbenor.emulib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.util.Hashtable;

/**
  *<p>   Handles storage permissions and Storage Access Framework folder access.</p>
  *<p>   Folder requests complete asynchronously: the Activity must pass its
  *      onActivityResult() data on to {@link #completeFolderRequest}.</p>
  */
public class SAF {
  private Uri                      treeUri=null;
  private Activity                 activity=null;
  private Hashtable<String,Object> treeUris=new Hashtable<>();

  /**
    *<p>   Checks for full storage access: always granted before Android 6,
    *      all-files access on Android 11 and later, otherwise both read and write
    *      external storage permissions.</p>
    *@param  activity     Activity caller.
    *@return true if full storage access is granted
    */
  public static boolean hasStoragePermission(Activity activity) {
    // Before Android 6 permissions are granted at install time, so no runtime check is needed.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      return true;
    }
    else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      // On Android 11 and later only all-files access counts; the old read and write permissions
      // are not checked.
      return android.os.Environment.isExternalStorageManager();
    }
    return(activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
  }

  /**
    *<p>   Checks whether the manifest requests the full storage access permission
    *      (MANAGE_EXTERNAL_STORAGE on Android 11 and later, WRITE_EXTERNAL_STORAGE before).</p>
    *@return true if the permission is declared
    */
  public static boolean declaresStoragePermission(Activity activity) {
    try {
      boolean          result = false;
      PackageInfo      pinfo  = activity.getPackageManager().getPackageInfo(activity.getPackageName(),PackageManager.GET_PERMISSIONS);
      String          needed  = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R ? Manifest.permission.MANAGE_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE;

      // requestedPermissions is null when the manifest requests nothing; the resulting exception
      // is caught and gives false.
      for (String perm : pinfo.requestedPermissions)
        if (perm.equals(needed)) {
          result = true;
          break;
        }
      return result;
    }
    catch (Exception e) { }
    return false;
  }

  /**
    *<p>   Requests full storage access if not granted yet: opens the all-files access
    *      settings on Android 11 and later, otherwise asks for the storage permissions.
    *      The answer arrives in onActivityResult() or onRequestPermissionsResult().</p>
    *@param  activity     Activity caller.
    *@return true if access is already granted
    */
  @SuppressWarnings("deprecation")
  public static boolean requestStoragePermission(Activity activity) {
    if (hasStoragePermission(activity))
      return true;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
      intent.setData(Uri.fromParts("package",activity.getPackageName(),null));
      // The same request code serves both paths, so the caller can use one code in
      // onActivityResult and in onRequestPermissionsResult.
      activity.startActivityForResult(intent,107396847);
    }
    else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
      activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},107396847);
    // All cases fall through for onActivityResult or onRequestPermissionsResult callbacks.
    return false;
  }

  public SAF(Activity activity) {
    this.activity = activity;
    treeUri       = null;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
      for (UriPermission uperm : activity.getContentResolver().getPersistedUriPermissions())
        Log.i("emulib","Permission ["+(uperm.isReadPermission() ? "R" : "-")+(uperm.isWritePermission() ? "W" : "-")+"]: "+uperm.getUri());
    }
  }

  /**
    *<p>   Requests a folder using the Storage Access Framework.</p>
    *<p>   If the folder is not already accessible, opens the document tree picker;
    *      the result arrives in onActivityResult().</p>
    *@param  treePath   Initial folder, may be null.
    *@return <code>Uri</code> of the folder if already accessible, else null
    */
  public Uri requestFolder(Uri treePath) {
    // When the folder is already readable it is returned at once and the picker is not opened.
    Uri treeReturn = acceptFolderUri(treePath);
    if (treeReturn == null) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        Log.i("emulib","SAF.requestFolder('"+treePath+"'): Opening document tree...");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag allows completeFolderRequest to keep the grant after the app
        // restarts.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // EXTRA_INITIAL_URI exists only from Android 8 on; the picker opens at its default
        // location on older versions.
        if (treePath!=null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
          intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,treePath);
        try {
          activity.startActivityForResult(intent,115850991);
        }
        catch (Exception e) {
          Log.e("emulib","SAF.requestFolder('"+treePath+"'): "+e.toString());
        }
        // async, didn't get it yet
        treeReturn= null;
      }
      else {
        Log.i("emulib","SAF.requestFolder('"+treePath+"'): Not permitted to access.");
      }
    }
    return treeReturn;
  }

  /**
    *<p>   Handles the result of the document tree picker opened by {@link #requestFolder}
    *      and persists the granted permission.</p>
    *@param  requestCode  From Activity.onActivityResult
    *@param  resultCode   From Activity.onActivityResult
    *@param  data         From Activity.onActivityResult
    *@return      the granted folder <code>Uri</code>, or null
    */
  public Uri completeFolderRequest(int requestCode, int resultCode, Intent data) {
    Uri treeGood = null;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      // Results for other request codes, cancelled picks and null data all return null and leave
      // the grant alone.
      if (requestCode == 115850991) {
        if (resultCode == Activity.RESULT_OK) {
          // Get Uri from Storage Access Framework.
          treeUri = (data != null) ? data.getData() : null;
          if (treeUri != null) {
            treeGood = treeUri;
            Log.i("emulib","SAF.completeFolderRequest(): Got permission for '"+treeUri+"'.");
            // Only read and write bits may be passed to takePersistableUriPermission; other flags
            // in the result are masked off.
            int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.getContentResolver().takePersistableUriPermission(treeUri,flags);
          }
        }
      }
    }
    return treeGood;
  }

  /**
    *<p>   Accepts a folder <code>Uri</code> if it is a readable tree.
    *      A "/root/..." form is converted to the "/tree/..." form first.</p>
    *@param  treePath    Folder <code>Uri</code>, may be null.
    *@return <code>Uri</code> of the folder if accepted, else null
    */
  public Uri acceptFolderUri(Uri treePath) {
    Uri       treeReturn = null;
    if (treePath!=null) {
      // Example: ".../root/primary" becomes ".../tree/primary%3A"; the encoded colon marks the
      // root of that volume in tree form.
      Uri myUri = Uri.parse(treePath.toString().replaceAll("/root/(.+)$","/tree/$1%3A"));
      if (DocumentsContract.isTreeUri(myUri)) {
        SAFFile treeFile = getFile(myUri);
        // Only a tree that can actually be read is accepted; a grant that has been revoked fails
        // here and returns null.
        if (treeFile.canRead()) {
          Log.i("emulib","SAF.requestFolder('"+treePath+"'): SAFFile.canRead() says YES.");
          treeReturn = myUri;
          treeUri    = myUri;
        }
      }
    }
    return treeReturn;
  }

  /**
    *<p>   Returns a SAFFile for a file name.</p>
    *@param  name     Any valid filename.
    *@return <code>SAFFile</code> instance at that file
    */
  public SAFFile getFile(String name) {
    return new SAFFile(activity,name);
  }

  /**
    *<p>   Convenience method for {@link #hasStoragePermission}.</p>
    */
  public boolean hasFullAccess() {
    return hasStoragePermission(activity);
  }

  /**
    *<p>   Returns a SAFFile for a <code>Uri</code>.</p>
    *@param  uri      Any valid <code>Uri</code>.
    *@return <code>SAFFile</code> instance at that file
    */
  public SAFFile getFile(Uri uri) {
    return new SAFFile(activity,uri);
  }

  /**
    *<p>   Convenience method for {@link #declaresStoragePermission}.</p>
    */
  public boolean hasDeclaredAccess() {
    return declaresStoragePermission(activity);
  }

  /**
    *<p>   Convenience method for {@link #requestStoragePermission}.</p>
    */
  public boolean requestFullAccess() {
    return requestStoragePermission(activity);
  }

  /**
    *<p>   Gets access to a folder. If full access is declared but not granted and the folder
    *      is not accessible yet, asks the user whether to allow all-files access or to choose
    *      the folder; otherwise requests the folder directly.</p>
    *@param  treePath   Folder <code>Uri</code>, may be null.
    *@return <code>Uri</code> of the folder if already accessible, else null
    */
  public Uri pickFolder(final Uri treePath) {
    Uri treeReturn = null;
    // The dialog is offered only if the manifest declares full access but it has not been granted;
    // otherwise the folder is requested directly.
    if (!hasFullAccess() && hasDeclaredAccess()) {
      treeReturn =  acceptFolderUri(treePath);
      if (treeReturn == null) {
        // Offer all-files access or folder selection
        final Resources res = activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(     res.getString(R.string.AllowAllFiles_Title));
        builder.setMessage(   res.getString(R.string.AllowAllFiles_Msg));
        builder.setCancelable(true);
        builder.setPositiveButton(res.getString(R.string.AccessAllFiles),new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog,int id) {  requestFullAccess();  dialog.dismiss(); } });
        // Choosing the folder cancels the dialog, so the cancel listener below handles that button
        // and also back or touching outside.
        builder.setNegativeButton(res.getString(R.string.ChooseFolder),  new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog,int id) {  dialog.cancel(); } });
        // Cancelling by any means opens the folder picker; the all-files button only dismisses, so
        // the picker is not opened after it.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { requestFolder(treePath);  dialog.dismiss(); } });
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    }
    else
      treeReturn = requestFolder(treePath);
    // Null is returned whenever the answer comes later through the dialog, the picker or the
    // settings screen.
    return treeReturn;
  }
}
