/*
 * Connects the engine's asset-pack calls to Play Asset Delivery's AssetPackManager. init obtains
 * the manager and registers this object as its listener, and from then on every state update is
 * cached by pack name. Status queries read that cache, or fall back to the installed location when
 * no update has arrived yet. Progress and error queries read only the pack passed most recently to
 * requestDownload, so they track one download at a time. init must run before any other method,
 * because each of them uses the manager it sets.
 */
package com.jaltevia.engine;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Play Asset Delivery backend of {@link LuminaAssetPack}, which creates it by name. Pack
 * states come from the manager's state listener only; the SDK's task results are not read.
 */
public final class LuminaAssetPackPlay implements LuminaAssetPack.Backend,
        AssetPackStateUpdateListener {

    /**
     * Null until init runs; every method other than onStateUpdate dereferences it.
     */
    private AssetPackManager manager;
    /** Last state update of each pack; the listener may run on any thread. */
    private final Map<String, AssetPackState> states = new ConcurrentHashMap<>();
    /** Pack of the most recent requestDownload. */
    private volatile String requested = "";

    public LuminaAssetPackPlay() {}

    @Override
    public boolean init(Context ctx) {
        manager = AssetPackManagerFactory.getInstance(ctx);
        // From here on, progress for any pack reaches onStateUpdate, which is the only source of
        // the states map.
        manager.registerListener(this);
        return true;
    }

    @Override
    public void onStateUpdate(AssetPackState state) {
        // A newer update for a pack replaces the older one, so the map holds only the latest state
        // of each pack.
        states.put(state.name(), state);
    }

    @Override
    public String getPackPath(String name) {
        AssetPackLocation location = manager.getPackLocation(name);
        // A null location means the pack is not installed, and getStatus depends on that when it
        // has no cached state.
        return location == null ? null : location.assetsPath();
    }

    @Override
    public boolean requestDownload(String name) {
        // Set before fetch so that the progress getters already follow this pack if an update
        // arrives at once.
        requested = name;
        manager.fetch(Collections.singletonList(name));
        return true;
    }

    @Override
    public int getStatus(String name) {
        AssetPackState state = states.get(name);
        // No update seen, for example a pack installed in an earlier run: its location alone
        // decides between completed and not installed.
        if (state == null) {
            return getPackPath(name) != null
                    ? LuminaAssetPack.ST_COMPLETED : LuminaAssetPack.ST_NOT_INSTALLED;
        }
        // The SDK's states run in the same order as ST_*; any it adds later are unknown here.
        int status = state.status();
        // Any value outside the ST_UNKNOWN..ST_NOT_INSTALLED range is passed on as ST_UNKNOWN
        // rather than as a raw number.
        return status >= LuminaAssetPack.ST_UNKNOWN && status <= LuminaAssetPack.ST_NOT_INSTALLED
                ? status : LuminaAssetPack.ST_UNKNOWN;
    }

    @Override
    public long getBytesDownloaded() {
        AssetPackState state = states.get(requested);
        // Reports 0 until the requested pack's first update arrives.
        return state == null ? 0L : state.bytesDownloaded();
    }

    @Override
    public long getBytesTotal() {
        AssetPackState state = states.get(requested);
        return state == null ? 0L : state.totalBytesToDownload();
    }

    @Override
    public int getErrorCode() {
        AssetPackState state = states.get(requested);
        // 0 before any update, the same value a successful download reports.
        return state == null ? 0 : state.errorCode();
    }

    @Override
    public void cancelDownload(String name) {
        // The resulting canceled state arrives through onStateUpdate like any other state.
        manager.cancel(Collections.singletonList(name));
    }

    @Override
    public void showCellularConfirmation(Activity activity) {
        // If the user accepts, a download that is waiting for Wi-Fi goes on over mobile data.
        manager.showCellularDataConfirmation(activity);
    }
}
