package com.jaltevia.engine;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Polling bridge for exporting and importing documents through the
 * system picker. The UI thread launches
 * {@link LuminaFilePickerActivity}, which receives the picker result;
 * the document copy itself runs on a background thread, and the caller
 * polls {@link #poll()} until it resolves.
 *
 * Mode and paths are latched per request: a fresh {@link #start} call
 * rewrites them.
 */
public final class LuminaFilePicker {

    /** poll() value while the document copy is still in flight. */
    public static final int PENDING = -2;

    /** Hard cap on the size of an imported document. */
    private static final long MAX_IMPORT_BYTES = 64L * 1024 * 1024;

    /** How long start() waits for the picker Activity launch. */
    private static final long START_WAIT_MS = 2000;

    /** Copy buffer size. */
    private static final int BUF = 64 * 1024;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    static final int MODE_EXPORT = 1;
    static final int MODE_IMPORT = 2;

    private static final Object LOCK = new Object();

    /**
     * busy and result are guarded by LOCK. result keeps the last final code after busy clears, so
     * poll() reports it until the next start().
     */
    private static boolean busy = false;
    private static int result = PENDING;

    private static int reqMode = 0;
    private static String reqPath = "";
    private static String reqName = "";
    private static String reqTitle = "";

    private LuminaFilePicker() {}

    /**
     * Latch the request and launch the picker Activity. Waits up to
     * START_WAIT_MS for the launch; when it did not happen, the request
     * is failed (poll() reports -1) and false is returned.
     */
    public static boolean start(Activity activity, int mode,
            byte[] pathUtf8, byte[] nameUtf8, byte[] titleUtf8) {
        // Name and title may be null (they become ""); the path may not.
        if (activity == null || pathUtf8 == null) {
            return false;
        }
        if (mode != MODE_EXPORT && mode != MODE_IMPORT) {
            return false;
        }

        synchronized (LOCK) {
            // One request at a time: a second start() while busy returns false and leaves the
            // latched request untouched.
            if (busy) {
                return false;
            }
            busy = true;
            // result is reset together with busy, so after start() poll() never shows the previous
            // request's code.
            result = PENDING;
            reqMode = mode;
            reqPath = new String(pathUtf8, UTF8);
            reqName = nameUtf8 != null ? new String(nameUtf8, UTF8) : "";
            reqTitle = titleUtf8 != null ? new String(titleUtf8, UTF8) : "";
        }

        // launched is an array so the Runnable can write to it. The latch countDown/await makes
        // that write visible to this thread.
        final boolean[] launched = { false };
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(activity, LuminaFilePickerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(intent);
                    launched[0] = true;
                } catch (Throwable t) {
                    Log.w("LuminaFilePicker", "start failed: " + t);
                } finally {
                    done.countDown();
                }
            }
        });
        boolean awaited = false;
        try {
            // If this thread is already the UI thread, runOnUiThread runs the Runnable inline, so
            // the await returns at once.
            awaited = done.await(START_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (awaited && launched[0]) {
            return true;
        }

        // The request fails on a timeout too. If the Activity starts late, isPending() is false by
        // then and it finishes without launching the picker.
        synchronized (LOCK) {
            result = -1;
            busy = false;
        }
        return false;
    }

    /** PENDING while the request is in flight, else the final status code. */
    public static int poll() {
        synchronized (LOCK) {
            return result;
        }
    }

    static int requestMode() {
        synchronized (LOCK) {
            return reqMode;
        }
    }

    static String requestPath() {
        synchronized (LOCK) {
            return reqPath;
        }
    }

    static String requestName() {
        synchronized (LOCK) {
            return reqName;
        }
    }

    static String requestTitle() {
        synchronized (LOCK) {
            return reqTitle;
        }
    }

    /** True while a request is latched: the Activity's stale-callback guard. */
    static boolean isPending() {
        synchronized (LOCK) {
            return busy && result == PENDING;
        }
    }

    static void finish(int code) {
        synchronized (LOCK) {
            // Only the first code counts. Later calls, such as a cancel reported from onDestroy,
            // are ignored.
            if (busy && result == PENDING) {
                result = code;
                busy = false;
            }
        }
    }

    // ---- Document copies (worker threads). ----

    /** Export: source file -> picked document URI. */
    static void writeAsync(final Context ctx, final Uri dst, final String srcPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Codes: 1 success, 0 cancelled, -1 failure, PENDING (-2) while running.
                int code = -1;
                InputStream in = null;
                OutputStream out = null;
                try {
                    ContentResolver cr = ctx.getContentResolver();
                    in = new FileInputStream(new File(srcPath));
                    // "wt" truncates the picked document, so a shorter export leaves no old bytes
                    // at the end.
                    out = cr.openOutputStream(dst, "wt");
                    if (out != null) {
                        byte[] buf = new byte[BUF];
                        int n;
                        // read() returns -1 at end of stream. With a 64 KiB buffer it does not
                        // return 0.
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                        out.flush();
                        code = 1;
                    }
                } catch (Throwable t) {
                    Log.w("LuminaFilePicker", "export failed: " + t);
                } finally {
                    closeQuietly(in);
                    // A failing close() means the document may be incomplete.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Throwable t) {
                            code = -1;
                        }
                    }
                }
                finish(code);
            }
        }, "LuminaFilePickerWrite").start();
    }

    /** Import: picked document URI -> dstPath, via a ".part" file renamed into place. */
    static void readAsync(final Context ctx, final Uri src, final String dstPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The copy goes to a ".part" file, so dstPath is replaced only by a complete copy.
                File part = new File(dstPath + ".part");
                InputStream in = null;
                OutputStream out = null;
                int code = -1;
                try {
                    in = ctx.getContentResolver().openInputStream(src);
                    if (in != null) {
                        File parent = part.getParentFile();
                        if (parent != null) {
                            parent.mkdirs();
                        }
                        out = new FileOutputStream(part, false);
                        long copied = 0;
                        boolean tooBig = false;
                        byte[] buf = new byte[BUF];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            copied += n;
                            // The chunk that crosses the limit is counted before it is written, so
                            // nothing past the cap reaches disk. Exactly 67,108,864 bytes (64 MiB)
                            // pass; one byte more fails with -1.
                            if (copied > MAX_IMPORT_BYTES) {
                                tooBig = true;
                                break;
                            }
                            out.write(buf, 0, n);
                        }
                        out.flush();
                        // close() explicitly: a deferred write error
                        // must not pass as a completed copy.
                        out.close();
                        out = null;
                        if (!tooBig) {
                            File dst = new File(dstPath);
                            // The old file is deleted first, because renameTo may not overwrite.
                            // If that delete fails, the code stays -1 and the old file remains.
                            if (!dst.exists() || dst.delete()) {
                                if (part.renameTo(dst)) {
                                    code = 1;
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.w("LuminaFilePicker", "import failed: " + t);
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                    try {
                        // After a successful rename the ".part" file is gone and this does
                        // nothing. Otherwise it removes the partial copy.
                        part.delete();
                    } catch (Throwable ignored) {}
                }
                finish(code);
            }
        }, "LuminaFilePickerRead").start();
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable ignored) {}
    }
}
