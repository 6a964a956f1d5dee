package com.google.android.play.core.assetpacks;

/**
 * Stand-in for Play Asset Delivery's status codes that the stand-in reports.
 */
public final class AssetPackStatus {
    public static final int TRANSFERRING = 3;
    public static final int COMPLETED = 4;
    public static final int FAILED = 5;

    private AssetPackStatus() {}
}
