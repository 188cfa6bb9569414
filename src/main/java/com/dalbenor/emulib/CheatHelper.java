package com.dalbenor.emulib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

public class CheatHelper {

	public static String getCheatsDir(Context ctx) {
		return EMULib.getStoragePath(ctx) + "/Cheats";
	}

	public static String findCheatsRoot(Context ctx, String subdir) {
		final String rootDatName = subdir == null ? "ROOT.chts" : subdir + "/ROOT.chts";

		String cheatsRoot = null;
		SAFFile extPath = new SAFFile(ctx, EMULib.getStoragePath(ctx));

		// Is there ROOT.chts at the root?
		if (extPath.getChild(rootDatName).isFile())
			cheatsRoot = extPath.getPath();

		// Turns out no, so let's look in one directory deep
		if (cheatsRoot == null)
			for (SAFFile child : extPath.listDirectories())
				if (child.isDirectory() && child.getChild(rootDatName).isFile()) {
					cheatsRoot = child.getPath();
					break;
				}

		// Look in the default Downloads directory to see if there is a zip we can extract
		SAFFile cheatsZip = null, dlPath = new SAFFile(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS));

		// On Android Q+, resolve the Downloads directory through the storage volume's document tree URI
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			StorageManager stgManager = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
			StorageVolume stgVolume = stgManager.getStorageVolume(new File(dlPath.getPath()));
			Intent intent = stgVolume != null ? stgVolume.createOpenDocumentTreeIntent() : null;
			Parcelable uri = intent != null ? intent.getParcelableExtra("android.provider.extra.INITIAL_URI") : null;
			if (uri != null) {
				SAFFile extDownloads = new SAFFile(ctx, (Uri) uri);
				dlPath = extDownloads.getChild(dlPath.getName());
			}
		}

		// dlPath may be null if the Downloads folder has no matching child under the document
		// tree.
		cheatsZip = dlPath != null ? dlPath.getChild(getCheatsZipName(ctx)) : null;

		if (cheatsRoot == null) {
			cheatsRoot = getCheatsDir(ctx);
		} else {
			SAFFile cheatsRootDat = new SAFFile(ctx, cheatsRoot + "/" + rootDatName);
			// Check if we think we have older contents and if there's something better to extract
			// If there isn't, return early
			if (cheatsZip == null || !cheatsZip.isFile() || !cheatsRootDat.isFile() || cheatsZip.lastModified() <= cheatsRootDat.lastModified())
				return cheatsRoot;
		}

		// Try to import the best zip we found
		if (cheatsZip == null || !EMULib.extractZip(ctx, cheatsRoot, cheatsZip.getPath()))
			return null;

		// Check so that everything got imported properly
		if (!new SAFFile(ctx, cheatsRoot).getChild(rootDatName).isFile())
			return null;

		return cheatsRoot;
	}

	public static String getCheatsZipName(Context ctx) {
		return EMULib.getAppLabel(ctx) + "-Cheats.zip";
	}

	// Check that the zip's filename is right and then extract it
	public static boolean importCheatsZip(Context ctx, String path) {
		// Only a zip named after the app label is accepted. The path is URL-decoded before
		// checking.
		if (path == null || !Uri.decode(path).endsWith("/" + getCheatsZipName(ctx)))
			return false;
		return EMULib.extractZip(ctx, getCheatsDir(ctx), path);
	}
}
