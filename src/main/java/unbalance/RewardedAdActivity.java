/*
 * Wraps two kinds of full-screen rewarded ad from the Google Mobile Ads SDK so that a subclass
 * activity can show them and then poll their state. Each kind follows the same cycle. A load call
 * marks the ad as not ready, and the load callback stores the ad and sets a ready flag. A show
 * call clears the reward flag and shows the ad only when it is ready; otherwise it starts a load.
 * The show callbacks update state fields that the caller reads through getters, and dismissal
 * starts the next load. The lifecycle overrides only pass through to the superclass.
 */
package unbalance;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

public abstract class RewardedAdActivity extends Activity {

    /**
     * デバッグログ出力設定
     */
    private static boolean DEBUG = false;

    /**
     * ログ出力
     */
    private static void TRACE(String fmt, Object... args)
    {
        // Formatting happens only while DEBUG is set, so disabled calls skip the String.format
        // work.
        if(DEBUG) {
            String msg = String.format(fmt, args);
            Log.d("tumesyominna", msg);
        }
    }


    /**
     * ライフサイクル
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TRACE(">>>RewardedAdActivity this:"+this);
    }
    /**
     * None of these lifecycle methods starts an ad load, so the subclass must call initVideoAd or
     * loadRewardInterstitial itself.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /** ************リワードインタースティシャル*********** */

    private boolean s_bReawrdComp = false;  // リワード完了
    /**
     * Set only by the load callback and cleared at the start of every load. It is therefore false
     * while a request is in flight and after a failed load.
     */
    private boolean s_bRewardInterstitialLoad = false;  // 読み込み完了
    /**
     * The value stays 0 until the ad is dismissed, so a caller that polls for 1 waits through the
     * whole display. If showing fails it becomes -1, as when no ad was ready.
     */
    private int s_RewardInterstitialState = 0;        //広告表示状態,0:表示開始,1:閉じた、-1:準備未完了で再読み込み
    /**
     * Replaced on each successful load. showRewardInterstitial reads it only when the ready flag
     * is true, and that flag is set after this field, so a null ad is never shown.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;
    private static final String REWARD_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/1111111111";


    // リワードインタースティシャル広告表示コールバック
    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback()
    {
        // A failed show reports -1 to the poller and requests a fresh ad. loadRewardInterstitial
        // clears the ready flag first, so a show issued before the new ad arrives is refused.
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError)
        {
            /** Called when ad fails to show. */
            TRACE("\u30ea\u30ef\u30fc\u30c9\u30a4\u30f3\u30bf\u30fc\u30b9\u30c6\u30a3\u30b7\u30e3\u30eb\u8868\u793a\u30a8\u30e9\u30fc");
            s_RewardInterstitialState = -1;
            loadRewardInterstitial();
        }

        @Override
        public void onAdShowedFullScreenContent()
        {
            /** Called when ad is shown. */
            TRACE("\u30ea\u30ef\u30fc\u30c9\u30a4\u30f3\u30bf\u30fc\u30b9\u30c6\u30a3\u30b7\u30e3\u30eb\u8868\u793a\u3055\u308c\u305f");
        }

        @Override
        public void onAdDismissedFullScreenContent()
        {
            /** Called when ad is dismissed. */
            TRACE("\u30ea\u30ef\u30fc\u30c9\u30a4\u30f3\u30bf\u30fc\u30b9\u30c6\u30a3\u30b7\u30e3\u30eb\u304c\u9589\u3058\u3089\u308c\u305f");
            // The reward flag is set separately by the show listener, so a caller should read it
            // together with this state.
            s_RewardInterstitialState = 1;
            // 再読み込み
            loadRewardInterstitial();
        }
    };

    /**
     * リワードインタースティシャル広告取得
     */
    public void loadRewardInterstitial()
    {
        // Cleared first so the ad that was just shown cannot be offered again while the new
        // request is pending. A failed load leaves it false, and the next show call then reports
        // -1 and retries.
        s_bRewardInterstitialLoad = false;
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedInterstitialAd.load(this, REWARD_INTERSTITIAL_ID, adRequest,
                new RewardedInterstitialAdLoadCallback()
                {
                @Override
                public void onAdLoaded(RewardedInterstitialAd ad)
                {
                    TRACE("\u30ea\u30ef\u30fc\u30c9\u30a4\u30f3\u30bf\u30fc\u30b9\u30c6\u30a3\u30b7\u30e3\u30eb\u5e83\u544a\u8aad\u307f\u8fbc\u307f\u6210\u529f");
                    rewardedInterstitialAd = ad;
                    // The shared display callback is attached to each new ad, because the callback
                    // is set per ad object.
                    rewardedInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                    // Marked ready only after the ad and its callback are in place, so
                    // showRewardInterstitial never shows an ad that has no callback.
                    s_bRewardInterstitialLoad = true;
                }

                // A failure is only logged: the ready flag stays false and no retry is scheduled
                // here. The next show call starts one.
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    // Handle the error.
                    TRACE("\u30ea\u30ef\u30fc\u30c9\u30a4\u30f3\u30bf\u30fc\u30b9\u30c6\u30a3\u30b7\u30e3\u30eb\u5e83\u544a\u8aad\u307f\u8fbc\u307f\u5931\u6557");
                }
            });
    }


    /**
     * リワードインタースティシャル広告表示する
     */
    public void showRewardInterstitial()
    {
        // Both results are reset before each attempt so that values from an earlier display are
        // not read as this one's. For example, a prior 1 becomes 0 until this ad is dismissed.
        s_bReawrdComp = false;
        s_RewardInterstitialState = 0;
        if( s_bRewardInterstitialLoad )
        {
            TRACE("\u8868\u793a\u958b\u59cb\u3057\u307e\u3059");
            // The listener only sets the reward flag; closing and failure are reported through
            // fullScreenContentCallback.
            rewardedInterstitialAd.show(this, new OnUserEarnedRewardListener()
            {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem)
                {
                    TRACE("\u30ea\u30ef\u30fc\u30c9\u30a4\u30f3\u30bf\u30fc\u30b9\u30c6\u30a3\u30b7\u30e3\u30eb \u30ea\u30ef\u30fc\u30c9\u5831\u916c\u30b2\u30c3\u30c8");
                    s_bReawrdComp = true;
                }
            });
        }
        else
        {
            TRACE("\u8868\u793a\u6e96\u5099\u304c\u3067\u304d\u3066\u307e\u305b\u3093");
            // No ad is ready, so the poller gets -1 at once instead of waiting on 0, and a load is
            // started for the next attempt.
            s_RewardInterstitialState = -1;
            loadRewardInterstitial();
        }
    }

    /**
     * リワードインタースティシャル広告状態取得
     */
    public int getStateRewardInterstitial()
    {
        return s_RewardInterstitialState;
    }

    /**
     * リワードインタースティシャル広告リワード取得
     * @return  true:取得完了
     */
    public boolean isRewardCompRewardInterstitial()
    {
        return s_bReawrdComp;
    }



    /** ************リワード動画広告*********** */
    private static final String AD_VIDEO_UNITID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Null until a load succeeds, and set back to null when a load fails. showRewardAd checks it
     * together with m_isLoadComplete.
     */
    private RewardedAd rewardedAd = null;
    private boolean m_isLoadComplete = false;
    /**
     * True from showRewardAd until the ad appears on screen or fails to show.
     */
    private boolean m_isStartWait = false;
    /**
     * True from showRewardAd until the ad fails to show or, after dismissal, loadRewardAd clears
     * it.
     */
    private boolean m_isEndWait = false;
    /**
     * Cleared at each showRewardAd call and set by the reward listener, so it reflects only the
     * latest display.
     */
    private boolean m_isRewardCompleted = false;

    /**
     * 動画広告読み込みコールバック
     */
    private RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd ad) {
            rewardedAd = ad;
            m_isLoadComplete = true;
            TRACE("\u52d5\u753b\u5e83\u544a\u3000\u8aad\u307f\u8fbc\u307f\u5b8c\u4e86:%s",getStringMediationAdapterClassName());

            // Each loaded ad gets its own display callback, which drives the two wait flags the
            // caller polls.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    TRACE("\u52d5\u753b\u5e83\u544a\u3000\u8868\u793a\u958b\u59cb");
                    m_isStartWait = false;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    TRACE("\u52d5\u753b\u5e83\u544a\u3000onRewardedAdFailedToShow");
                    m_isStartWait = false;
                    // Both waits are cleared so a poller stops waiting. The ad is kept and
                    // m_isLoadComplete stays true, so a later show tries the same ad.
                    m_isEndWait = false;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    TRACE("\u52d5\u753b\u5e83\u544a\u3000\u8868\u793a\u7d42\u4e86");
                    // Reloading also ends the wait for the poller, because loadRewardAd clears
                    // m_isEndWait along with the ready flag.
                    loadRewardAd();
                }
            });

        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            TRACE("\u52d5\u753b\u5e83\u544a\u3000\u8aad\u307f\u8fbc\u307f\u5931\u6557");
            // m_isLoadComplete was already cleared by loadRewardAd, so isRedyRewardAd stays false
            // until a later load succeeds. No retry is started here.
            rewardedAd = null;
        }
    };


    public void loadRewardAd()
    {
        // All flags are reset before the request so the ad already shown is not offered again. The
        // shared adLoadCallback then stores the new ad.
        m_isLoadComplete = false;
        m_isStartWait = false;
        m_isEndWait = false;
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, AD_VIDEO_UNITID, adRequest, adLoadCallback);
    }

    /**
     * 動画広告表示
     */
    public void showRewardAd()
    {
        m_isRewardCompleted = false;
        if (rewardedAd != null && m_isLoadComplete) {
            TRACE(">>>>>>>>>>>>>>>>>>>>>>>>>> \u52d5\u753b\u5e83\u544a\u8868\u793a");
            // Both waits are raised before show, so a caller polling right after this call sees
            // them set; the display callbacks lower them.
            m_isStartWait = true;
            m_isEndWait = true;
            rewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    TRACE("\u52d5\u753b\u5e83\u544a onUserEarnedReward\u5831\u916c\u30b2\u30c3\u30c8");
                    m_isRewardCompleted = true;
                }
            });

        } else {
            TRACE(">>>>>>>>>>>>>>>>>>>>>>>>>> \u52d5\u753b\u5e83\u544a\u304c\u6e96\u5099\u3067\u304d\u3066\u3044\u306a\u3044\u306e\u3067\u518d\u8aad\u307f\u8fbc\u307f");
            // This branch only starts a load and raises no wait flag, so a caller polling
            // isRewardAdEndWait sees false at once.
            loadRewardAd();
        }
    }

    public boolean isRedyRewardAd()
    {
        if(m_isLoadComplete)
        {
            return true;
        }

        return false;
    }
    public boolean isRewardAdStartWait(){
        return m_isStartWait;
    }
    public boolean isRewardAdEndWait(){
        return m_isEndWait;
    }
    public boolean isRewardAdCompleted(){
        return  m_isRewardCompleted;
    }

    /**
     * Starts the first video ad load. Until it is called, showRewardAd can only trigger a load.
     */
    void initVideoAd()
    {
        loadRewardAd();
    }

    //広告で使用されてるメディエーション取得デバッグ用
    private String getStringMediationAdapterClassName() {
        // Returned when there is no ad or no response info; the load log line uses this result.
        String strName = "MediationAdapterClassName null";
        if (rewardedAd != null) {
            ResponseInfo inf = rewardedAd.getResponseInfo();
            if (inf != null) {
                strName = inf.getMediationAdapterClassName();
            }
        }
        return strName;
    }


}
