/* Stand-in for the Google Mobile Ads SDK (no ad network here): told whether an ad of type AdT loaded. */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {}
    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
