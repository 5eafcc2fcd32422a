package com.jaltevia.engine;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

/**
 * Watches the window insets (navigation bar, caption bar and display
 * cutout) and the window size on the Activity's decor view, Android 15
 * (API 35) and later, and publishes them for polling. Reported as bare
 * left/top/right/bottom insets plus the window size, so the caller
 * does its own scaling.
 */
public final class LuminaInsets {

    // Zero until the first reading is recorded.
    private static volatile int sLeft = 0;
    /**
     * Each field is written separately, so a get() that races record() can mix old and new values.
     */
    private static volatile int sTop = 0;
    private static volatile int sRight = 0;
    private static volatile int sBottom = 0;
    // Window size at the last reading; zero means no reading yet.
    private static volatile int sWidth = 0;
    private static volatile int sHeight = 0;
    // Incremented every time the insets or the window size change
    // value, so the polling side only re-reads on a change. The first
    // recorded reading always counts as a change (serial 0 -> 1).
    private static volatile int sSerial = 0;
    // Set once start() has scheduled the listener setup.
    private static volatile boolean sStarted = false;

    private LuminaInsets() {}

    /**
     * Attach insets and layout-change listeners to the Activity's decor
     * view, request an insets pass and record the insets already
     * available. Only on API 35+, and only once per process; returns
     * false when nothing was started.
     */
    public static boolean start(final Activity activity) {
        if (activity == null) return false;
        // The flag is set even if the UI-thread setup later fails. A true return means setup was
        // scheduled, not that it succeeded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM || sStarted) return false;
        sStarted = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View decor = activity.getWindow().getDecorView();
                    decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                            record(activity, insets);
                            // Keep pushing the insets down the view tree.
                            return v.onApplyWindowInsets(insets);
                        }
                    });
                    // The window size changed: re-read the current insets.
                    decor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            int width = right - left;
                            int height = bottom - top;
                            int oldWidth = oldRight - oldLeft;
                            int oldHeight = oldBottom - oldTop;
                            // Only size changes trigger a reading; a layout that merely moves is
                            // ignored.
                            if (width != oldWidth || height != oldHeight) {
                                WindowInsets current = v.getRootWindowInsets();
                                if (current != null) {
                                    record(activity, current);
                                }
                            }
                        }
                    });
                    // Asks for a fresh pass. Insets dispatched before the listener was set are
                    // picked up by the read below.
                    decor.requestApplyInsets();
                    // Also record the insets already attached, if any.
                    WindowInsets current = decor.getRootWindowInsets();
                    if (current != null) {
                        record(activity, current);
                    }
                } catch (Throwable t) {
                    // Setup failure is logged; the values stay as they are.
                    Log.w("LuminaInsets", "start failed: " + t);
                }
            }
        });
        return true;
    }

    private static void record(Activity activity, WindowInsets insets) {
        try {
            // With several types combined, each side is the largest inset among them.
            Insets systemInsets = insets.getInsets(
                    WindowInsets.Type.navigationBars()
                            | WindowInsets.Type.captionBar()
                            | WindowInsets.Type.displayCutout());
            // Size taken from the window metrics, not the decor view's layout.
            Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            int width = bounds.width();
            int height = bounds.height();

            if (systemInsets.left == sLeft && systemInsets.top == sTop
                    && systemInsets.right == sRight && systemInsets.bottom == sBottom
                    && width == sWidth && height == sHeight && sSerial != 0) {
                return;
            }
            sLeft = systemInsets.left;
            sTop = systemInsets.top;
            sRight = systemInsets.right;
            sBottom = systemInsets.bottom;
            sWidth = width;
            sHeight = height;
            // Every record() call runs on the UI thread, so the non-atomic increment has a single
            // writer.
            sSerial++;
            Log.i("LuminaInsets", "insets l=" + systemInsets.left + " t=" + systemInsets.top
                    + " r=" + systemInsets.right + " b=" + systemInsets.bottom
                    + " window=" + width + "x" + height);
        } catch (Throwable t) {
            Log.w("LuminaInsets", "record failed: " + t);
        }
    }

    /** Change counter, see sSerial; 0 until the first reading. */
    public static int serial() {
        return sSerial;
    }

    /**
     * {@code [left, top, right, bottom, windowWidth, windowHeight]},
     * read as one array.
     */
    public static int[] get() {
        // A new array on every call; changing it does not affect the stored values.
        return new int[] { sLeft, sTop, sRight, sBottom, sWidth, sHeight };
    }

}
