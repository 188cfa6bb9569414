/*
 * Connects to Dropbox to list a folder, upload a file or download a file, either at once on the
 * calling thread or through three request queues that one background worker thread drains. The
 * constructor restores a saved access token and starts the worker. Each queue method adds a
 * Request and then either wakes the worker, starts the OAuth login, or leaves the request waiting
 * while a login is under way. finishLogin() stores the new token, switches to the logged-in state
 * and wakes the worker, which then drains the queues. In each pass the worker handles uploads
 * first, then listings, then downloads, and reports each result to the request's Handler.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DropBox
{

    private DbxClientV2 client;
    private Activity activity;
    /**
     * Login progress: 0 means no token, 1 means startLogin() has launched the OAuth flow, 2 means
     * client holds a usable token. The queue methods pick their action from this value.
     */
    private int loginState;
    /**
     * Caller threads add to these queues while the worker removes from them, hence the concurrent
     * queue type.
     */
    private ConcurrentLinkedQueue<Request> listQueue, uploadQueue, downloadQueue;
    /**
     * The same object is the worker thread and the wait/notify monitor; inside run(), "this" is
     * this thread, so synchronized(this) there and synchronized(worker) elsewhere use one lock.
     * stop() sets it to null to end the loop.
     */
    private Thread worker;

    /**
     * One queued job. For uploads and downloads, path is a local path; for listings it is a
     * Dropbox folder. When replyTo is null, no result message is sent.
     */
    private class Request
    {
        public String path;
        public boolean skipUnchanged;
        public Handler replyTo;

        public Request(String path, boolean skipUnchanged, Handler replyTo)
        {
            this.path = path;
            this.skipUnchanged = skipUnchanged;
            this.replyTo = replyTo;
        }
    }


    public DropBox(Activity activity)
    {
        // With a saved token the client is ready at once and queued requests run without a login;
        // without one, client stays null until finishLogin().
        SharedPreferences sp = EMULib.getPrefs(activity);
        String sToken = sp.getString("ACCESS_TOKEN", null);
        if(sToken != null)
        {
            client = new DbxClientV2(new DbxRequestConfig("emulib"), sToken);
        }
        else
        {
            client = null;
        }
        this.activity = activity;
        loginState = (sToken != null) ? 2 : 0;
        listQueue = new ConcurrentLinkedQueue<Request>();
        uploadQueue = new ConcurrentLinkedQueue<Request>();
        downloadQueue = new ConcurrentLinkedQueue<Request>();
        // The worker starts even with no token; with empty queues it just waits for a notify.
        worker = new Thread()
        {
            @Override
            public void run()
            {
                while(worker != null)
                {
                    Log.i("emulib", "DropBox: WAITING...");
                    // Sleeps only when all three queues are empty, checked under the lock that the
                    // notify takes. An interrupt while waiting (cancelAll) only wakes the worker.
                    synchronized(this)
                    {
                        if(uploadQueue.isEmpty() && downloadQueue.isEmpty() && listQueue.isEmpty())
                        {
                            try
                            {
                                this.wait();
                            } catch(Exception e) {}
                        }
                    }
                    // stop() nulls worker and then interrupts, so a woken thread quits here
                    // without touching the queues again.
                    if(worker == null) break;
                    Log.i("emulib", "DropBox: WORKING(UQ=" + uploadQueue.size() + ", FQ=" + listQueue.size() + ", DQ=" + downloadQueue.size() + ")...");

                    // Process Upload requests...
                    int nDone;
                    // A failed remove() (for example, cancelAll() clearing the queue between
                    // isEmpty() and remove()) or a failed reply ends this loop. If requests
                    // remain, the outer loop skips the wait and comes back on the next pass.
                    while(!uploadQueue.isEmpty())
                    {
                        String path = "???";
                        try
                        {
                            Request req = uploadQueue.remove();
                            path = req.path;
                            nDone = uploadFile(path, req.skipUnchanged) ? 1 : 0;
                            if(req.replyTo != null)
                            {
                                // Upload result: what=4, arg1 is 1 on success or 0 on failure, obj
                                // is the queued path.
                                req.replyTo.sendMessage( req.replyTo.obtainMessage(4, nDone /*arg1*/, 0 /*arg2*/, path /*obj*/ ) );
                            }
                        }
                        catch(Exception ex)
                        {
                            Log.i("emulib", "DropBox: Failed uploading " + path + ": " + ex.toString());
                            break;
                        }
                    }

                    // Process List requests...
                    while(!listQueue.isEmpty())
                    {
                        String path = "???";
                        try
                        {
                            Request req = listQueue.remove();
                            path = req.path;
                            List<Metadata> lstContents = listFolder(path);
                            // listFolder() returns null on any error, so a failed listing replies
                            // with arg1=0 and obj=null.
                            nDone = (lstContents != null) ? 1 : 0;
                            if(req.replyTo != null)
                            {
                                // Listing result: what=1, and obj is the entry list.
                                req.replyTo.sendMessage( req.replyTo.obtainMessage(1, nDone /*arg1*/, 0 /*arg2*/, lstContents /*obj*/ ) );
                            }
                        }
                        catch(Exception ex)
                        {
                            Log.i("emulib", "DropBox: Failed listing " + path + ": " + ex.toString());
                            break;
                        }
                    }

                    // Process Download requests...
                    while(!downloadQueue.isEmpty())
                    {
                        String path = "???";
                        try
                        {
                            Request req = downloadQueue.remove();
                            path = req.path;
                            // The queued path goes to downloadFile(String), which treats it as a
                            // local path; the remote name comes from its file name.
                            nDone = downloadFile(path, req.skipUnchanged) ? 1 : 0;
                            if(req.replyTo != null)
                            {
                                // Download result: what=2, arg1 is 1 or 0, obj is the path.
                                req.replyTo.sendMessage( req.replyTo.obtainMessage(2, nDone /*arg1*/, 0 /*arg2*/, path /*obj*/ ) );
                            }
                        }
                        catch(Exception ex)
                        {
                            Log.i("emulib", "DropBox: Failed downloading " + path + ": " + ex.toString());
                            break;
                        }
                    }
                }
                Log.i("emulib", "DropBox: DONE.");
            }
        };
        worker.start();
    }


//  ===========================================
//  List all files and sub-folders in a folder.
//  ===========================================
    public List<Metadata> listFolder(String folder)
    {
        // Blocks on the network. Pages are fetched with the cursor until getHasMore() is false,
        // and each page is appended to the first page's list. Any exception returns null,
        // including the one thrown when client is null because there is no token yet.
        Log.i("emulib", "DropBox: Listing '" + folder + "'...");
        try
        {
            ListFolderResult folderMetadata = client.files().listFolder(folder);
            List<Metadata> contents = folderMetadata.getEntries();
            while(folderMetadata.getHasMore())
            {
                folderMetadata = client.files().listFolderContinue(folderMetadata.getCursor());
                contents.addAll( folderMetadata.getEntries() );
            }
            return contents;
        }
        catch(Exception ex) {Log.i("emulib", "DropBox::GetFolder(): " + ex);}
        return null;
    }


    // ============================================
    // Clear pending requests and interrupt the
    // worker thread.
    // ============================================
    public void cancelAll()
    {
        uploadQueue.clear();
        downloadQueue.clear();
        listQueue.clear();
        // Unlike stop(), the worker keeps running; the interrupt only wakes it if it is waiting,
        // and it then finds the queues empty and waits again.
        worker.interrupt();
    }


//  =============================================
//  Download file from Dropbox. If skipUnchanged,
//  skip downloading if local and remote sizes
//  are the same and the local file is not older.
//  Returns false on failure.
//  =============================================
    public boolean downloadFile(SAFFile localFile, boolean skipUnchanged)
    {
        // The remote file is always "/" plus the local file's name, at the Dropbox root.
        Log.i("emulib", "DropBox: Downloading '" + localFile.getPath() + "'...");
        OutputStream out = null;
        try
        {
            // Skip downloading unchanged files if possible.
            if(skipUnchanged && localFile.exists())
            {
                try
                {
                    // The remote path is "/" plus localFile.getName(), the same path used for the
                    // download below.
                    FileMetadata remoteMetadata = (FileMetadata)client.files().getMetadata( "/" + localFile.getName() );
                    if(remoteMetadata != null)
                    {
                        // Skip downloading if both local and remote files are the same size, and
                        // the local file is not older than the remote one.
                        if(localFile.length() == remoteMetadata.getSize() && localFile.lastModified() >= remoteMetadata.getClientModified().getTime())
                        {
                            return true;
                        }
                    }
                }catch(Exception e) {Log.i("emulib", "DropBox::Download(): " + e);}
            }

            // Download to the file...
            out = localFile.openOutputStream();
            FileMetadata metadata = client.files().downloadBuilder( "/" + localFile.getName() ).start().download(out);
            Log.i("emulib", "DropBox::Download(): " + metadata.getPathDisplay());
            return true;
        }
        catch(Exception ex)
        {
            Log.i("emulib", "DropBox::Download(): " + ex);
        }
        finally
        {
            // out is still null if the failure came before the stream was opened; the resulting
            // exception is swallowed.
            try{out.close();}catch(Exception e){};
        }
        // Reached only after the outer catch, so the local file is deleted even when the failure
        // happened before anything was written to it.
        localFile.delete();    // Something went wrong, delete file to prevent contents corruption.
        return false;
    }

    public boolean queueUpload(SAFFile localFile, boolean skipUnchanged, Handler replyTo)
    {
        // Only the path is queued; the worker builds a new SAFFile from it through
        // uploadFile(String).
        return queueUpload(localFile.getPath(), skipUnchanged, replyTo);
    }

//  ========================================================
//  Upload file to Dropbox. If skipUnchanged, skip uploading
//  if local and remote sizes are the same and the remote
//  file is not older. Returns false on failure.
//  ========================================================
    public boolean uploadFile(SAFFile localFile, boolean skipUnchanged)
    {
        // Returns false without contacting Dropbox when localFile.isFile() is false.
        if(!localFile.isFile()) return false;
        Log.i("emulib", "DropBox: Uploading '" + localFile.getPath() + "'...");
        InputStream in = null;
        try
        {
            // Skip uploading unchanged files if possible.
            if(skipUnchanged)
            {
                try
                {
                    FileMetadata remoteMetadata = (FileMetadata)client.files().getMetadata( "/" + localFile.getName() );
                    if(remoteMetadata != null)
                    {
                        // Skip uploading if both local and remote files are the same size, and
                        // the remote file is not older than the local one.
                        if(localFile.length() == remoteMetadata.getSize() && localFile.lastModified() <= remoteMetadata.getClientModified().getTime())
                        {
                            return true;
                        }
                    }
                }catch(Exception e) {Log.i("emulib", "DropBox::Upload(): " + e);}
            }

            // Upload the file, keeping its local modification time...
            in = localFile.openInputStream();
            UploadBuilder uploader = client.files().uploadBuilder("/" + localFile.getName());
            // OVERWRITE replaces any existing file at that remote path.
            uploader.withMode(WriteMode.OVERWRITE);
            // Stamping the remote copy with the local modification time lets later skipUnchanged
            // checks in either direction compare against that time.
            uploader.withClientModified(new Date(localFile.lastModified()));
            FileMetadata metadata = uploader.uploadAndFinish(in);
            Log.i("emulib", "DropBox::Upload(): " + metadata.getPathDisplay());
        }
        catch(Exception ex)
        {
            Log.i("emulib", "DropBox::Upload(): " + ex);
            return false;
        }
        finally
        {
            // in may be null if the failure came before the stream was opened; that exception is
            // swallowed.
            try{in.close();}catch(Exception e){};
        }
        // Reached only when uploadAndFinish() completed, or through the early skip return above.
        return true;
    }

    public boolean uploadFile(String localPath, boolean skipUnchanged)
    {
        // SAFFile resolves the local path through the activity.
        SAFFile f = new SAFFile(activity, localPath);
        return uploadFile(f, skipUnchanged);
    }

    public boolean queueUpload(String localPath, boolean skipUnchanged, Handler replyTo)
    {
        Log.i("emulib", "DropBox: Queueing Upload('" + localPath + "')");
        // The request is queued before the state check. In state 1 nothing more happens here;
        // finishLogin() will notify the worker, and the method returns true in every case.
        uploadQueue.add(new Request(localPath, skipUnchanged, replyTo));
        if(loginState == 2)
        {
            synchronized(worker) {worker.notify();}
        }
        else if(loginState == 0)
        {
            startLogin();
        }
        return true;
    }

//  ===================================================================
//  Get a listing for a given folder (returns immediately, no blocking)
//  ===================================================================
    public boolean queueListing(String folder, Handler replyTo)
    {
        Log.i("emulib", "DropBox: Queueing GetFolder('" + folder + "')");
        // "/" becomes "" because the Dropbox API names the root folder with an empty path.
        listQueue.add(new Request( folder.equals("/") ? "" : folder, false, replyTo));
        if(loginState == 2)
        {
            synchronized(worker) {worker.notify();}
        }
        else if(loginState == 0)
        {
            startLogin();
        }
        return true;
    }

    public boolean downloadFile(String localPath, boolean skipUnchanged)
    {
        SAFFile f = new SAFFile(activity, localPath);
        return downloadFile(f, skipUnchanged);
    }

    public boolean queueDownload(String remotePath, boolean skipUnchanged, Handler replyTo)
    {
        Log.i("emulib", "DropBox: Queueing Download('" + remotePath + "')");
        // In state 0 the download waits in the queue until a login completes.
        downloadQueue.add(new Request(remotePath, skipUnchanged, replyTo));
        if(loginState == 2)
        {
            synchronized(worker) {worker.notify();}
        }
        else if(loginState == 0)
        {
            startLogin();
        }
        return true;
    }

    public void stop()
    {
        // The thread is kept in a local so that worker can be nulled first, which is the loop's
        // exit signal. The interrupt then wakes a waiting worker, and join() waits until any work
        // in progress has finished.
        Thread tmpWorker = worker;
        worker = null;
        uploadQueue.clear();
        downloadQueue.clear();
        listQueue.clear();
        tmpWorker.interrupt();
        try
        {
            tmpWorker.join();
        }
        catch(Exception ex){}
    }


    // =============================================
    // Start Dropbox authentication with the app key
    // from the DBOX_KEY manifest metadata.
    // =============================================
    public void startLogin()
    {
        // The state check means repeated queue calls during a running login do not launch a second
        // OAuth flow.
        if(loginState == 0)
        {
            loginState = 1;
            try
            {
                final ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(
                activity.getPackageName(), PackageManager.GET_META_DATA);
                // If the manifest has no meta-data, ai.metaData is null and the exception path
                // below resets the state to 0.
                String dboxKey = ai.metaData.getString("DBOX_KEY");
                // This only launches the Dropbox authorization; the token is read later by
                // finishLogin().
                com.dropbox.core.android.Auth.startOAuth2Authentication(activity, dboxKey);
            }
            catch(Exception ex)
            {
                final String msg = ex.toString();
                loginState = 0;
                // startLogin() can run on any caller thread, so the toast is posted to the UI
                // thread.
                activity.runOnUiThread(new Runnable() {public void run(){Toast.makeText(activity, "Failed DropBox login: " + msg, Toast.LENGTH_SHORT).show();}});
            }
        }
    }


    // =============================================
    // Finish a started login: fetch and store the
    // access token, then wake the worker thread.
    // =============================================
    public void finishLogin()
    {
        // Does nothing unless startLogin() set state 1, so calling it at other times does no harm.
        if(loginState == 1)
        {
            try
            {
                // A null token means the authorization was not completed; the state drops back to
                // 0 so the next queued request can start a new login.
                String accessToken = com.dropbox.core.android.Auth.getOAuth2Token();
                if(accessToken == null)
                {
                    Log.i("emulib", "DropBox::onResume(): Failed login, Token==null");
                    loginState = 0;
                }
                else
                {
                    client = new DbxClientV2(new DbxRequestConfig("emulib"), accessToken);

                    // Save auth token, so that we don't need to authenticate again...
                    SharedPreferences.Editor editor = EMULib.getPrefs(activity).edit();
                    editor.putString("ACCESS_TOKEN", accessToken);
                    // The constructor reads this key, so later instances start in state 2 without
                    // logging in again.
                    editor.commit();

                    // Process pending service requests...
                    loginState = 2;
                    synchronized(worker){worker.notify();}
                }
            }
            catch(Exception ex)
            {
                Log.i("emulib", "DropBox::onResume(): " + ex);
                loginState = 0;
            }
        }
    }


}
