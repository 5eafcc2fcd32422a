// Stand-in for Play Asset Delivery, which Maven Central does not serve: compiled with the library
// and its tests, never packaged. See AssetPackManager for the store it delivers from.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {
    private AssetPackManagerFactory() {}

    /** A new manager over this app's store; packs that an earlier one installed stay installed. */
    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context.getApplicationContext());
    }
}
