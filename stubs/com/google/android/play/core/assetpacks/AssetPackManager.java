// Stand-in for Play Asset Delivery and the store behind it, which Maven Central does not serve:
// compiled with the library and its tests, never packaged. The packs on offer are the folders under
// the app's files/asset-pack-store/; fetch() copies one to files/asset-packs/<name>/ on a worker
// thread, and the listeners hear each state there (the real SDK reports on the main thread).
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AssetPackManager {

    // Pack states and error codes, numbered as the SDK numbers them.
    private static final int PENDING = 1;
    private static final int DOWNLOADING = 2;
    private static final int TRANSFERRING = 3;
    private static final int COMPLETED = 4;
    private static final int FAILED = 5;
    private static final int CANCELED = 6;
    private static final int WAITING_FOR_WIFI = 7;
    private static final int NO_ERROR = 0;
    private static final int PACK_UNAVAILABLE = -2;
    private static final int INTERNAL_ERROR = -100;

    private final Context context;
    private final File store;
    private final File installed;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /** Packs on their way, each with its cancel flag. */
    private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();
    /** Guards cellularAccepted; downloads held for Wi-Fi wait on it. */
    private final Object wifiLock = new Object();
    private boolean cellularAccepted = false;

    AssetPackManager(Context context) {
        this.context = context;
        store = new File(context.getFilesDir(), "asset-pack-store");
        installed = new File(context.getFilesDir(), "asset-packs");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    /** Starts a download of each named pack that is not already on its way. */
    public void fetch(List<String> packNames) {
        // The SDK's fetch returns a Task holding the packs' states, but this one returns nothing,
        // so only the listeners learn the outcome.
        for (final String name : packNames) {
            final AtomicBoolean canceled = new AtomicBoolean();
            if (running.putIfAbsent(name, canceled) != null) {
                continue;
            }
            report(name, PENDING, NO_ERROR, 0, 0);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AssetPackState end;
                    try {
                        end = download(name, canceled);
                    } finally {
                        running.remove(name);
                    }
                    // Reported off the running list, so a fetch made on hearing it starts anew.
                    report(end);
                }
            }, "AssetPackFetch").start();
        }
    }

    /**
     * The SDK's cancel returns the packs' states, but this one returns nothing. The notifyAll
     * below wakes downloads waiting in waitForNetwork so they see their cancel flag.
     */
    public void cancel(List<String> packNames) {
        for (String name : packNames) {
            AtomicBoolean canceled = running.get(name);
            if (canceled != null) {
                canceled.set(true);
            }
        }
        synchronized (wifiLock) {
            wifiLock.notifyAll();
        }
    }

    /** The installed pack's place, or null while it is not installed. */
    public AssetPackLocation getPackLocation(String packName) {
        File dir = new File(installed, packName);
        return dir.isDirectory() ? new AssetPackLocation(dir.getPath()) : null;
    }

    /** Asks whether downloads held for Wi-Fi may use the mobile network instead. */
    public void showCellularDataConfirmation(final Activity activity) {
        // The SDK returns a Task that tells whether the user agreed. Here the answer shows only
        // through cellularAccepted, and the negative button merely closes the dialog, so held
        // downloads keep waiting.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage("Download the game data over the mobile network?")
                        .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                synchronized (wifiLock) {
                                    cellularAccepted = true;
                                    wifiLock.notifyAll();
                                }
                            }
                        })
                        .setNegativeButton("Wait for Wi-Fi", null)
                        .show();
            }
        });
    }

    /** Downloads and installs the pack; returns its final state, which is not yet reported. */
    private AssetPackState download(String name, AtomicBoolean canceled) {
        File src = new File(store, name);
        if (!src.isDirectory()) {
            return new AssetPackState(name, FAILED, PACK_UNAVAILABLE, 0, 0);
        }
        long total = sizeOf(src);
        File part = new File(installed, name + ".part");
        long[] done = { 0 };
        try {
            if (waitForNetwork(name, total, canceled) && copy(src, part, name, total, done, canceled)) {
                report(name, TRANSFERRING, NO_ERROR, total, total);
                File dst = new File(installed, name);
                delete(dst);
                if (!part.renameTo(dst)) {
                    throw new IOException("cannot move " + part + " to " + dst);
                }
                return new AssetPackState(name, COMPLETED, NO_ERROR, total, total);
            }
            delete(part);
            return new AssetPackState(name, CANCELED, NO_ERROR, done[0], total);
        } catch (IOException | InterruptedException e) {
            delete(part);
            return new AssetPackState(name, FAILED, INTERNAL_ERROR, done[0], total);
        }
    }

    /** Holds a download on a metered network until Wi-Fi or the user's consent; false once canceled. */
    private boolean waitForNetwork(String name, long total, AtomicBoolean canceled)
            throws InterruptedException {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean reported = false;
        synchronized (wifiLock) {
            while (!canceled.get() && !cellularAccepted && cm != null && cm.isActiveNetworkMetered()) {
                if (!reported) {
                    report(name, WAITING_FOR_WIFI, NO_ERROR, 0, total);
                    reported = true;
                }
                // Timed, so that a switch to Wi-Fi is noticed too.
                wifiLock.wait(500);
            }
        }
        return !canceled.get();
    }

    /** Copies src to dst, reporting DOWNLOADING as the bytes arrive; false once canceled. */
    private boolean copy(File src, File dst, String name, long total, long[] done,
            AtomicBoolean canceled) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("cannot create " + dst);
            }
            File[] kids = src.listFiles();
            for (int i = 0; kids != null && i < kids.length; i++) {
                if (!copy(kids[i], new File(dst, kids[i].getName()), name, total, done, canceled)) {
                    return false;
                }
            }
            return true;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (canceled.get()) {
                    return false;
                }
                out.write(buf, 0, n);
                done[0] += n;
                report(name, DOWNLOADING, NO_ERROR, done[0], total);
            }
        }
        return !canceled.get();
    }

    private void report(String name, int status, int errorCode, long bytes, long total) {
        report(new AssetPackState(name, status, errorCode, bytes, total));
    }

    private void report(AssetPackState state) {
        for (AssetPackStateUpdateListener listener : listeners) {
            listener.onStateUpdate(state);
        }
    }

    private static long sizeOf(File f) {
        if (!f.isDirectory()) {
            return f.length();
        }
        long size = 0;
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) {
            size += sizeOf(kids[i]);
        }
        return size;
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) {
            delete(kids[i]);
        }
        f.delete();
    }
}
