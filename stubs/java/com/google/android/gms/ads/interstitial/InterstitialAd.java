/* Stand-in for the Google Mobile Ads SDK (no ad network here): an interstitial ad. load() reports a loaded ad;
   show() reports shown then dismissed. See internal.FullScreenAdStandIn. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.internal.FullScreenAdStandIn;

public final class InterstitialAd {
    private final FullScreenAdStandIn ad;

    private InterstitialAd(FullScreenAdStandIn ad) { this.ad = ad; }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        FullScreenAdStandIn.load(context, adUnitId, adRequest, loadCallback, InterstitialAd::new);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { ad.setCallback(callback); }

    public void show(Activity activity) { ad.show(activity, null, null); }
}
