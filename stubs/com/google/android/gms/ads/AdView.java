/*
 * A text view that stands in for a banner ad. It shows a yellow box and measures itself to its ad
 * size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Mobile Ads SDK's banner view: a plain placeholder of its ad size, a solid
 * yellow box with the word Ad. It loads nothing.
 */
public final class AdView extends TextView {
    private AdSize adSize = AdSize.BANNER;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x80));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    /**
     * The ad unit id is ignored and never stored.
     */
    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void loadAd(AdRequest request) {
        // Only the text is set; the SDK's loadAd fetches an ad over the network.
        setText("Ad");
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The parent's measure specs are ignored: BANNER at density 2 always measures 640 by 100
        // px.
        setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
    }
}
