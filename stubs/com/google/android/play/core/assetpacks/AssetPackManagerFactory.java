package com.google.android.play.core.assetpacks;

import android.content.Context;

/**
 * Stand-in for Play Asset Delivery, which the registry does not serve. See AssetPackManager for
 * where the packs come from.
 */
public final class AssetPackManagerFactory {
    private AssetPackManagerFactory() {}

    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context.getApplicationContext());
    }
}
