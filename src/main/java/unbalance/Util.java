/*
 * Static helpers used across the app: debug logging gated by Main.DEBUG_T, memory statistics
 * dumps, paths under the app's external files folder, cache deletion, text file writing, version
 * and locale queries, UUID generation and forwarding of analytics events. Several helpers reach
 * the application object through Main.app(), so it must be available when they are called.
 * saveText and getAppVerStr catch exceptions, print them and report the failure through their
 * return value.
 */
package unbalance;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.UUID;

/**
 * Util Class
 */
class Util
{

	/**
	 * トレース
	 */
	static void TRACE(String fmt, Object... args)
	{
		// The message is built only while tracing is on, so calls made with tracing off skip the
		// formatting.
		if( Main.DEBUG_T )
		{
			String msg = String.format(fmt, args);
			Log.d("tumesyominna", msg);
		}
	}

    /**
     * Debug用メモリ情報表示
     */
    static void tarceMemoryInfo(Context context)
    {
        // Converts byte counts to kilobytes. For example, an availMem of 2097152 bytes is logged
        // as 2048.000000KB.
        final float divK = 1024.0f;

        // Android Memory
        ActivityManager activityManager =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed object in place, so the object must be created first.
        activityManager.getMemoryInfo(memoryInfo);
        TRACE("availMem=%fKB",          memoryInfo.availMem / divK);
        // The boolean is logged as 1 or 0 because the format uses %d.
        TRACE("lowMemory=%d",           memoryInfo.lowMemory ? 1 : 0);
        TRACE("threshold=%fKB",         memoryInfo.threshold / divK);

        traceRuntimeMemoryInfo();
        traceDebugMemoryInfo();
        // An empty trace line separates one dump from the next in the log.
        TRACE("");
    }
    static void traceRuntimeMemoryInfo()
    {
        final float divK = 1024.0f;

        // Java Memory
        Runtime runtime = Runtime.getRuntime();
        // totalMemory is the heap currently reserved, freeMemory is the unused part of it, and
        // maxMemory is the limit the heap may grow to.
        TRACE("totalMemory=%fKB",       runtime.totalMemory() / divK);
        TRACE("freeMemory=%fKB",        runtime.freeMemory() / divK);
        TRACE("maxMemory=%fKB",         runtime.maxMemory() / divK);
    }
    static void traceDebugMemoryInfo()
    {
        final float divK = 1024.0f;
        // Debug.MemoryInfo の値は KB 単位なので 1024 で MB になる
        final float divM = 1024.0f;

        // Native Memory
        TRACE("getNativeHeapFreeSize=%fKB",         Debug.getNativeHeapFreeSize() / divK);
        // These native heap figures are byte counts, so dividing by divK gives kilobytes, while
        // the Debug.MemoryInfo fields below use divM.
        TRACE("getNativeHeapAllocatedSize=%fKB",    Debug.getNativeHeapAllocatedSize() / divK);
        TRACE("getNativeHeapSize=%fKB",             Debug.getNativeHeapSize() / divK);

        // Debug Memory
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        // Fills the per-category breakdown for the current process; all the fields read below come
        // from this one call.
        Debug.getMemoryInfo(memoryInfo);
        TRACE("dalvikPrivateDirty=%fMB",    memoryInfo.dalvikPrivateDirty / divM);
        TRACE("dalvikPss=%fMB",             memoryInfo.dalvikPss / divM);
        TRACE("dalvikSharedDirty=%fMB",     memoryInfo.dalvikSharedDirty / divM);

        TRACE("nativePrivateDirty=%fMB",    memoryInfo.nativePrivateDirty / divM);
        TRACE("nativePss=%fMB",             memoryInfo.nativePss / divM);
        TRACE("nativeSharedDirty=%fMB",     memoryInfo.nativeSharedDirty / divM);

        TRACE("otherPrivateDirty=%fMB",     memoryInfo.otherPrivateDirty / divM);
        TRACE("otherPss=%fMB",              memoryInfo.otherPss / divM);
        TRACE("otherSharedDirty=%fMB",      memoryInfo.otherSharedDirty / divM);

        TRACE("getTotalPrivateDirty=%fMB",  memoryInfo.getTotalPrivateDirty() / divM);
        TRACE("getTotalPss=%fMB",           memoryInfo.getTotalPss() / divM);
        TRACE("getTotalSharedDirty=%fMB",   memoryInfo.getTotalSharedDirty() / divM);
    }

	/**
	 * アプリの外部ディレクトリのパスを取得
	 */
	static String getPathForSD()
	{
	    // 外部ストレージの "/Android/data/" + パッケージ名 + "/files"
	    return Environment.getExternalStorageDirectory().toString() + "/Android/data/" + Main.app().getPackageName() + "/files";
	}
	/**
	 * Appends the name after a slash. For example, "log.txt" becomes the files path plus
	 * "/log.txt".
	 */
	static String getPathForSD(final String filename)	{ return getPathForSD() + "/" + filename;   }

	/**
	 * キャッシュ ファイルの削除
	 */
	static void removeCacheFiles()
	{
		// Both the internal files folder and the external one may hold a cache folder, so each is
		// cleared. removeFiles skips a folder that does not exist.
		removeFiles(new File(Main.app().getFilesDir(), "cache"));
		removeFiles(new File(getPathForSD(), "cache"));
	}
	static void removeFiles(File dir)
	{
		// ディレクトリが存在しない場合は何もしない
		if( !dir.exists() )
		{
			return;
		}
		// ディレクトリでない場合は何もしない
		if( !dir.isDirectory() )
		{
			return;
		}

		String[] filenames = dir.list();
		for(String filename : filenames)
		{
			TRACE("Util::removeFiles() filename='%s'", filename);
			// Deletes only direct entries. File.delete returns false for a non-empty subfolder;
			// that case is only logged, and the loop continues.
			if( !(new File(dir, filename)).delete() )
			{
				TRACE("[ERROR] Util::removeFiles() filename='%s'", filename);
			}
		}
	}

	/**
	 * テキスト ファイルの保存
	 */
    static boolean saveText(String path, String text, String codeset, boolean append)
    {
        File file = new File(path);
        // Missing parent folders are created first, because FileOutputStream does not create them.
        file.getParentFile().mkdirs();

        // With append true, text is added to the end of an existing file; with false, the file's
        // contents are replaced.
        try (FileOutputStream fos = new FileOutputStream(file, append))
        {
            // An unsupported codeset throws here. The catch turns it into false, and the stream is
            // closed either way.
            OutputStreamWriter osw = new OutputStreamWriter(fos, codeset);
            BufferedWriter w = new BufferedWriter(osw);
            w.write(text);
            w.flush();
            // Closing the writer also closes fos, so the later try-with-resources close acts on a
            // stream that is already closed and has no effect.
            w.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    static boolean saveText(String path, String text, String codeset)
    {
        // Always overwrites rather than appends.
        return saveText(path, text, codeset, false);
    }

	/**
	 * アプリ バージョンの文字列取得
	 */
	static String getAppVerStr()
	{
		// Returned unchanged when the package lookup throws.
		String ver = "0.0.0";
	    try
	    {
	           PackageInfo info;
	           info = Main.app().getPackageManager().getPackageInfo(Main.app().getPackageName(),PackageManager.GET_META_DATA);
	           ver = info.versionName;
	    }
	    catch (Exception e)
	    {
	            e.printStackTrace();
	    }

	    return ver;
	}

    /**
     * デフォルト言語が指定言語かどうか返す。
     * @param lang ("en")
     */
    static boolean isDefLang(String lang)
    {
        // Compares only the language part, so "en" matches both en_US and en_GB.
        return (Locale.getDefault().getLanguage().equals(lang));
    }

    /**
     * IOSで言語指定するときに使うものに変換する
     */
    static String getAppleLanguage()
    {
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        // Only the exact zh_CN and zh_TW locales get a script suffix. For example, zh_CN gives
        // "zh-Hans", while zh_HK or zh_SG stay "zh".
        if (l.equals(Locale.SIMPLIFIED_CHINESE))
        {
            language += "-Hans";
        }
        else if (l.equals(Locale.TRADITIONAL_CHINESE))
        {
            language += "-Hant";
        }
        return language;
    }

    /**
     * android.content.res.Resources stringリソース取得
     */
    static String getStringFromResourceID(int id)
    {
        // Throws Resources.NotFoundException when the id has no string resource.
        return Main.app().getResources().getString(id);
    }

    /**
     * GUID文字列取得 (ex:xxxxx-xxxxx-xxxxx)
     */
    static String getUUID()
    {
        UUID uuid = UUID.randomUUID();
        // A random version 4 UUID in the standard 36-character form of five hyphen-separated hex
        // groups.
        return uuid.toString();
    }

    // アナリティクス　イベント送信
    public static void fbaLogEventWithName(String name)
    {
        // Hands the event name to the application object through Main.app().
        Main.app().fbaLogEventWithName(name);
    }

}
