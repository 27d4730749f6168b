/*
 * Runs a cross-promotion and ad display driven by a downloaded JSON master. start stores the
 * application context and obj returns the single instance, created on the first call.
 * startDownload fetches the JSON at most once per 24 hours for the same URL. startSetting then
 * uses one entry of the JSON's settings array and weighted random numbers to choose Multi, Single,
 * Ads or None. It presents the chosen screen and reports back through Delegate. Both startSetting
 * and getVersion read the JSON only when prepare() returns true.
 */
package jp.co.daldaro.android.unbads;

import android.app.Activity;
import android.content.Context;

import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class UnbAds extends UnbAdsUtil {
	public int m_settingID;
	public boolean m_isStatusBarVisible = true;

	/**
	 * 有効化
	 * @param context Application.this.getApplicationContext()
	 */
	public static void start(Context context) {
		_context = context;
	}

	/**
	 * インスタンス取得
	 */
	public static UnbAds obj() {
		if (_unbAds == null) {
			_unbAds = new UnbAds();
			LOG("_unbAds=%s", _unbAds);
		}
		return _unbAds;
	}

	/**
	 * 内容のダウンロード
	 * @param srcJsonUrl String
	 */
	public void startDownload(String srcJsonUrl) {
		if (isReceiving()) {
			return;
		}

		// For the same URL a reload is skipped within 86,400 seconds of the last start. For
		// example, 86,399 s after it returns early and 86,400 s after it downloads again.
		if (srcJsonUrl.equals(loadLastLoadedUrl())) {
			// 前回と同じ url
			if ((double)System.currentTimeMillis()/1000 < (double)m_lastLoadedTime/1000+(60*60*24)) {
				// 24 時間以内の再ロードは行わない
				LOG("m_lastLoadedTime=%s", new Date(m_lastLoadedTime));
				return;
			}
		}
		else {
			// 前回と異なる url
			LOG("loadLastLoadedUrl=%s", loadLastLoadedUrl());
			// A new URL drops the cached master.json so the previous source's data is not reused.
			removeFile(getPathForMaster("master.json"));
			saveLastLoadedUrl(srcJsonUrl);
		}

		// 前回の取得時間を保存しておく
		m_lastLoadedTime = System.currentTimeMillis();
		
		// json のみダウンロード
		m_srcJsonUrl = srcJsonUrl;
		// The file name and the language are both taken from the URL path.
		m_srcJsonFile = getLastPathComponent(m_srcJsonUrl);
		_language = getLanguageFromPath(m_srcJsonUrl);

		prepare();
		m_data.mode = 1;
		new DownloadFilesTask().execute(srcJsonUrl);
	}
	
	/**
	 * Delegate クラスアクセスインターフェース
	 */
	public interface Delegate {
		public void onStart(Activity activity, DelegateType type);
		public void onStop(Activity activity, DelegateWhich which);
	}
	
	/**
	 * デリゲートタイプ
	 */
	public enum DelegateType {
		None(0),
		Multi(1),
		Single(2),
		Ads(3),
		All(4),
		Max(5);
		int id;
		DelegateType(int id) {
			this.id = id;
		}
		public int toInt() {
			return id;
		}
	    public static DelegateType fromInt(int num) {
	    	DelegateType values[] = DelegateType.values();
	        for (DelegateType val : values) {
	            if (val.toInt() == num) {
	                return val;
	            }
	        }
	        return null;
	    }
	}

	/**
	 * デリゲート終了アクション
	 */
	public enum DelegateWhich {
		None(0),
		Close(1),
		Next(2),
		Max(3);
		int id;
		DelegateWhich(int id) {
			this.id = id;
		}
		public int toInt() {
			return id;
		}
	    public static DelegateWhich fromInt(int num) {
	    	DelegateWhich values[] = DelegateWhich.values();
	        for (DelegateWhich val : values) {
	            if (val.toInt() == num) {
	                return val;
	            }
	        }
	        return null;
	    }
	}

    /**
     * JSON 内容に従ってマルチ/シングル/広告を表示
     * @param settingID 設定ID
     * @param delegate クラスアクセスインターフェース
     * @param activity Activity
     */
	public void startSetting(int settingID, Delegate delegate, Activity activity) {
		LOG("settingID=%d", settingID);
		DelegateType type = DelegateType.None;
		if (prepare()) {
			// Ids from 0 to the array length minus 1 pick a settings entry. Negative ids fall to
			// the "more apps" branch below, and ids at or past the end only log an error.
			if (settingID >= 0 && settingID < m_json.optJSONArray("settings").length()) {
				// While the skip counter is positive each call only counts it down, leaving type
				// None, so the delegate is sent Next.
				if (m_skipCount > 0) {
					LOG("skipCount=%d", m_skipCount);
					m_skipCount--;
				} else {
					JSONObject jsonSetting = m_json.optJSONArray("settings").optJSONObject(settingID);
					int unb = jsonSetting.optInt("unb");
					int ads = jsonSetting.optInt("ads");
					Random rnd = new Random();
					int num = rnd.nextInt(100);
					// unb and ads are percentages on one 0–99 draw. With unb=30 and ads=20, draws
					// 0–29 take this branch, 30–49 give Ads, and 50–99 give None.
					if (num < unb) {
						// An unknown type value counts as None.
						type = DelegateType.fromInt(jsonSetting.optInt("type"));
						if (type == null) type = DelegateType.None;
						JSONObject jsonTypeSel = jsonSetting.optJSONObject("typesel");
						if (jsonTypeSel != null) {
							int typeMulti = jsonTypeSel.optInt("multi");
							int typeSingle = jsonTypeSel.optInt("single");
							// A second draw can override type: with multi=40 and single=30, 0–39
							// give Multi, 40–69 give Single, and 70–99 keep the JSON type.
							int typeRand = new Random().nextInt(100);
							if (typeRand < typeMulti) {
								type = DelegateType.Multi;
							} else if (typeRand < typeMulti + typeSingle) {
								type = DelegateType.Single;
							}
						}
						// A Multi or Single that is already completed drops to None, and then to
						// Ads if ads is above zero.
						switch (type) {
						case Multi:
							if (isMultiCompleted()) {
								LOG("isMultiCompleted");
								type = DelegateType.None;
							}
							break;
						case Single:
							if (isSingleCompleted()) {
								LOG("isSingleCompleted");
								type = DelegateType.None;
							}
							break;
						default:
							break;
						}
						if (type == DelegateType.None && ads > 0) {
							type = DelegateType.Ads;
						}
					} else if (num < unb+ads) {
						type = DelegateType.Ads;
					}
					if (type != DelegateType.None) {
						// Any shown result restarts the skip counter from the JSON's skip value.
						m_skipCount = m_json.optInt("skip");		// リセット
					}
					m_isMoreApp = false;
					LOG("type=%s num=%d unb=%d ads=%d", type, num, unb, ads);
				}
			} else {
				if (settingID < 0) {
					// A negative id always opens Multi in "more apps" mode, bypassing the skip
					// counter and the random draws.
					type = DelegateType.Multi;
					m_isMoreApp = true;
					LOG("type=%s isMoreApp=%s", type, m_isMoreApp);
				} else {
					LOG("[ERROR] settingID=%d json.settings.count=%d", settingID, m_json.optJSONArray("settings").length());
				}
			}
		} else {
			LOG("[ERROR] prepare");
		}
		m_settingID = settingID;
		Activity parent = null;
		// Only Multi and Single open a screen, so Ads and None report a null parent Activity.
		switch (type) {
		case Multi:
			parent = presentMulti(delegate, activity);
			break;
		case Single:
			parent = presentSingle(delegate, activity);
			break;
		default:
			break;
		}
		switch (type) {
		case None:
			delegate.onStop(parent, DelegateWhich.Next);
			break;
		default:
			delegate.onStart(parent, type);
			break;
		}
	}
	
	/**
	 * バージョン取得
	 * @return int バージョン
	 */
	public int getVersion() {
		// Returns -1 when the JSON cannot be prepared, and 0 when it has no version field, since
		// optInt defaults to 0.
		if (prepare()) {
			return m_json.optInt("version");
		}
		return -1;
	}
}
