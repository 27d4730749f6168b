/*
 * Sets up the ad SDKs once when the app process starts and creates the AppOpenManager that
 * controls resume ads. Its three setters just forward to that manager, so they work only after
 * onCreate has run.
 */
package unbalance;

import android.util.Log;

import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdFormat;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.EnumSet;
import java.util.Map;

//Androidのエントリーポイント。各種拡張クラス
public class MyApplication extends AFApplication
{

	//クラス変数
	private static AppOpenManager appOpenManager ;

	/**
	 * Copied from Main.DEBUG_T once when the class loads; later changes to that field do not
	 * affect TRACE.
	 */
	private static boolean DEBUG = Main.DEBUG_T;
	static void TRACE(String fmt, Object ... args){
		if(DEBUG){
			Log.d(Main.LOG_TAG, String.format(fmt,  args));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		TRACE(">>>>>>>>>>>>>>>>>>>>>>>>>CApplication通過");

		//FiVE　AD初期化

		String FIVE_APP_ID = App.getData(10);
		TRACE("app\u30ad\u30fc>>>>>>>>>>>>> FIVE_APP_ID:%s", FIVE_APP_ID);
		FiveAdConfig config = new FiveAdConfig(FIVE_APP_ID); //アプリIDを指定して設定情報（FiveAdConfig）を作成
		config.formats = EnumSet.of(FiveAdFormat.CUSTOM_LAYOUT, FiveAdFormat.VIDEO_REWARD); //インプレッション（広告枠）で扱う広告フォーマットを設定 ※カスタムレイアウト・リワード動画
		// Test delivery and SDK logging follow the same debug flag as TRACE.
		config.isTest = DEBUG; //ログ出力・テスト配信フラグをデバッグフラグと同期
		FiveAd.initialize(getApplicationContext(), config); //FiveAd SDKの初期化処理

		//admob リザルトハンドリング
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				// The completion callback only traces each adapter's initialization state.
				Map<String,AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
				for (Map.Entry<String,AdapterStatus> entry: statusMap.entrySet()) {
					AdapterStatus status = entry.getValue();
					TRACE("広告 >> %s (%s)", entry.getKey(), status.getInitializationState().name());
				}
			}
		});

		//レジューム広告

		appOpenManager  = new AppOpenManager(this);
	}

	//レジューム広告の有効・無効
	public void setUseOpenAds(boolean b){
		appOpenManager.setUseOpenAds(b);
	}
	//一時無効
	public void setTemporarilyInvalidOpenAds(boolean b){
		appOpenManager.setTemporarilyInvalidOpenAds(b);
	}

	//一回無効にする
	public void setInvalidCountOpenAds(){
		appOpenManager.setInvalidCount();
	}

}
