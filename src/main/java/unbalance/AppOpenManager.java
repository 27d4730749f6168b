package unbalance;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * Shows an app-open ad when the process returns to the foreground. The suppression flags are
 * static and shared across instances.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks
{
	private AppOpenAd appOpenAd = null;
	private AppOpenAd.AppOpenAdLoadCallback loadCallback;

	private final MyApplication myApplication;

	private Activity currentActivity;
	private static boolean isShowingAd = false;

	private static boolean bUseOpenAds = false;
	private static boolean bTemporarilyInvalidOpenAds = false;
	private static int nInvalidCount = 0;
	
	public AppOpenManager(MyApplication myApplication) {
		this.myApplication = myApplication;

		this.myApplication.registerActivityLifecycleCallbacks(this);
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	//********************************************************************************
	private static final String LOG_TAG = "AppOpenManager";
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	private long loadTime = 0;

	//***********************************************************************
	private static void TRACE(String str,Object... args){ Log.d(LOG_TAG,String.format(str,args)); }
	//***********************************************************************

	/** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onStart() {
		TRACE("onStart レジューム広告呼び出し？");
		boolean b = false;
		// When the logo activity is in front, an ad is only preloaded, never shown, so it does not
		// cover the logo screen.
		if(currentActivity != null) {
			String s = currentActivity.getLocalClassName();
			TRACE(">> %s", s);
			if(s.equals(LogoActivity.class.getName())) b = true;
		}
		if(b){
			TRACE("LogoActivityから呼び出し");
			if(isShowingAd||!isAdAvailable())
			{
				TRACE("Can not show ad.レジューム広告がない？");
				fetchAd();
			}
			else {
				TRACE("レジューム広告準備ありだけどロゴなので表示はなし");
			}
		}
		else {
			TRACE("LogoActivity意外から呼び出し");
			showAdIfAvailable();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		TRACE("onActivityCreated クリエート？");
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// We don't care about this lifecycle event.
		// Nothing to do.
	}

	@Override
	public void onActivityStarted(Activity activity) {
		TRACE("onActivityStarted カレントアクティビティセット？");
		// Tracks the activity the ad will be shown over. It is cleared on any destroy, so show()
		// may receive null.
		currentActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		TRACE("onActivityResumed カレントアクティビティセット？");
		currentActivity = activity;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		TRACE("onActivityStopped ストップ");
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		// We don't care about this lifecycle event.
		// Nothing to do.
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		currentActivity = null;
	}

	/** Request an ad. */
	public void fetchAd() {
		// Have unused ad, no need to fetch another.
		if (isAdAvailable()) {
			return;
		}

		// A successful load replaces the ad and restarts the expiry clock. A failed load leaves
		// appOpenAd null, so the next start fetches again.
		loadCallback =
				new AppOpenAd.AppOpenAdLoadCallback() {
					/**
					 * Called when an app open ad has loaded.
					 *
					 * @param ad the loaded app open ad.
					 */
					@Override
					public void onAdLoaded(AppOpenAd ad) {
						AppOpenManager.this.appOpenAd = ad;
						AppOpenManager.this.loadTime = (new Date()).getTime();
						TRACE("レジューム広告ロード成功");
					}

					/**
					 * Called when an app open ad has failed to load.
					 *
					 * @param loadAdError the error.
					 */
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						TRACE("レジューム広告ロード失敗%s",loadAdError.toString());
					}
				};
		AdRequest request = getAdRequest();
		AppOpenAd.load(
				this.myApplication,
				AD_UNIT_ID,
				request,
				AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
				this.loadCallback);
	}

	/** Creates and returns ad request. */
	private AdRequest getAdRequest() {
		return new AdRequest.Builder().build();
	}

	/** Utility method to check if ad was loaded more than n hours ago. */
	private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
		long dateDifference = (new Date()).getTime() - this.loadTime;
		long numMilliSecondsPerHour = 3600000;
		return (dateDifference < (numMilliSecondsPerHour * numHours));
	}

	/** Check if ad exists and can be shown. */
	public boolean isAdAvailable() {
		// Loaded ads are treated as stale after 4 hours and are reloaded instead of shown.
		return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
	}

	private boolean isUseOpenAds(){ return bUseOpenAds; }

	public void setUseOpenAds(boolean bUseOpen){ bUseOpenAds = bUseOpen; }

	private boolean isTemporarilyInvalidOpenAds(){ return bTemporarilyInvalidOpenAds; }
	public void setTemporarilyInvalidOpenAds(boolean bInvalid){ bTemporarilyInvalidOpenAds = bInvalid; }

	/**
	 * Suppresses exactly one later show attempt. The counter is reset when that attempt is
	 * consumed.
	 */
	public void setInvalidCount(){nInvalidCount = 1;}

	/** Shows the ad if one isn't already showing. */
	public void showAdIfAvailable() {

		// The one-shot skip is checked and consumed before the temporary flag, so it is used up
		// even while the temporary flag is set.
		if(nInvalidCount > 0){
			nInvalidCount = 0;
			TRACE("一回だけにレジューム広告無効");
			return;
		}

		if(isTemporarilyInvalidOpenAds()){
			TRACE("一時的にレジューム広告無効");
			return;
		}

		// If the app open ad is already showing, do not show the ad again.
		if (isShowingAd || !isAdAvailable()) {
			TRACE("Can not show ad.レジューム広告がない？");
			fetchAd();
			return;
		}

		TRACE("Will show ad.レジューム広告表示");
		// When open ads are disabled, the ad stays loaded and unused rather than being discarded.
		if(!isUseOpenAds()) {
			TRACE("OpenAds レジューム広告使用なし");
		}else {
			TRACE("OpenAds レジューム広告表示");
			FullScreenContentCallback fullScreenContentCallback =
					new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							// Set the reference to null so isAdAvailable() returns false.
							AppOpenManager.this.appOpenAd = null;
							isShowingAd = false;

							fetchAd();
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							AppOpenManager.this.appOpenAd = null;
							fetchAd();
						}

						@Override
						public void onAdShowedFullScreenContent() {
							isShowingAd = true;
						}
					};
			appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
			appOpenAd.show(currentActivity);
		}
	}
}
