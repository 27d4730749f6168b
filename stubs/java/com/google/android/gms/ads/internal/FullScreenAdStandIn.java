/* Stand-in for the Google Mobile Ads SDK (no ad network here): shared load/show mechanics of the full-screen ad
   stand-ins. load() hands a fresh ad to its callback; show() reports shown, the reward (rewarded kinds
   only) and dismissed, in that order. An ad shows once. Everything is delivered on the main thread. */
package com.google.android.gms.ads.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.function.Function;

public final class FullScreenAdStandIn {
    private static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    private static final int ERROR_CODE_INTERNAL = 0;
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final ResponseInfo responseInfo;
    private volatile FullScreenContentCallback callback;
    private boolean shown;

    private FullScreenAdStandIn() {
        responseInfo = new ResponseInfo(FullScreenAdStandIn.class.getName());
    }

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /** Builds the ad with newAd and reports it, or reports an invalid-request error. */
    public static <T> void load(Context context, String adUnitId, AdRequest request,
                                AdLoadCallback<T> loadCallback, Function<FullScreenAdStandIn, T> newAd) {
        if (context == null || request == null || adUnitId == null || adUnitId.isEmpty()) {
            LoadAdError error = new LoadAdError(ERROR_CODE_INVALID_REQUEST,
                    "Invalid request: context, ad unit ID and request are required.", ERROR_DOMAIN, null);
            post(() -> loadCallback.onAdFailedToLoad(error));
            return;
        }
        T ad = newAd.apply(new FullScreenAdStandIn());
        post(() -> loadCallback.onAdLoaded(ad));
    }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void setCallback(FullScreenContentCallback callback) { this.callback = callback; }

    /** Shows the ad over activity; reward is null for ads that grant none. */
    public synchronized void show(Activity activity, OnUserEarnedRewardListener reward, RewardItem item) {
        if (shown || activity == null) {
            AdError error = new AdError(ERROR_CODE_INTERNAL, shown ? "The ad has already been shown."
                    : "The activity to show the ad in is null.", ERROR_DOMAIN);
            post(() -> { FullScreenContentCallback c = callback; if (c != null) c.onAdFailedToShowFullScreenContent(error); });
            return;
        }
        shown = true;
        // No screen is shown: dismissed follows shown at once, where a real ad waits for the user
        // to close it.
        post(() -> { FullScreenContentCallback c = callback; if (c != null) c.onAdShowedFullScreenContent(); });
        if (reward != null) post(() -> reward.onUserEarnedReward(item));
        post(() -> { FullScreenContentCallback c = callback; if (c != null) c.onAdDismissedFullScreenContent(); });
    }

    /** A plain reward: amount units of type. */
    public static RewardItem reward(int amount, String type) {
        return new RewardItem() {
            @Override public int getAmount() { return amount; }
            @Override public String getType() { return type; }
            @Override public String toString() { return amount + " " + type; }
        };
    }
}
