/* Stand-in for the Google Mobile Ads SDK (no ad network here): an app-open ad. load() reports a loaded ad;
   show() reports shown then dismissed. See internal.FullScreenAdStandIn. */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.internal.FullScreenAdStandIn;

public final class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}

    private final FullScreenAdStandIn ad;

    private AppOpenAd(FullScreenAdStandIn ad) { this.ad = ad; }

    public static void load(Context context, String adUnitId, AdRequest adRequest, int orientation,
                            AppOpenAdLoadCallback loadCallback) {
        // orientation is ignored here, unlike the real load, which requests an ad for it.
        FullScreenAdStandIn.load(context, adUnitId, adRequest, loadCallback, AppOpenAd::new);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { ad.setCallback(callback); }

    public void show(Activity activity) { ad.show(activity, null, null); }
}
