/*
 * Presents one file-like API over either a plain java.io.File or a Storage Access Framework
 * document Uri, holding at most one of the two; with neither, the object is an invalid handle
 * whose queries return false, 0, empty or null. The constructors normalise their input: "file" or
 * authority-less URIs become File objects, "/root/" content URIs are rewritten to tree URIs, and
 * bare tree URIs are turned into document URIs inside that tree. For Uri-backed objects, metadata
 * is queried lazily through loadMetadata, cached by readCursor, and re-read only after invalidate.
 * Listing, copying, deleting and stream opening build on those primitives and branch on whichever
 * of file or uri is set.
 */
package com.dalbenor.emulib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SAFFile {
    /**
     * Needed only for Uri-backed objects, to reach the ContentResolver and check permissions; the
     * File constructor leaves it null.
     */
    private Context context = null;
    private Uri uri = null;
    private File file = null;
    /**
     * True once a metadata query has finished, even if it found no document, so a missing document
     * is not queried again until invalidate().
     */
    private boolean loaded;
    /**
     * Set from whether the document ID column was non-null in the last accepted row.
     */
    private boolean exists;
    private String displayName;
    private String mimeType;
    /**
     * Raw COLUMN_FLAGS bitmask; isVirtual tests it.
     */
    private long flags;
    private long size;
    private long lastModified;

    /**
     * Column order matters: readCursor() and listFiles() read these by index, 0 to 5.
     */
    private static final String[] projection = new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
    };

    /**
     * Creates an invalid handle: exists() and isDirectory() are false, and getPath() and getName()
     * return null.
     */
    public SAFFile() {
        this.reset();
    }

    public SAFFile(Context context, String fileName) {
        this.context = context;
        this.reset();
        try {
            if (fileName != null && !fileName.equals("")) {
                // A leading "/" marks a plain filesystem path; any other string is parsed as a
                // URI.
                uri = fileName.startsWith("/") ? null : Uri.parse(fileName);
                if (uri != null) {
                    // A "file" URI, or one without an authority, refers to local storage and is
                    // kept as a File built from its path.
                    if (uri.getScheme().equals("file") || uri.getAuthority().isEmpty()) {
                        file = new File(uri.getPath());
                        uri = null;
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uri.getScheme().equals("content")) {
                        // Turn a "/root/" URI into a tree URI
                        if (uri.getPath().startsWith("/root/")) {
                            uri = Uri.parse(uri.toString().replaceAll("/root/(.+)$", "/tree/$1%3A"));
                        }
                        // Turn a bare tree URI into a document URI within that tree
                        if (uri != null && DocumentsContract.isTreeUri(uri) && !DocumentsContract.isDocumentUri(context, uri)) {
                            try {
                                // Example: a tree URI ".../tree/primary%3A" whose tree document ID
                                // is "primary:" becomes ".../tree/primary%3A/document/primary%3A".
                                uri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                            } catch (Exception e) {
                                // If the tree document ID cannot be extracted, the object becomes
                                // an invalid handle rather than keeping a tree-only URI.
                                uri = null;
                            }
                        }
                    }
                }
                else {
                    file = new File(fileName);
                }
            } else {
                uri = null;
                file = null;
            }
        } catch (Exception e) {
            // Any parsing failure clears both fields, so the result is never half-initialised.
            Log.e("emulib", "SAFFile(FileName='" + fileName + "'): " + e.toString());
            file = null;
            uri = null;
        }
    }

    /**
     * Same normalisation as the String constructor, but starting from an already parsed Uri;
     * Uri.EMPTY is treated like null.
     */
    public SAFFile(Context context, Uri uri) {
        this.context = context;
        this.reset();
        try {
            if (uri != null && !Uri.EMPTY.equals(uri)) {
                if (uri.getScheme().equals("file") || uri.getAuthority().isEmpty()) {
                    file = new File(uri.getPath());
                    this.uri = null;
                }
                else {
                    this.uri = uri;
                    file = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uri.getScheme().equals("content")) {
                        // Turn a "/root/" URI into a tree URI
                        if (uri.getPath().startsWith("/root/")) {
                            // The "/root/" test reads the argument's path, while the rewrite is
                            // applied to this.uri, which at this point still equals the argument.
                            this.uri = Uri.parse(this.uri.toString().replaceAll("/root/(.+)$", "/tree/$1%3A"));
                        }
                        // Turn a bare tree URI into a document URI within that tree
                        if (this.uri != null && DocumentsContract.isTreeUri(this.uri) && !DocumentsContract.isDocumentUri(context, this.uri)) {
                            try {
                                this.uri = DocumentsContract.buildDocumentUriUsingTree(this.uri, DocumentsContract.getTreeDocumentId(this.uri));
                            } catch (Exception e) {
                                this.uri = null;
                            }
                        }
                    }
                }
            } else {
                file = null;
                this.uri = null;
            }
        } catch (Exception e) {
            Log.e("emulib", "SAFFile(URI='" + uri + "'): " + e.toString());
            file = null;
            this.uri = null;
        }
    }

    /**
     * Wraps the File as is, with no Context; every operation on it takes the File branches.
     */
    public SAFFile(File file) {
        this.file = file;
        this.uri = null;
        this.reset();
    }

    /**
     * Gathers candidate storage roots. On Android Q and later, each storage volume's initial
     * document-tree URI is used; on older versions, each app-specific external files directory is
     * cut back to its volume root. The path from EMULib.getStoragePath is always appended last
     * when it is non-null.
     */
    public static ArrayList<SAFFile> listStorageRoots(Context context) {
        ArrayList<SAFFile> roots = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> volumes = sm.getStorageVolumes();
            for (StorageVolume vol : volumes) {
                Intent intent = vol.createOpenDocumentTreeIntent();
                // Reads the initial-location extra (DocumentsContract.EXTRA_INITIAL_URI) that the
                // volume's open-tree intent carries.
                Uri uri = intent.getParcelableExtra("android.provider.extra.INITIAL_URI");
                if (uri != null)
                    roots.add(new SAFFile(context, uri));
            }
        }
        else {
            File[] files;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                files = context.getExternalFilesDirs(null);
            else
                files = new File[]{context.getExternalFilesDir(null)};
            if (files != null) {
                for (File f : files) {
                    if (f != null) {
                        String path = f.getAbsolutePath();
                        // Example: "/storage/emulated/0/Android/data/pkg/files" becomes
                        // "/storage/emulated/0".
                        path = path.replaceAll("\\/Android\\/.*", "");
                        roots.add(new SAFFile(context, path));
                    }
                }
            }
        }
        String storagePath = EMULib.getStoragePath(context);
        if (storagePath != null)
            roots.add(new SAFFile(context, storagePath));
        return roots;
    }

    /**
     * Closes and ignores null and checked exceptions, but lets RuntimeExceptions propagate.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch ( RuntimeException rethrown ) {
            throw rethrown;
        } catch ( Exception ignore ) {
        }
    }

    /**
     * Caches one row that follows the projection order. A row with a null MIME type is rejected
     * and returns false without touching the fields. Null numeric columns become 0.
     */
    private boolean readCursor(Cursor cursor) {
        if (cursor.isNull(2))
            return false;
        exists = !cursor.isNull(0);
        displayName = cursor.isNull(1) ? null : cursor.getString(1);
        mimeType = cursor.isNull(2) ? null : cursor.getString(2);
        flags = cursor.isNull(3) ? 0 : cursor.getLong(3);
        size = cursor.isNull(4) ? 0 : cursor.getLong(4);
        lastModified = cursor.isNull(5) ? 0 : cursor.getLong(5);
        loaded = true;
        return true;
    }

    /**
     * Returns the cache to its "not loaded, does not exist" state.
     */
    private void reset() {
        loaded = false;
        exists = false;
        displayName = null;
        mimeType = null;
        flags = 0;
        size = 0;
        lastModified = 0;
    }

    /**
     * Queries the provider at most once until invalidate(). File-backed and invalid handles always
     * get false because loaded stays false. An empty result or rejected row resets the fields but
     * marks them loaded, so callers see true with exists false. A thrown exception leaves loaded
     * false, so the result is false and the next call retries.
     */
    private boolean loadMetadata() {
        if (!loaded && uri != null) {
            Cursor cursor = null;
            ContentResolver resolver = context.getContentResolver();
            try {
                cursor = resolver.query(uri, projection, null, null, null);
                if (!cursor.moveToFirst() || !readCursor(cursor)) {
                    reset();
                    loaded = true;
                }
            } catch (Exception e) {
            } finally {
                closeQuietly(cursor);
            }
        }

        return loaded;
    }

    /**
     * Copies every non-directory child that matches the pattern and whose lastModified is strictly
     * greater than after into a same-named child of dst. Returns the number of successful copies.
     */
    public int copyFiles(SAFFile dst, final Pattern pattern, final long after) {
        int count = 0;
        Log.i("emulib", "Copying '" + pattern.toString() + "' from '" + getPath() + "' to '" + dst.getPath() + "'...");
        SAFFile[] files = listFiles(pattern, false);
        for (SAFFile f : files) {
            SAFFile df = dst.getChild(f.getName());
            // The timestamp test comes first, so copyTo, and its stream opening, runs only for
            // newer files.
            if (f.lastModified() > after && f.copyTo(df))
                count++;
        }
        return count;
    }

    /**
     * Deletes the non-directory children that match the pattern and returns how many deletions
     * succeeded.
     */
    public int deleteMatching(final Pattern pattern) {
        int count = 0;
        SAFFile[] files = listFiles(pattern, false);
        for (SAFFile f : files) {
            if (f.delete())
                count++;
        }
        return count;
    }

    /**
     * An existing non-directory gets an invalid child; a parent that does not exist still yields a
     * child path. Each child goes through the String constructor, so it is normalised again.
     */
    public SAFFile getChild(String name) {
        if (exists() && !isDirectory())
            return new SAFFile();
        try {
            if (file != null)
                return new SAFFile(new File(file.getAbsolutePath(), name));
            else if (uri != null) {
                String path = uri.toString();
                // Example: ".../document/primary%3A" plus "Games" gives
                // ".../document/primary%3AGames", because the volume root ID already ends in ':'.
                if (path.endsWith("%3A"))
                    return new SAFFile(context, path + Uri.encode(name));
                else if (path.contains("%3A"))
                    return new SAFFile(context, path + "%2F" + Uri.encode(name));
                else
                    return new SAFFile(context, path + "/" + Uri.encode(name));
            }
        }
        catch (Exception e) {
        }
        return new SAFFile();
    }

    public boolean canRead() {
        if (file != null)
            return file.canRead();
        else if (uri == null)
            return false;
        // A Uri is readable only with a granted read permission and metadata showing an existing
        // document that has a MIME type.
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED)
            return false;
        if (loadMetadata() && exists && !TextUtils.isEmpty(mimeType)) {
            return true;
        }
        return false;
    }

    /**
     * Streams this object into dst through 16 KiB reads and a truncating output stream. Success
     * means at least length() bytes were copied; otherwise dst is deleted. An exception during the
     * loop is logged, and the method then falls through to the same byte-count check.
     */
    public boolean copyTo(SAFFile dst) {
        int bufferSize = 16384;
        long count = 0;

        if (dst == null)
            return false;
        Log.i("emulib", "Copying '" + getName() + "' to '" + dst.getPath() + "'...");
        InputStream src = openInputStream();
        if (src == null) {
            Log.e("emulib", "Failed copying '" + getName() + "', cannot open input file");
            return false;
        }
        OutputStream out = dst.openOutputStream();
        if (out == null) {
            Log.e("emulib", "Failed copying '" + getName() + "', cannot open output file");
            // The input is closed here because the method returns before the shared close below.
            try { src.close(); } catch (Exception e) { }
            return false;
        }

        try {
            byte[] buf = new byte[bufferSize];
            int n;
            while ((n = src.read(buf)) > 0) {
                out.write(buf, 0, n);
                count += n;
            }
            out.flush();
        }
        catch (Exception e) {
            Log.e("emulib", "Failed copying '" + getName() + "' to '" + dst.getPath() + "': " + e.toString());
        }

        try { out.close(); } catch (Exception e) { }
        try { src.close(); } catch (Exception e) { }

        // Example: if a 40000-byte source stops after 32768 bytes, then 32768 < 40000, so dst is
        // deleted and false is returned. When the size is unknown (0), any completed copy passes.
        if (count >= length())
            return true;

        Log.e("emulib", "Failed copying '" + getName() + "' to '" + dst.getPath() + "': " + count + "/" + length() + " bytes done");
        dst.delete();
        return false;
    }

    /**
     * Returns File.delete() for files, or the DocumentsContract result for documents. An invalid
     * handle, or a thrown exception, gives false.
     */
    public boolean delete() {
        boolean success = false;
        Log.i("emulib", "Deleting '" + getName() + "'...");
        try {
            if (file != null)
                return file.delete();
            else if (uri != null) {
                success = DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            }
        }
        catch (Exception e) {
        }
        return success;
    }

    /**
     * A File is checked on disk each time; a Uri uses the cached metadata, loaded on first use.
     */
    public boolean exists() {
        if (file != null)
            return file.exists();
        else if (!loadMetadata())
            return false;
        return exists;
    }

    public String getPath() {
        if (file != null)
            return file.getAbsolutePath();
        else
            return uri != null ? uri.toString() : null;
    }

    /**
     * Prefers the provider's display name; when none is available, it derives the name from the
     * text of the URI.
     */
    public String getName() {
        if (file != null)
            return file.getName();
        String name = loadMetadata() ? displayName : null;
        if (name != null)
            return name;
        if (uri == null)
            return null;
        // Fall back to the last segment of the URI
        if (uri.toString().contains("%3A"))
            return Uri.decode(uri.toString().replaceAll("^.*%(2F|3A)", ""));
        else if (uri.toString().matches("^.*/.+$"))
            return Uri.decode(uri.toString().replaceAll("^.*/", ""));
        else
            return null;
    }

    public Uri toContentUri() {
        Uri contentUri = uri;
        // Builds an authority-less content URI whose path is the encoded absolute file path.
        if (contentUri == null && file != null)
            contentUri = Uri.parse("content:///" + Uri.encode(file.getAbsolutePath()));
        return contentUri;
    }

    /**
     * Works out the parent URI from the URI text alone, without querying the provider; a File
     * gives its parent directory.
     */
    public String getParentPath() {
        if (file != null)
            return file.getParent();
        if (uri == null)
            return null;
        String path = uri.toString();
        String parent = null;
        if (path.matches(".*/document/.*%2F.+"))
            parent = path.replaceAll("/document/(.*)%2F.+?$", "/document/$1");
        else if (path.matches(".*/document/.*%3A.+"))
            parent = path.replaceAll("/document/(.*)%3A.+?$", "/document/$1%3A");
        else if (!path.contains("%3A") && path.matches(".*://.*/.*/.*"))
            parent = path.replaceAll("^(.*://.*/.*)/.*?$", "$1");
        return parent;
    }

    public Uri getFileUri() {
        Uri fileUri = uri;
        if (fileUri == null && file != null)
            fileUri = Uri.fromFile(file);
        return fileUri;
    }

    /**
     * listFiles uses this to skip children whose URI could not be normalised.
     */
    public boolean hasUri() { return uri != null; }

    /**
     * Only clears the loaded flag; the next metadata access queries the provider again.
     */
    public void invalidate() { loaded = false; }

    public boolean isDirectory() {
        if (file != null)
            return file.isDirectory();
        // A directory is a document whose MIME type is the SAF directory type.
        return loadMetadata() && exists && !TextUtils.isEmpty(mimeType) && Document.MIME_TYPE_DIR.equals(mimeType);
    }

    public boolean isVirtual() {
        // Always false for File-backed objects, since loadMetadata returns false for them.
        return loadMetadata() && (flags & Document.FLAG_VIRTUAL_DOCUMENT) != 0;
    }

    public boolean isFile() {
        if (file != null)
            return file.isFile();
        return loadMetadata() && exists && !TextUtils.isEmpty(mimeType) && !Document.MIME_TYPE_DIR.equals(mimeType);
    }

    /**
     * Returns 0 when the time is unknown or the metadata cannot be loaded.
     */
    public long lastModified() {
        if (file != null)
            return file.lastModified();
        if (loadMetadata())
            return lastModified;
        return 0;
    }

    public long length() {
        if (file != null)
            return file.length();
        if (loadMetadata())
            return size;
        return 0;
    }

    public SAFFile[] listDirectories() {
        // With dirs true and no pattern, only directories are returned.
        return listFiles(null, true);
    }

    /**
     * With dirs true, returns directories plus any non-directories that match the pattern. With
     * dirs false, returns only non-directories, filtered by the pattern when one is given. The
     * File and Uri branches apply the same rule.
     */
    public SAFFile[] listFiles(final Pattern pattern, boolean dirs) {
        if (file != null) {
            FileFilter filter;
            if (dirs) {
                if (pattern != null)
                    filter = new FileFilter() {
                        public boolean accept(File f) {
                            return (f.isDirectory() || pattern.matcher(f.getName()).matches());
                        }
                    };
                else
                    filter = new FileFilter() {
                        public boolean accept(File f) {
                            return f.isDirectory();
                        }
                    };
            }
            else {
                if (pattern != null)
                    filter = new FileFilter() {
                        public boolean accept(File f) {
                            return (!f.isDirectory() && pattern.matcher(f.getName()).matches());
                        }
                    };
                else
                    filter = new FileFilter() {
                        public boolean accept(File f) {
                            return (!f.isDirectory());
                        }
                    };
            }
            // File.listFiles returns null when the path is not a readable directory, and that is
            // turned into an empty array.
            File[] fileList = file.listFiles(filter);
            if (fileList == null)
                return new SAFFile[0];
            SAFFile[] list = new SAFFile[fileList.length];
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i] != null)
                    list[i] = new SAFFile(fileList[i]);
            }

            return list;
        }
        else if (uri == null)
            return new SAFFile[0];

        ArrayList<SAFFile> list = new ArrayList<SAFFile>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // Lists the children of this document through its tree. A URI without a tree or
            // document ID throws here, and the exception is logged below.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
            cursor = resolver.query(childrenUri, projection, null, null, null);
            while (cursor.moveToNext()) {
                String documentId = cursor.isNull(0) ? null : cursor.getString(0);
                String name = cursor.isNull(1) ? null : cursor.getString(1);
                String mimeType = cursor.isNull(2) ? null : cursor.getString(2);
                boolean isDir = Document.MIME_TYPE_DIR.equals(mimeType);
                if ((dirs && isDir) ||
                    (!isDir && name != null && (pattern == null ? !dirs : pattern.matcher(name).matches()))) {
                    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                    SAFFile doc = new SAFFile(context, docUri);
                    if (doc.hasUri()) {
                        // Fills the child's cache from the listing row so it needs no query of its
                        // own; if the row is rejected, the child loads its metadata lazily later.
                        doc.readCursor(cursor);
                        list.add(doc);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("emulib", "SAFFile('" + uri + "').listFiles(): " + e.toString());
        } finally {
            closeQuietly(cursor);
        }

        // Whatever was collected before an exception is still returned.
        return list.toArray(new SAFFile[list.size()]);
    }

    /**
     * Returns null on failure or for an invalid handle; the caller must close the stream.
     */
    public InputStream openInputStream() {
        InputStream in = null;
        try {
            if (file != null)
                return new FileInputStream(file);
            else if (uri != null)
                return context.getContentResolver().openInputStream(uri);
        }
        catch (Exception e) {
            Log.e("emulib", "SAFFile('" + getPath() + "').openInputStream(): " + e.toString());
        }
        return in;
    }

    public Bitmap readBitmap() {
        InputStream in = openInputStream();
        // decodeStream returns null for data it cannot decode as an image.
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        closeQuietly(in);
        return bitmap;
    }

    public OutputStream openOutputStream() {
        return openOutputStream(false);
    }

    /**
     * For a File, it creates missing parent directories and returns null if that fails. For a Uri,
     * it first creates the document under getParentPath() with getName() as its display name if it
     * does not exist, then opens the stored URI. Failures are logged and return null.
     */
    public OutputStream openOutputStream(boolean append) {
        OutputStream out = null;
        try {
            if (file != null) {
                if (file.getParent() != null) {
                    File dir = new File(file.getParent());
                    if (!dir.exists() && !dir.mkdirs())
                        return null;
                }
                out = new FileOutputStream(file, append);
            }
            else if (uri != null) {
                // Drops the cache so exists() reflects the provider's current state, not an
                // earlier query.
                invalidate();
                if (!exists()) {
                    Uri docUri = DocumentsContract.createDocument(context.getContentResolver(), Uri.parse(getParentPath()), "application/octet-stream", getName());
                    // The provider may give the new document a different URI, for example after
                    // renaming it; such a stray document is deleted, and the requested URI is
                    // still the one that gets opened.
                    if (docUri != null && !uri.equals(docUri)) {
                        Log.e("emulib", "SAFFile.openOutputStream(): Created URI='" + docUri + "' is not the same as requested URI='" + uri + "'!");
                        DocumentsContract.deleteDocument(context.getContentResolver(), docUri);
                    }
                    // Drops the cache again so later metadata calls see the newly created
                    // document.
                    invalidate();
                }
                // "w" truncates existing content and "wa" appends to it, matching the append flag.
                out = context.getContentResolver().openOutputStream(uri, append ? "wa" : "w");
            }
        }
        catch (Exception e) {
            Log.e("emulib", "SAFFile('" + getPath() + "').openOutputStream(): " + e.toString());
        }
        return out;
    }
}
