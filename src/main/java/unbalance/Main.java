/*
 * Hosts the game's single activity: it installs a GLView as the whole content, forwards lifecycle,
 * key and orientation events to it, and queues App calls through view().queueEvent. Purchase
 * results from InAppBillingActivity reach App the same way, through the paCallback runnables. On
 * each resume it fetches Remote Config and may show a one-time dialog announcing a newer version.
 * It also wires interstitial ads, Firebase Analytics and in-app-messaging clicks. A resume that
 * happens behind the lock screen is deferred by ScreenLock until the user unlocks.
 */
package unbalance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.daldaro.android.tumesyominna.R;
import jp.co.daldaro.android.unbads.UnbAds;

public class Main extends InAppBillingActivity implements UnbAds.Delegate
{
	//
	// クラス変数
	//
	static Main mApp;
	/**
	 * Created in onCreate and used by nearly every lifecycle method, so those methods expect
	 * onCreate to have run first.
	 */
	private GLView mGLView;

	//
	// ローカル変数
	//
	MyApplication m_myApp;
	
	static final boolean USE_IMMERSIVE_HIDE_NAVI = false;	//すべてのナビを隠すモード

	public static final String LOG_TAG = "tumesyominna";
	static boolean DEBUG_T;
	
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper;
	 * onStart(Activity, DelegateType) uses it to run showInterstitial there.
	 */
	private Handler handler = new Handler();
	
	private FirebaseAnalytics firebaseAnalytics;			//FIREBASE

	/**
	 * Set to -1 by startSetting and to 0 when UnbAds reports an Ads start; here it is only written
	 * and traced.
	 */
	private int m_unbAdsType; 								// -1:広告なし 0:広告要求
	
	//FRC関連
	FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * When false, newVerMsgCheck and msgNewVerup return at once, so no fetch runs and no update
     * dialog appears.
     */
    static final boolean USE_REMOTE_CONFIG_VERUP_MSG = true;
    /**
     * Remote Config key whose value is either "none" or a "#.#.#" version string to announce.
     */
    static final String REMOTE_CONFIG_KEY = "tsumeshogi_and_vup";
    /**
     * Preferences key holding the last version string for which the update dialog was shown.
     */
    static final String SAVE_KEY_NEW_VER = "SaveKeyNewVer";
	
	//
	// クラス関数
	//
	static Main app(){ return mApp; }
	static void TRACE(String fmt, Object... args){ Util.TRACE(fmt, args); }
	GLView view(){ return mGLView; }
	
	//広告
	public void startSetting(int settingID) {
		// Resets the state to "no ad" before UnbAds starts; it becomes 0 only if the Ads case of
		// onStart fires later.
		m_unbAdsType = -1;
		UnbAds.obj().startSetting(settingID, this, this);
		TRACE("startSetting %d(-1:なし 0:広告要求)", m_unbAdsType);
	}
	public int getUnbAdsVersion() { return UnbAds.obj().getVersion(); }
	@Override
	public void onStart(Activity activity, UnbAds.DelegateType type) {
		TRACE("onStart (%d)", UnbAds.obj().m_settingID);
		// Ads shows an interstitial, and All opens the URL from unb_app_url; any other type falls
		// through with only the trace.
		switch (type) {
			case Ads:
				TRACE("インタースティシャル広告 (%d)", UnbAds.obj().m_settingID);
				// The interstitial is shown through the handler post rather than directly, so it
				// runs on the handler's thread.
				m_unbAdsType = 0;
				// UI スレッドで実行
				handler.post(new Runnable() {
					@Override
					public void run() {
						showInterstitial();
					}
				});
				
				break;
			case All:
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.unb_app_url))));
				break;
		}
	}
	@Override
	public void onStop(Activity activity, UnbAds.DelegateWhich which) {
			
		TRACE("onStop (%d)", UnbAds.obj().m_settingID);
		
		switch (which) {
			case Close:
				TRACE("閉じる (%d)", UnbAds.obj().m_settingID);
				break;
			case Next:
				TRACE("次へ (%d)", UnbAds.obj().m_settingID);
				break;
		}
			
			
	}
	
	//広告の一時停止処理
	void setTemporarilyInvalidOpenAds(boolean b){
		m_myApp.setTemporarilyInvalidOpenAds(b);
	}
	
	// 課金のコールバック関数を登録
	Callback paCallback = new Callback(){
		// Each billing callback wraps its arguments in a runnable and queues it on the view rather
		// than calling App directly.
		public void onPurchaseEnd(int result){
			view().queueEvent(new endPurchaseEventQueue(result));
		}
		public void onPurchaseAddInfo(String name, String price){
			view().queueEvent(new addPurchaseEventQueue(name, price));
		}
		// A name of "none" turns resume ads on and any other name turns them off; name must not be
		// null, since equals is called on it.
		public void onPurchaseSetState(String name, String label){
			//ここで停止・停止解除操作する
			if(name.equals("none")){
				m_myApp.setUseOpenAds(true);
				TRACE("admob レジューム広告有効に");
			}else{
				m_myApp.setUseOpenAds(false);
				TRACE("admob レジューム広告無効に");
			}
			view().queueEvent(new setPurchaseStateEventQueue(name, label));
		}
	};

	//タブレット・スマートフォンの判定
	void getDisplayInch(){
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// Pixels divided by dots per inch give inches per side; for example 1080/420 ≈ 2.57 and
		// 1920/420 ≈ 4.57, so the diagonal is sqrt(6.6 + 20.9) ≈ 5.24.
		float x = ( metrics.widthPixels  / metrics.xdpi );
		float y = ( metrics.heightPixels / metrics.ydpi );
		
		double screenInches = Math.sqrt(x * x + y * y);
		TRACE("インチ >> %s", String.valueOf(screenInches));
		
		// Above 6 inches counts as a tablet, so the 5.24 example counts as a phone; the result is
		// only traced and not stored.
		if(6.0 < screenInches){
			TRACE("display タブレット");
		}else{
			TRACE("display スマートフォン");
		}
	}
	
	//FRC関連
	private void initRemoteConfig() 
	{
		// FirebaseRemoteConfig
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		// With a 3600-second minimum interval, fetches within an hour of the last one are served
		// from the cache instead of the network.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				// 60 minutes.
				.setMinimumFetchIntervalInSeconds(3600)
				.build();
		mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
	
		//デフォルトセット
		Map<String, Object> defaultConfig = new HashMap<>();
		// "none" is what getString returns until a fetch is activated, and msgNewVerup treats it
		// as "no message".
		defaultConfig.put(REMOTE_CONFIG_KEY, "none");
		
		mFirebaseRemoteConfig.setDefaultsAsync(defaultConfig);
	}
	//リモートコンフィグのFETCH
	private void fetchConfig() 
	{
	
		// fetchAndActivate makes fetched values visible to getString in the same step; the
		// listener is bound to this activity so it is not called after the activity stops.
		mFirebaseRemoteConfig.fetchAndActivate()
				.addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(Task<Boolean> task) {
						// msgNewVerup runs in both outcomes; after a failure getString gives the
						// last activated value or the "none" default.
						if (task.isSuccessful()) {
							
							TRACE("Remote Config から値取得成功");
						  	boolean updated = task.getResult();
						  	TRACE("Fetch Succeeded: updated=%s", updated);
						  	
						} else {

							TRACE("Fetch Failed");

						}
						// 結果を表示するメソッド
						msgNewVerup();
					}
				});
	}
	private void newVerMsgCheck()
	{
		if(!USE_REMOTE_CONFIG_VERUP_MSG){ return; }

		//アクティビティが開始される度に呼び出す
		fetchConfig();
		
	}
	//ストレージへの保存バージョン文字の取得
	private String getSaveVerStr()
	{
        // デフォルトのプリファレンスを取得します.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns "none" until setSaveVerStr has stored a version once.
        return sp.getString(SAVE_KEY_NEW_VER, "none");
		
	}
	//ストレージへの保存
	private void setSaveVerStr(String verStr)
	{
        // 編集用のオブジェクトを取得します.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        // Preferenceに保存するデータをセットします.
        editor.putString(SAVE_KEY_NEW_VER, verStr);
        // データを保存します.
        editor.commit();
	}
	/**
	 * バージョン文字列を数値に変換する。
	 * @param verStr バージョン文字列
	 * @return 数値のバージョン数
	 */
	private int getIntFromVerNumStr(String verStr)
	{
		//#.#.# の形式をとる
		
		String[] items = verStr.split(Pattern.quote("."));
		
		// Anything without exactly three dot-separated parts, such as "none", yields -1, which is
		// below every valid version.
		if(items.length != 3){return -1;}
		
		int [] verNums = new int[3];
		for(int i=0;i<3;i++ ){
			// A part that is not a decimal integer makes parseInt throw NumberFormatException out
			// of this method.
			verNums[i] = Integer.parseInt(items[i]);
		}
		
		// For example "1.2.3" gives 1*10000 + 2*100 + 3 = 10203; the order of results matches
		// version order only while the middle and last parts stay within 0–99.
		int verNum = verNums[0] * 10000 + verNums[1] * 100 + verNums[2];
	
		TRACE("バージョン値: %d", verNum);
		
		return verNum;
	}
	private void msgNewVerup()
	{
		// Reads three values and shows the dialog at most once for each announced version string.
		if(!USE_REMOTE_CONFIG_VERUP_MSG){ return; }

		//メッセージ表示
		boolean isMsg = false;
		
		String newVerStr = mFirebaseRemoteConfig.getString(REMOTE_CONFIG_KEY);	//Remote Config リモートコンフィグから取得
		String nowVerStr = Util.getAppVerStr();				//このランタイムのAppバージョン
		String saveVerStr = getSaveVerStr(); 				//最後の表示バージョンをストレージから取得
		
		TRACE("リモートコンフィグ: %s 現在のバージョン: %s 表示ver: %s", newVerStr, nowVerStr, saveVerStr);
		
		//フラグ確認
		TRACE("フラグ:%b", newVerStr.equals("none"));
		// A remote value of "none" leaves isMsg false, so no dialog appears.
		if(newVerStr.equals("none")){

			
		}else{
			
			//MSG表示用バージョンがこのバージョンよりも大きく、最後の表示バージョンと異なる
			if( getIntFromVerNumStr(newVerStr) > getIntFromVerNumStr(nowVerStr) &&  !newVerStr.equals(saveVerStr)){

				// Saved before the dialog opens. For example remote "1.3.0" (10300), installed
				// "1.2.5" (10205) and saved "none" shows the dialog and stores "1.3.0", so the
				// next resume sees a match and stays silent.
				setSaveVerStr(newVerStr);
				isMsg = true;
			}
			
		}
		
		if(isMsg){
			TRACE("メッセージ表示");
			startMsgNewVer(newVerStr);
		}
		
		
	}
	private void startMsgNewVer(String verStr) {

		// The dialog has no state of its own; both dismissal paths just close it, and only the
		// positive button leaves the app.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		/* ストアのアプリページへ移動する */
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=jp.co.daldaro.android.tumesyominna"));

		String msg = "新しいバージョンが" + verStr + "あります。";

		alertDialog.setTitle("お知らせ"); /* ダイアログタイトルを設定 */
		alertDialog.setMessage(msg); /* ダイアログメッセージを設定 */


		// Opens the store page by starting the intent from the static app() instance.
		alertDialog.setPositiveButton("確認",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/* OKが押された時 */
						if(intent != null){
							app().startActivity(intent);
						}

					}
				});
		// The negative button and cancellation do nothing beyond dismissing the dialog.
		alertDialog.setNegativeButton("閉じる",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelが押された時
					}
				});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelされた時
			}
		});


		// ダイアログ表示
		alertDialog.show();
	}
	//FIREBASE ANALYTICS初期化
	public void initFirebaseAnalytics()
    {
        // Obtain the FirebaseAnalytics instance.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
    //
    // FirebaseAnalyticsログ
    //
    // - [FirebaseAnalyticsログの送信例] <br>
    // - <code>fbaLogEventWithName(FirebaseAnalytics.Event.SHARE);</code><br>
    // - <code>fbaLogEventWithName(FirebaseAnalytics.Param.CONTENT_TYPE);</code><br>
    //
    public void fbaLogEventWithName(String name)
    {
    	// firebaseAnalytics is assigned in onCreate through initFirebaseAnalytics, so calling this
    	// earlier fails with a NullPointerException.
    	TRACE("InAppMessag CONTENT_TYPE;%s",  name);
		//アナリティクスログ記録
		this.firebaseAnalytics.logEvent(name, null);
    }
	//FIAMボタンクリック関連
	// リスナーのセット
	MyClickListener listener = new MyClickListener();
	private void setFiamClickListener(){
		TRACE("FIAM.InAppMessaging　クリックリスナー登録");

		// Clearing all listeners first keeps repeated resumes from stacking copies of the same
		// listener; this also drops any listener registered elsewhere.
		FirebaseInAppMessaging.getInstance().removeAllListeners();
		FirebaseInAppMessaging.getInstance().addClickListener(listener);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, which is why it comes this early.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //SDKバージョンチェック
        TRACE("Build.VERSION.SDK_INT >> %d", Build.VERSION.SDK_INT );

		// 画面を縦向き固定にする。
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// オープン広告myapp取得
		m_myApp = (MyApplication) this.getApplication();
		
		// 課金コールバック登録
		setPurchaseCallback(paCallback);
		
		// app() returns null until this assignment, so it precedes the App and view setup.
		mApp = this;
		App.init();
		getDisplayInch();

        // The GL view is the entire content, and it is stored in mGLView in the same expression.
        setContentView(mGLView = new GLView(this));
        AndroidView.init();

		// The navigation bar height is only traced here.
		TRACE("ナビゲーションバー:%d", Main.getNavigationBarHeight(this));
		
		//FIREBASE ANALYTICS
		initFirebaseAnalytics();
		
		//Firebase Remote Config
		initRemoteConfig();

		// アドをオープンさせる
		UnbAds.start(getApplicationContext());
		// Ads are downloaded from the URL in unb_ads_url right after UnbAds starts with the
		// application context.
		UnbAds.obj().startDownload(getString(R.string.unb_ads_url));

		//Android Oreo以降
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 通知をチャネルごとに制御する
			String channelId = getString(R.string.default_notification_channel_id);
			String channelName = getString(R.string.default_notification_channel_name);
			NotificationManager manager = getSystemService(NotificationManager.class);
			if (manager != null) {
				// Channels exist only from API 26 onward; creating one whose id already exists
				// does not add a second channel.
				manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
			}
		}

		// Runs only when USE_IMMERSIVE_HIDE_NAVI is true; the listener re-applies the immersive
		// flags whenever the navigation bar reappears.
		if(Main.isImmersiveHideNavi()){
		    mGLView.setOnSystemUiVisibilityChangeListener(
		    		new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// ナビゲーションバーが表示されたら再び隠す
							if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {

								mGLView.setSystemUiVisibility(
												View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
												View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
												View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |	//半透明
												View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

							}
						}
					}
			);
		}
        
    }
	/**
	 * Gives other classes read access to the USE_IMMERSIVE_HIDE_NAVI constant.
	 */
	public static boolean isImmersiveHideNavi(){ return USE_IMMERSIVE_HIDE_NAVI ; }

	//ステイタスバーの高さを返す
	public static int getStatusBarHeight(Activity activity) {
		final int result;
		// Looks up the system dimension by name; getIdentifier returns 0 when it does not exist,
		// and then the height is 0.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = activity.getResources().getDimensionPixelSize(resourceId);
		} else {
			result = 0;
		}
		return result;
	}
	//ナビゲーションバーの高さを返す
	public static int getNavigationBarHeight(Activity activity) {
		final int result;
		// Same lookup as getStatusBarHeight, for the navigation bar dimension.
		int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = activity.getResources().getDimensionPixelSize(resourceId);
		} else {
			result = 0;
		}
		return result;
	}
	//KitKat以降かを返す
	private static boolean isKitKatOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results are only traced; no request code is acted on.
		TRACE("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
	}

	@Override
    protected void onPause() {
        super.onPause();
		{
			// Queued before mGLView.onPause so App is suspended, collected and, when the activity
			// is finishing, stopped through the view's event queue.
			final Runnable r = new Runnable() {
				public void run(){
					App.suspend();
					// garbage collection
					App.gc();

					// Application must stop due to application close by user
					if(isFinishing()){
						TRACE("isFinishing");
						App.stop();
					}

				}
			};
			// True only if the last resume happened behind the lock screen and the user never
			// unlocked. Then the view was never resumed, so pausing is skipped to keep pause and
			// resume paired.
			if(m_screenLock.onPause()){	//ロック画面に移行
				return;
			}
			view().queueEvent(r);
			mGLView.onPause();
			TRACE("mGLView.onPause()");
			// Cache files are removed only when the activity is really closing, not on an ordinary
			// pause.
			if(isFinishing()){
				TRACE("isFinishing");
				//一時ファイルキャッシュ削除
				Util.removeCacheFiles();
			}
		}
	}

	
	@Override
    protected void onResume()
    {
        super.onResume();
		{
			// Behind the lock screen the resume is deferred: ScreenLock waits for the unlock
			// broadcast and performs the steps below there.
			if(m_screenLock.onResume()){	//ロック画面に移行
				return;
			}

			// Resumes the GL view, registers the click listener, queues App.resume and checks for
			// a version message, in the same order ScreenLock.onReceive uses.
			mGLView.onResume();

			//FIAMクリックリスナーを登録する
			setFiamClickListener();

			final Runnable r = new Runnable() {
				public void run(){
					App.resume();
				}
			};
			view().queueEvent(r);
			newVerMsgCheck();
		}
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Activity's been removed from the screen
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Activity's being removed from the UI hierarchy and has been destroyed.
    }
	@Override
	public void onLowMemory()
    {
		super.onLowMemory();

		final Runnable r = new Runnable() {
			public void run(){
				App.gc();
			}
		};
		// Garbage collection is queued on the view rather than run here.
		view().queueEvent(r);

    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		// Any orientation other than portrait sends direction 1; portrait falls to the next test
		// and sends direction 0.
		if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)
		{
			mGLView.onDirectionEvent(1, false); // RIGHT
		}
		else if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			mGLView.onDirectionEvent(0, false); // UP
		}
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	// The GL view gets each key event first; if it returns true, the default handling is
    	// skipped.
    	if(mGLView.onKeyEvent(event)){
    		return true;
    	}
		return super.dispatchKeyEvent(event);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		//フォーカスが戻ってきたときにナビゲーションバーが復活しないようにする
		if(Main.isImmersiveHideNavi() && hasFocus && mGLView != null) {
			// Restores the immersive flags whenever focus returns, but only when immersive mode is
			// enabled and the view exists.
			mGLView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |	//半透明
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		
	}


	private ScreenLock m_screenLock = new ScreenLock();
	/**
	 * Tracks whether a resume was deferred by the lock screen; the receiver is registered exactly
	 * while m_isScreenLocked is true.
	 */
	private class ScreenLock extends BroadcastReceiver
	{
		boolean m_isScreenLocked = false;

		// 画面OFFのときの処理
		boolean onPause()
		{
	    	// Returns false if no resume was deferred; otherwise it unregisters the receiver and
	    	// tells onPause to skip pausing.
	    	if (!m_isScreenLocked)
	    		return false;
			TRACE("ScreenLock::onPause:");
	    	unregisterReceiver(this);
			m_isScreenLocked = false;
	    	return true;
		}

		// 画面をONにしたときの処理
		boolean onResume() {
			KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		    // Returns false when the keyguard is not restricting input; otherwise it waits for
		    // ACTION_USER_PRESENT and tells onResume to stop.
		    if (!km.inKeyguardRestrictedInputMode())
		    	return false;
			TRACE("ScreenLock::onResume:");
		    // ロック画面からの復帰時のみ呼び出される
		    registerReceiver(this, new IntentFilter(Intent.ACTION_USER_PRESENT));
			m_isScreenLocked = true;
		    return true;
		}
		
		// ロック解除したときの処理
		@Override
		public void onReceive(Context context, Intent intent) {
			TRACE("ScreenLock::onReceive:");
	    // Unregisters first and clears the flag, so a later onPause takes the normal path and
	    // pauses the view it resumes below.
	    unregisterReceiver(this);
	    m_isScreenLocked = false;
			
			mGLView.onResume();
			
			//FIAMクリックリスナーを登録する
			setFiamClickListener();
			
			final Runnable r = new Runnable() {
				public void run(){
					App.resume();
				}
			};
			view().queueEvent(r);
			newVerMsgCheck();
		};
		
	}


	/**
	 * Called when the user clicks an in-app message; the click only affects resume ads through
	 * MyApplication.
	 */
	public class MyClickListener implements FirebaseInAppMessagingClickListener{

		@Override
		public void messageClicked(InAppMessage inAppMessage, Action action) {
			String sKey = action.getActionUrl();
			inAppMessage.getCampaignMetadata();

			// The action URL is read only for this trace.
			TRACE("FIAM.InAppMessaging　スキーム:%s", sKey);


			//ここで有効化する
			m_myApp.setInvalidCountOpenAds();
		}
	}

	//------------------------
	class endPurchaseEventQueue implements Runnable {
		/**
		 * Holds the purchase result passed to App.endPurchase when the view's queue runs this
		 * runnable.
		 */
		int res;
		public endPurchaseEventQueue(int result) {
			this.res = result;
		}
		public void run(){
			App.endPurchase(this.res);	//支払い完了ダイアログ
		}
	}
	/**
	 * Carries one product code and price into App.addPurchase.
	 */
	class addPurchaseEventQueue implements Runnable {
		String code, price;
		public addPurchaseEventQueue(String name, String price) {
			this.code = name;
			this.price = price;
		}
		public void run(){
			App.addPurchase(code, price);
		}
	}
	/**
	 * Carries the state name and label into App.setPurchaseState; the name has already switched
	 * resume ads in onPurchaseSetState.
	 */
	class setPurchaseStateEventQueue implements Runnable {
		String code, vcode;
		public setPurchaseStateEventQueue(String name, String label) {
			this.code = name;
			this.vcode = label;
		}
		public void run(){
			App.setPurchaseState(code, vcode);	// 広告非表示や解除の設定ができる
		}
	}

}
