/* Stand-in for the Google Mobile Ads SDK (no ad network here): a banner view. It measures to its AdSize (dp) and, once
   loaded, fills itself with one solid placeholder colour. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Extends View here; the real AdView is a ViewGroup that holds the ad as a child.
 */
public class AdView extends View {
    private static final int PLACEHOLDER_COLOR = Color.rgb(0xCC, 0xCC, 0xCC);

    private AdSize adSize;
    private String adUnitId;
    private int loadGeneration;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        final int generation = ++loadGeneration;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (generation == loadGeneration) { // not destroyed or reloaded meanwhile
                setBackgroundColor(PLACEHOLDER_COLOR);
            }
        });
    }

    public void destroy() {
        loadGeneration++;
        setBackground(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int w = Math.round(adSize.getWidth() * density);
        int h = Math.round(adSize.getHeight() * density);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }
}
