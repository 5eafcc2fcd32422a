// Stand-in for Play Asset Delivery, which Maven Central does not serve: compiled with the library
// and its tests, never packaged.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
