/*
 * Builds an ad request that holds no targeting or extras.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's ad request; it carries nothing.
 */
public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
