// Stand-in for Play Asset Delivery, which Maven Central does not serve: compiled with the library
// and its tests, never packaged.
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    /** Folder that holds the installed pack's files. */
    public String assetsPath() {
        return assetsPath;
    }
}
