package com.google.android.play.core.assetpacks;

/**
 * Stand-in for Play Asset Delivery's pack location: the folder that holds the pack's assets.
 */
public final class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    /**
     * The SDK's location also offers path() and packStorageMethod().
     */
    public String assetsPath() {
        return assetsPath;
    }
}
