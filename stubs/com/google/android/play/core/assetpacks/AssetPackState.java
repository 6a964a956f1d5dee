package com.google.android.play.core.assetpacks;

/**
 * Stand-in for Play Asset Delivery's pack state: the pack's name and its AssetPackStatus.
 */
public final class AssetPackState {
    private final String name;
    private final int status;

    AssetPackState(String name, int status) {
        this.name = name;
        this.status = status;
    }

    /**
     * Unlike the SDK's state, there is no name() or errorCode() accessor.
     */
    public int status() {
        return status;
    }

    @Override
    public String toString() {
        return "AssetPackState{name=" + name + ", status=" + status + "}";
    }
}
