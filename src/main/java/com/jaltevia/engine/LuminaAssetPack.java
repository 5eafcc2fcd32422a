package com.jaltevia.engine;

import android.app.Activity;
import android.content.Context;

/**
 * Runtime handle to Play Asset Delivery (asset packs), loaded
 * reflectively so the APK runs unchanged on devices without the
 * Play Core SDK; there every call reports "unavailable".
 *
 * Two layers keep the Play Core SDK optional:
 *   - {@link Backend}: the neutral surface a backend implements
 *     (paths + download handling);
 *   - the Play backend, {@code LuminaAssetPackPlay}, loaded by NAME
 *     (not by reference), so this class compiles with no optional
 *     dependency on the classpath.
 */
public final class LuminaAssetPack {

    /** Minimal delivery-backend contract. */
    public interface Backend {
        /**
         * Called once from LuminaAssetPack.init; returning false leaves the handle unavailable.
         */
        boolean init(Context ctx);
        /** Installed location of the named pack, or null. */
        String getPackPath(String name);
        /** Kick off (on-demand) installation; true if accepted. */
        boolean requestDownload(String name);
        /** Poll result: one of the ST_* constants below. */
        int getStatus(String name);
        /** Progress of the most recent {@link #requestDownload}. */
        long getBytesDownloaded();
        long getBytesTotal();
        /** Last error code of the most recent {@link #requestDownload}. */
        int getErrorCode();
        void cancelDownload(String name);
        void showCellularConfirmation(Activity activity);
    }

    /** Pack states reported by {@link #getStatus} — backends translate
     * their SDK's states onto this set. */
    public static final int ST_UNKNOWN = 0;
    public static final int ST_PENDING = 1;
    public static final int ST_DOWNLOADING = 2;
    public static final int ST_TRANSFERRING = 3;
    public static final int ST_COMPLETED = 4;
    public static final int ST_FAILED = 5;
    public static final int ST_CANCELED = 6;
    public static final int ST_WAITING_WIFI = 7;
    public static final int ST_NOT_INSTALLED = 8;

    private static final String BACKEND_CLASS = "com.jaltevia.engine.LuminaAssetPackPlay";
    private static final String PLAY_CORE_CLASS =
            "com.google.android.play.core.assetpacks.AssetPackManagerFactory";

    /**
     * Volatile because the accessors read it without the lock, from any thread.
     */
    private static volatile Backend sBackend;
    /**
     * Not volatile: it is read and written only inside the synchronized init().
     */
    private static boolean sTriedInit;

    private LuminaAssetPack() {}

    /**
     * Resolve the delivery backend. Safe to call repeatedly (runs
     * once per process).
     */
    public static synchronized boolean init(Context ctx) {
        if (sTriedInit) {
            return sBackend != null;
        }
        // Latched before the attempt, so a failure (an exception, or a backend whose init returns
        // false) is never retried in this process.
        sTriedInit = true;
        try {
            // Fail fast without the Play SDK on the classpath: the
            // backend class below could never link.
            ClassLoader cl = LuminaAssetPack.class.getClassLoader();
            // initialize=false only checks that the class is present; none of its static
            // initializers run.
            Class.forName(PLAY_CORE_CLASS, false, cl);
            Backend backend = (Backend) Class.forName(
                    BACKEND_CLASS, true, cl).getDeclaredConstructor().newInstance();
            // A backend that declines stays unassigned, and isAvailable() then reports false.
            if (backend.init(ctx)) {
                sBackend = backend;
            }
        } catch (Throwable ignored) {
            // Play Core or the Play backend is missing, or the backend
            // failed to initialize.
            sBackend = null;
        }
        return sBackend != null;
    }

    public static boolean isAvailable() {
        return sBackend != null;
    }

    /** Installed location of the named pack, or null if unavailable. */
    public static String getPackPath(String name) {
        // Reading sBackend twice here is consistent: it is assigned only during the single init()
        // run and never changes afterwards.
        return sBackend == null ? null : sBackend.getPackPath(name);
    }

    /** Request on-demand installation of a pack; true if accepted. */
    public static boolean requestDownload(String name) {
        return sBackend != null && sBackend.requestDownload(name);
    }

    /** Poll a pack's state — one of the {@code ST_*} constants. */
    public static int getStatus(String name) {
        // ST_UNKNOWN is also the answer when there is no backend.
        return sBackend == null ? ST_UNKNOWN : sBackend.getStatus(name);
    }

    /** Bytes downloaded so far by the most recent download request. */
    public static long getBytesDownloaded() {
        return sBackend == null ? 0L : sBackend.getBytesDownloaded();
    }

    /** Total download size in bytes (0 without a backend). */
    public static long getBytesTotal() {
        return sBackend == null ? 0L : sBackend.getBytesTotal();
    }

    /** Last error code reported by the backend (0 without a backend). */
    public static int getErrorCode() {
        return sBackend == null ? 0 : sBackend.getErrorCode();
    }

    /** Cancel an in-flight download for the named pack. */
    public static void cancelDownload(String name) {
        if (sBackend != null) {
            sBackend.cancelDownload(name);
        }
    }

    /** Show the over-cellular consent dialog for pending download. */
    public static void showCellularConfirmation(Activity activity) {
        if (sBackend != null) {
            sBackend.showCellularConfirmation(activity);
        }
    }
}
