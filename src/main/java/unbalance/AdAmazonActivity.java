/*
 * Adds a bottom banner and a self-reloading interstitial, both from the Google Mobile Ads library,
 * to the activity hierarchy. The banner lives in m_adView: startAdMob creates and loads it once,
 * and stopAdMob removes and destroys it, clearing the field so it can start again. The
 * interstitial is loaded into m_interstitialAd by startInterstitial, shown by showInterstitial
 * only while one is loaded, and loaded again after each dismissal.
 */
package unbalance;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Base activity for the banner and the interstitial. The engine asks for them through
 * AndroidView, which calls these on the UI thread.
 */
public abstract class AdAmazonActivity extends RewardedAdActivity {

    private static void TRACE(String fmt, Object... args) { Util.TRACE(fmt, args); }

    /** ************バナー広告*********** */
    private static final String AD_BANNER_UNITID = "ca-app-pub-0000000000000000/2222222222";
    /**
     * Null while no banner is shown; both startAdMob and stopAdMob use it as their guard.
     */
    private AdView m_adView = null;

    /**
     * バナー広告表示。ゲーム画面の上、画面下端に置く
     */
    public void startAdMob()
    {
        // A banner already shown stays; a second call adds no other one.
        if (m_adView != null) {
            return;
        }
        TRACE("\u30d0\u30ca\u30fc\u5e83\u544a\u8868\u793a");
        m_adView = new AdView(this);
        m_adView.setAdSize(AdSize.BANNER);
        m_adView.setAdUnitId(AD_BANNER_UNITID);
        // addContentView lays the banner over the existing content instead of replacing it, and
        // the gravity puts it at the bottom centre.
        addContentView(m_adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        m_adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * バナー広告を消す
     */
    public void stopAdMob()
    {
        // Stopping with no banner does nothing.
        if (m_adView == null) {
            return;
        }
        TRACE("\u30d0\u30ca\u30fc\u5e83\u544a\u524a\u9664");
        ((ViewGroup) m_adView.getParent()).removeView(m_adView);
        // Destroyed only after it is removed from its parent.
        m_adView.destroy();
        // Cleared so a later startAdMob builds a new banner.
        m_adView = null;
    }

    /** ************インタースティシャル広告*********** */
    private static final String AD_INTERSTITIAL_UNITID = "ca-app-pub-0000000000000000/3333333333";
    /**
     * Null until a load succeeds, after a failed load and after each dismissal.
     */
    private InterstitialAd m_interstitialAd = null;

    /**
     * インタースティシャル広告読み込み
     */
    public void startInterstitial()
    {
        // Each call issues its own load; if two are in flight, whichever callback arrives last
        // sets the field.
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AD_INTERSTITIAL_UNITID, adRequest, new InterstitialAdLoadCallback()
        {
            @Override
            public void onAdLoaded(InterstitialAd ad)
            {
                TRACE("\u30a4\u30f3\u30bf\u30fc\u30b9\u30c6\u30a3\u30b7\u30e3\u30eb\u5e83\u544a\u8aad\u307f\u8fbc\u307f\u6210\u529f");
                // Only from here can showInterstitial display it; before this it just logs.
                m_interstitialAd = ad;
                m_interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
                {
                    @Override
                    public void onAdDismissedFullScreenContent()
                    {
                        // A shown ad cannot be shown again, so the next one is loaded.
                        m_interstitialAd = null;
                        // Clearing first means a show call during the reload logs instead of
                        // showing the dismissed ad.
                        startInterstitial();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                TRACE("\u30a4\u30f3\u30bf\u30fc\u30b9\u30c6\u30a3\u30b7\u30e3\u30eb\u5e83\u544a\u8aad\u307f\u8fbc\u307f\u5931\u6557");
                // Nothing here retries; only another call to startInterstitial loads again.
                m_interstitialAd = null;
            }
        });
    }

    /**
     * インタースティシャル広告表示。読み込み済みのときだけ
     */
    public void showInterstitial()
    {
        if (m_interstitialAd != null) {
            TRACE("\u30a4\u30f3\u30bf\u30fc\u30b9\u30c6\u30a3\u30b7\u30e3\u30eb\u5e83\u544a\u8868\u793a");
            m_interstitialAd.show(this);
        } else {
            TRACE("\u8868\u793a\u6e96\u5099\u304c\u3067\u304d\u3066\u307e\u305b\u3093");
        }
    }
}
