/*
 * Keeps the request configuration in a static field, which set and get share.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads SDK entry point, which the registry does not serve: it keeps the
 * request configuration; no ad network is reached, so there is nothing to initialise.
 */
public final class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {}

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /**
     * Does nothing here, while the SDK's initialize starts the ad SDK.
     */
    public static void initialize(Context context) {}
}
