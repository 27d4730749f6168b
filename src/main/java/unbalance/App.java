/*
 * Loads the native library "app" when the class initializes and declares the native entry points
 * the Java side uses to drive it. init passes the app name, version string, APK path, files
 * directory and default language to native code, initializes DC and AudioPlayer, then sets the
 * screen direction from the current orientation. The synchronized natives share the class lock, so
 * start, stop, resume, suspend, run, save, gc and onStopSound never run at the same time on
 * different threads.
 */
package unbalance;

import android.content.res.Configuration;

class App
{
	static { System.loadLibrary("app"); }
	
	static void TRACE(String str,Object... args){ Util.TRACE(str,args); }
	
	/*=================================================================
		初期化
	==================================================================*/
	
	// アプリ固有の設定を行う

	static void init()
	{
		setAppName(Main.app().getTitle().toString());
		setAppVerStr(Util.getAppVerStr());
		setApkPath(Main.app(), Main.app().getPackageCodePath());
		setDocPath(Main.app().getFilesDir().getPath());
		setDefLang(Util.getAppleLanguage());
		
		DC.init();
		AudioPlayer.init();
		
		// Any orientation other than portrait, landscape or undefined, maps to direction type 1
		// and portrait maps to 0; force is true in both cases.
		if (Main.app().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
		{
			TRACE("Default 横画面");
			setDirectionType(1, true);
		}
		else	// ORIENTATION_PORTRAIT
		{
			TRACE("Default 縦画面");
			setDirectionType(0, true);
		}
	}
	
	/*=================================================================
		ネイティブメソッド呼び出し
	==================================================================*/
	
	static native void setAppName(String value);
	static native void setAppVerStr(String value);
	static native void setApkPath(Object context, String value);
	static native void setDocPath(String value);
	static native void setDefLang(String value);
	static native void setDirectionType(int dir_type, boolean force);
	
	static native void setViewSize(int w, int h);
	
	static native void setInputEvent(int type, int code, float x, float y, double sec);
	
	static synchronized native void start();
	static synchronized native void stop();
	static synchronized native void resume();
	static synchronized native void suspend();
	
	static synchronized native void run();
	
	static synchronized native void save();
	static synchronized native void gc();
	
	static synchronized native void onStopSound(long cb);
	
	
	static native String getData(int idx);

	// purchase
	
	static native void addPurchase(String productId, String price);
	static native void setPurchaseState(String productId, String state);
	static native void endPurchase(int result);

}
