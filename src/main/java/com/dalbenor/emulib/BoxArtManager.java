/*
 * Finds, downloads and stores box-art images for ROM files, one request at a time on a single
 * background thread. Callers queue work with enqueueBoxArt, and the worker takes each request off
 * the queue and calls downloadBoxArt. That goes through fetchBoxArt, which asks searchBoxArtUrl
 * for an image URL, saves the bytes next to the ROM as path + ".box", and shrinks them with
 * scaleBoxArt. Each result reaches the caller as a Handler message. The queue and the worker
 * thread are shared between callers and the worker, and the thread object is also the wait/notify
 * lock; stopWorker ends the thread for good.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;

class BoxArtManager {

    private Activity activity;
    private EMULib emuLib;
    /**
     * Pending requests; a concurrent queue so callers and the worker can add, scan, poll and clear
     * it from different threads.
     */
    private ConcurrentLinkedQueue<BoxArtRequest> queue;
    /**
     * Set to null only by stopWorker; the run loop tests it to know when to exit, and
     * enqueueBoxArt locks on it to wake the thread.
     */
    private Thread worker;

    public BoxArtManager(Activity activity, String path) {
        this.activity = activity;
        this.queue = new ConcurrentLinkedQueue<BoxArtRequest>();
        this.emuLib = new EMULib(activity);
        // The worker loops until worker is set to null; wait() and notify() both lock this thread
        // object, so enqueueBoxArt can wake it. The queue is checked under that lock, so a request
        // added before the notify is seen before waiting.
        this.worker = new Thread() {
            @Override
            public void run() {

                while (worker != null) {

                    Log.i("emulib", "BoxArt: WAITING...");

                    synchronized (this) {
                        if (queue.isEmpty()) {
                            try { wait(); } catch (Exception e) {}
                        }
                    }
                    // stopWorker nulls the handle before interrupting, so a wake-up caused by
                    // shutdown leaves here instead of starting more work.
                    if (worker == null) break;

                    Log.i("emulib", "BoxArt: WORKING...");

                    while (!queue.isEmpty()) {

                        // clearQueue may empty the queue since the check above.
                        BoxArtRequest request = queue.poll();
                        if (request == null) break;
                        boolean ok = false;

                        // Without a network connection the request counts as failed and is not
                        // retried; the handler still gets a null result.
                        if (EMULib.isNetworkConnected(activity)) {
                            ok = downloadBoxArt(activity, request.path, request.id, request.name);
                        }
                        // what, arg1 and arg2 are all 0; the object carries the .box path on
                        // success or null otherwise.
                        if (request.handler != null) {
                            request.handler.sendMessage(request.handler.obtainMessage(
                                0, 0, 0,
                                ok ? request.path + ".box" : null
                            ));
                        }

                        // Spaces downloads two seconds apart. An interrupt from clearQueue or
                        // stopWorker arrives here as an exception and ends the current batch; the
                        // outer loop then waits again or exits.
                        try { Thread.sleep(2000); } catch (Exception e) { break; }
                    }
                }

                Log.i("emulib", "BoxArt: DONE.");
            }
        };
        this.worker.start();
    }

    public static boolean scaleBoxArt(String path, String source) {

        // The source is fully decoded into memory before the output is opened, so path may name
        // the source itself, as fetchBoxArt does to rewrite a file in place.
        Bitmap image = BitmapFactory.decodeFile(source);
        if (image == null) {
            return false;
        }

        // Keeps the aspect ratio at a fixed width of 256 using integer division, e.g. a 640x480
        // image becomes 256*480/640 = 192 high.
        int width = 256;
        int height = width * image.getHeight() / image.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        if (scaled == null) {
            image.recycle();
            return false;
        }

        boolean ok = false;
        File file = new File(path);
        try {
            FileOutputStream out = new FileOutputStream(file, false);
            scaled.compress(Bitmap.CompressFormat.PNG, 0 /* ignored*/, out);
            out.close();
            ok = true;
        } catch (Exception e) {
            Log.i("emulib", "BoxArt:Scale(): " + e.toString());
            // A partly written output is removed so it is not taken later for finished box art.
            file.delete();
        }

        image.recycle();
        scaled.recycle();
        return ok;
    }

    public String searchBoxArtUrl(Context context, String id, String name) {

        String url = null;
        String param = "&name=";
        String spaces = "+";

        // For GBA ids the last character becomes x, e.g. GBA-ABCE turns into GBA-ABCx, before it
        // goes into the query.
        if (id != null && id.startsWith("GBA-")) {
            id = id.replaceAll(".$", "x");
        }
        // Parenthesized text is dropped, runs of other characters become one space and spaces
        // become +, e.g. 'Zelda (USA) II' with an NES- id gives &name=zelda+ii+nes+box.
        if (name != null && !name.equals("")) {

            // remove any content in parentheses and other non-alnums
            name = name.replaceAll("\\(.*?\\)", " ");
            name = name.replaceAll("[^A-Za-z0-9]+", " ");
            name = name.replaceAll("\\s+", spaces);

            if (id != null) {
                if (id.startsWith("GB-")) name += spaces + "GameBoy";
                else if (id.startsWith("GBA-")) name += spaces + "GBA";
                else if (id.startsWith("NES-")) name += spaces + "NES";
                else if (id.startsWith("SMS-")) name += spaces + "MasterSystem";
                else if (id.startsWith("GG-")) name += spaces + "GameGear";
                else {
                    // Ids with no known prefix fall back to a platform word picked from the app's
                    // package name; no match adds nothing.
                    String package_name = activity.getPackageName();
                    if (package_name.contains("colem")) name += spaces + "Coleco";
                    else if (package_name.contains("fmsx")) name += spaces + "MSX";
                    else if (package_name.contains("speccy")) name += spaces + "Sinclair";
                }
            }

            // optional "name" param for the search
            name += spaces + "box";
            param = param + name.toLowerCase();
        }

        try {
            // The id is always in the query; the name part is added only when a non-empty name was
            // given.
            String spec = EMULib.serverUrl(activity, "https://boxart-service.example/boxart/?id=" + id + (name != null && !name.equals("") ? param : ""));

            URL u = new URL(spec);
            BufferedReader in = new BufferedReader(new InputStreamReader(u.openStream()));
            // Only the first line of the reply counts; no line or an empty one gives null, as does
            // any exception while building, opening or reading the URL.
            if ((url = in.readLine()) != null) {
                if (url.equals("")) url = null;
            }
            in.close();

            Log.i("emulib", "BoxArt: Requested " + u.toString() );
        } catch (Exception e) {
            Log.i("emulib", "BoxArt:Search(): " + e.toString());
            return null;
        }

        return url;
    }

    /**
     * Drops pending requests; the interrupt cuts short the worker's pause or wakes it from
     * waiting, after which it finds the queue empty and waits again, still running.
     */
    public void clearQueue() {
        Log.i("emulib", "BoxArt: Clearing queue.");
        queue.clear();
        worker.interrupt();
    }

    public boolean downloadBoxArt(Context context, String path, String id, String name) {
        // Used by the worker; never forces a fresh download.
        return fetchBoxArt(context, path, id, name, false);
    }

    public boolean fetchBoxArt(Context context,
        String path, String id, String name, boolean force) {

        String url;

        File file = new File(path + ".box");
        // Unless force is set, an existing .box file is success with no network use.
        if (file.exists() && !force) return true;

        // A missing id is computed from the ROM path; a missing name is then looked up in the
        // database by that id.
        if (id == null) id = FileInfo.computeRomIdFromPath(path);

        if (name == null) {
            if (id != null) {
                name = FileInfo.readNameFromDatabase(context, id);
            }
        }

        // strip filename of suffix and other non-alphanumeric characters
        if (name == null) {
            // Last resort: build a name from the file name cut at its first dot, e.g.
            // /roms/SuperMario3.nes gives SuperMario3, then Super Mario3, then Super Mario 3.
            name = path;
            name = name.replaceAll("\\.[^/]*$", "");
            name = name.replaceAll("^.*/", "");
            name = name.replaceAll("[^A-Za-z0-9]+", " ");
            name = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2"); // FooFoo = Foo Foo
            name = name.replaceAll("([A-Za-z])([0-9])", "$1 $2"); // FooZoo3 = Foo Zoo 3
        }

        Log.i("emulib", "BoxArt: Searching for " + id + " / '" + name + "'...");
        url = null;
        // No search happens without an id, so a path whose id cannot be computed fails here.
        if (id != null && name != null) {
            url = searchBoxArtUrl(context, id, name);
        }
        if (url == null) {
            Log.i("emulib", "BoxArt: Search for " + id + " / '" + name + "' failed.");
            return false;
        }

        Log.i("emulib", "BoxArt: Downloading " + url + "...");

        ByteArrayOutputStream bytes = EMULib.downloadBytes(url);
        if (bytes == null || bytes.size() <= 0) {
            Log.i("emulib", "BoxArt: Failed downloading " + url);
            return false;
        }
        Log.i("emulib", "BoxArt: Downloaded " + bytes.size() + " bytes from " + url);

        FileOutputStream out = null;
        boolean ok = true;

        try {
            try {
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                // If the file next to the ROM cannot be opened for writing, the path from
                // emuLib.getContentPath is tried; file is reassigned so the delete and scale steps
                // use the path actually written.
                file = new File(emuLib.getContentPath(file.getAbsolutePath()));
                out = new FileOutputStream(file);
            }
            bytes.writeTo(out);
            out.close(); out = null;
        } catch (Exception e) {
            Log.i("emulib", "BoxArt: " + e.toString());
            if (out != null) {
                try { out.close(); } catch (Exception x) {}
            }
            if (file != null) file.delete();
            ok = false;
        }

        if (ok) {
            // Rewrites the downloaded image in place at 256 pixels wide; its result becomes the
            // method's result.
            ok = scaleBoxArt(file.getAbsolutePath(), file.getAbsolutePath());
        }
        return ok;
    }

    public boolean enqueueBoxArt(String path, String id, String name, Handler handler) {

        // Existing box art is reported to the handler at once, on the calling thread, and nothing
        // is queued.
        if (new File(path + ".box").exists()) {
            if (handler != null) { // notify caller of the existing file
                handler.sendMessage(handler.obtainMessage(
                    0, 0, 0,
                    path + ".box"
                ));
            }
            return true; //already exists
        }

        // Duplicates are matched by path only; a later handler is not stored, so only the first
        // request's handler hears the result.
        for (BoxArtRequest q : queue) {
            if (path.equals(q.path)) return true; //already on queue
        }

        Log.i("emulib", "BoxArt: Queueing " + id + " / '" + path + "'...");

        if (!queue.add(new BoxArtRequest(path, id, name, handler))) {
            return false;
        }

        // notify worker if new entry was added
        synchronized (worker) {
            // This is the same Thread object the worker waits on, and notify must be called while
            // holding its lock.
            worker.notify();
        }
        return true;
    }

    /**
     * After this, worker is null and the thread has ended, so later requests are not processed.
     */
    public void stopWorker() {

        // remove worker handle for gracefull termination
        Thread oldWorker = worker; worker = null;

        // remove queue and notify worker
        queue.clear(); oldWorker.interrupt();

        // block until worker terminates
        try { oldWorker.join(); } catch (Exception e) {}
    }

    /**
     * Holds one queued request: the ROM path, its id, its name and the handler to tell.
     */
    private class BoxArtRequest {
        public String path;
        public String id;
        public String name;
        public Handler handler;

        public BoxArtRequest(String path, String id, String name, Handler handler) {
            this.path = path;
            this.id = id;
            this.name = name;
            this.handler = handler;
        }
    }
}
