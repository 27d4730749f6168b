/* Stand-in for the Google Mobile Ads SDK (no ad network here): a rewarded interstitial ad. load() reports a loaded ad; show() grants
   one reward between shown and dismissed. See internal.FullScreenAdStandIn. */
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.internal.FullScreenAdStandIn;
import com.google.android.gms.ads.rewarded.RewardItem;

public final class RewardedInterstitialAd {
    /**
     * Fixed here; a real ad unit's settings give the reward amount and type.
     */
    private static final RewardItem REWARD = FullScreenAdStandIn.reward(1, "reward");
    private final FullScreenAdStandIn ad;

    private RewardedInterstitialAd(FullScreenAdStandIn ad) { this.ad = ad; }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedInterstitialAdLoadCallback loadCallback) {
        FullScreenAdStandIn.load(context, adUnitId, adRequest, loadCallback, RewardedInterstitialAd::new);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { ad.setCallback(callback); }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        ad.show(activity, listener != null ? listener : item -> {}, REWARD);
    }
}
