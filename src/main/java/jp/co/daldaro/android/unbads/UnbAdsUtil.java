/*
 * Keeps the ad catalog and decides which copy is active. The catalog is a JSON file with "multi"
 * and "single" item lists, and each item carries an "icon" URL and a "scheme". Files live in three
 * places: the bundled assets, reached by paths holding "/assets/" and read through the
 * AssetManager, and two app-private directories, cache for downloads and master for the active
 * set. onStopDownloadFiles drives a one-file-at-a-time download chain whose progress sits in
 * m_data; each DownloadFilesTask calls it back when it ends, and a completed chain leaves
 * master.json in cache. prepare then promotes that cache set into master, or falls back to master
 * or the assets, and loads the result into m_json; the static _context must be set before any
 * path, file or preference helper runs.
 */
package jp.co.daldaro.android.unbads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UnbAdsの共通処理.
 */
public class UnbAdsUtil {
    /** デバッグ用のログを出力するかどうか.  < 本番ではfalse > */
    static final boolean DEBUG = false;
    /** 外部ストレージを使うかどうか.  < 本番ではfalse > */
    static final boolean USE_EXTERNAL_STORAGE = false;
    /** singleをmultiと一緒にするかどうか. */
    static final boolean USE_SINGLE_ARRAY = true;

    /**
     * Formats one stack frame as file name, source line, simple class name and method name; skip
     * picks the frame, 0 being this method and 1 its caller. Any failure, such as a skip past the
     * end of the trace or a class that cannot be loaded, gives an empty string.
     */
    static String getMethodName(int skip) {
        String name = "";
        try {
            StackTraceElement[] elements = new Throwable().getStackTrace();
            String fileName = elements[skip].getFileName();
            int lineNo = elements[skip].getLineNumber();
            String className = Class.forName(elements[skip].getClassName()).getSimpleName();
            String methodName = elements[skip].getMethodName();
            name = fileName + "(" + Integer.toString(lineNo) + ") "
                    + className + "." + methodName;
        } catch (Exception e) {
            return "";
        }
        return name;
    }

    /*
     * for DEBUG
     */

    static void LOG(String format, Object... args) {
    }

    /**
     * The body is empty, so catch blocks that only call STACK drop the exception and go on with
     * their fallback value; LOG and ASSERT likewise have no effect.
     */
    static void STACK(Exception e) {
    }

    static void ASSERT(boolean condition) {
    }

    /**
     * The argument is used as a package name: true when PackageManager knows that package, false
     * when getPackageInfo throws NameNotFoundException.
     */
    static boolean canOpenURL(String URL) {
        PackageManager pm = _context.getPackageManager();
        try {
            pm.getPackageInfo(URL, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    static String getLastPathComponent(String path) {
        return (new File(path)).getName();
    }

    /**
     * Takes the name of the file's parent directory as the language, e.g. "unb-ads/ja/x.rkv" gives
     * "ja"; the path must have a parent, and a parent named "android" gives null.
     */
    static String getLanguageFromPath(String path) {
        File file = new File(path);
        String lang = file.getParentFile().getName();
        if (lang.equals("android")) {
            // 親ディレクトリがandroidならlangなし
            lang = null;
        }
        LOG("lang='%s'", lang);
        return lang;
    }

    /**
     * Builds an asset-style path under the package code path; it is not a real file path, but
     * existsFile and loadFile strip everything up to "/assets/" and open the rest as an asset. For
     * "json/a.json" the plain candidate ends in "/assets/unb-ads/json/a.json"; if that asset is
     * absent and _language is "ja", the language directory goes before the file name, giving
     * ".../unb-ads/json/ja/a.json". Null means neither exists.
     */
    static String getPathForResource(String path) {
        String pathString = _context.getPackageCodePath() + "/assets";
        pathString = pathString + "/unb-ads/" + path;

        if (!existsFile(pathString)) {
            /*
             * assets/unb-ads/xxx.rkv
             * ↓
             * if (lang) assets/unb-ads/ja/xxx.rkv
             */
            if ((_language != null) && (_language.length() > 0)) {
                File f = new File(pathString);
                String dirname = f.getParent();
                String filename = getLastPathComponent(pathString);
                pathString = String.format("%s/%s/%s", dirname, _language, filename);
                if (existsFile(pathString)) {
                    return pathString;
                }
            }

            return null;
        }
        return pathString;
    }

    /**
     * Resolves a name under files/unb-ads/cache, where downloads land, and creates the parent
     * directories first so callers can write to the path at once.
     */
    static String getPathForCache(String path) {
        String pathString = _context.getFilesDir().getPath() + "/unb-ads/cache/" + path;
        new File(pathString).getParentFile().mkdirs();
        return pathString;
    }

    /**
     * Same as getPathForCache but under files/unb-ads/master, which holds the active catalog and
     * icons that prepare fills.
     */
    static String getPathForMaster(String path) {
        String pathString = _context.getFilesDir().getPath() + "/unb-ads/master/" + path;
        new File(pathString).getParentFile().mkdirs();
        return pathString;
    }

    /**
     * Null until saveLastLoadedUrl has stored a value under the same key.
     */
    static String loadLastLoadedUrl() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
        String url = pref.getString("UnbAdsLastLoadedUrl", null);
        return url;
    }

    static void saveLastLoadedUrl(String url) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("UnbAdsLastLoadedUrl", url);
        // commit writes synchronously, so the value is stored when this returns.
        editor.commit();
    }

    static byte[] loadFile(String path) {
        byte[] bytes = null;
        InputStream is = null;

        try {
            int pos;
            // Paths holding "/assets/" are read through the AssetManager; the 8 skips the marker
            // itself, so the rest is the asset key.
            if ((pos = path.indexOf("/assets/")) >= 0) {
                String key = path.substring(pos + 8);
                is = _context.getAssets().open(key);
            } else {
                is = new FileInputStream(path);
            }
            // The buffer is sized from available(), and the stream is read until it is full; a
            // failed read gives null.
            bytes = new byte[is.available()];
            new DataInputStream(is).readFully(bytes);
        } catch (Exception e) {
            STACK(e);
            bytes = null;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                STACK(e);
            }
        }

        return bytes;
    }

    /**
     * Overwrites the file at path; returns false when opening or writing throws, including when
     * bytes is null, and true otherwise.
     */
    static boolean saveFile(String path, byte[] bytes) {
        OutputStream os = null;

        try {
            os = new FileOutputStream(path);
            os.write(bytes);
        } catch (Exception e) {
            STACK(e);
            return false;
        } finally {
            try {
                os.close();
            } catch (Exception e) {
                STACK(e);
            }
        }

        return true;
    }

    /**
     * Returns null when the file or asset does not exist or its content is not a JSON object; the
     * bytes are decoded with the platform default charset.
     */
    static JSONObject loadJson(String path) {
        JSONObject json = null;

        if (existsFile(path)) {
            try {
                json = new JSONObject(new String(loadFile(path)));
            } catch (Exception e) {
                STACK(e);
            }
        }

        return json;
    }

    /**
     * opt returns null for an absent name, so these helpers give null then; getJsonArray and
     * getJsonObject cast, so a value of another JSON type throws ClassCastException.
     */
    static Object getJsonValue(JSONObject json, String name) {
        return json.opt(name);
    }

    static JSONArray getJsonArray(JSONObject json, String name) {
        return (JSONArray) getJsonValue(json, name);
    }

    static JSONObject getJsonObject(JSONObject json, String name) {
        return (JSONObject) getJsonValue(json, name);
    }

    boolean m_isMoreApp;
    JSONObject m_json;
    long m_lastLoadedTime;
    /**
     * Copied from the catalog's "skip" value in onJsonLoaded; 0 when that key is absent.
     */
    int m_skipCount;
    static UnbAds _unbAds;
    /**
     * Shared by every static helper here for assets, files, preferences and package lookups, so it
     * must be set before they run.
     */
    static Context _context;
    /**
     * Optional language directory tried by getPathForResource when the plain asset does not exist.
     */
    static String _language;
    /**
     * Set by presentMulti and presentSingle, handed out and cleared by detachDelegate.
     */
    UnbAds.Delegate m_delegate;

    /** 受信中かどうか */
    boolean isReceiving() {
        // True from the moment a download chain sets a mode until onStopDownload or the end of the
        // single list resets it to ModeNone.
        return (m_data.mode != Data.ModeNone);
    }

    /**
     * Name of the active catalog in the master directory, and the name a finished download is
     * renamed to in cache so prepare can find it.
     */
    static final String DST_JSON_FILE = "master.json";
    /**
     * Name of the source catalog: read from the cache after download, and looked up in the assets
     * under "json/".
     */
    String m_srcJsonFile;
    String m_srcJsonUrl;

    /** ダウンロードの進行状況 */
    class Data {
        /** 状態 */
        int mode;
        /** 合計件数 */
        int count;
        /** 処理中の位置 */
        int index;

        /**
         * Values for Data.mode; the download chain moves from ModeMaster to ModeMulti to
         * ModeSingle and back to ModeNone, which isReceiving treats as idle.
         */
        static final int ModeNone = 0;
        static final int ModeMaster = 1;
        static final int ModeMulti = 2;
        static final int ModeSingle = 3;
        static final int ModeMax = 4;
    };
    Data m_data = new Data();
    /**
     * The downloaded catalog, held only while a chain runs; onStopDownload clears it.
     */
    JSONObject m_jsonForDownload;

    /**
     * Advances the download chain each time a DownloadFilesTask ends; isCompleted false at any
     * stage aborts through onStopDownload(false). The cases fall through on purpose, so one call
     * can move from the catalog check straight into the icon lists.
     */
    void onStopDownloadFiles(boolean isCompleted) {
        if (!isCompleted) {
            onStopDownload(isCompleted);
            return;
        }

        switch (m_data.mode) {
        case Data.ModeNone:
            break;
        case Data.ModeMaster:
            // In ModeMaster the freshly downloaded catalog is read from the cache under
            // m_srcJsonFile; if it cannot be parsed the chain stops.
            JSONObject json = loadJson(getPathForCache(m_srcJsonFile));
            m_jsonForDownload = json;
            if (json == null) {
                LOG("[ERROR] json=%d", json);
                onStopDownload(false);

                return;
            }

            JSONObject master = loadJson(getPathForMaster(DST_JSON_FILE));
            if (master != null) {
                int dnldVer = m_jsonForDownload.optInt("version");
                int masterVer = master.optInt("version");
                LOG("dnldVer=%d masterVer=%d", dnldVer, masterVer);
                // A download only proceeds if it is strictly newer: downloaded version 4 against
                // master 3 continues, 3 against 3 stops. With no master catalog yet, any version
                // proceeds.
                if (dnldVer <= masterVer) {
                    onStopDownload(false);
                    return;
                }
            }
            LOG("json=%s", m_jsonForDownload.toString());
            m_data.mode = Data.ModeMulti;
            m_data.count = getJsonArray(m_jsonForDownload, USE_SINGLE_ARRAY ? "multi" : "multi").length();
            m_data.index = 0;
            // through!
        case Data.ModeMulti:
            while (m_data.index < m_data.count) {
                JSONObject item = getJsonArray(m_jsonForDownload, USE_SINGLE_ARRAY ? "multi" : "multi").optJSONObject(m_data.index);
                String url = item.optString("icon");
                // index moves past the item before its task starts, so the next callback resumes
                // with the following item instead of repeating this one.
                m_data.index++;
                // Icons already present in the master directory by file name are skipped; others
                // are fetched into the cache one at a time, and return ends this call until the
                // task reports back.
                if (!existsFile(getPathForMaster(getLastPathComponent(url)))) {
                    new DownloadFilesTask().execute(url);
                    return;
                }
                LOG("skip=%s", url);
            }
            // Every multi icon is handled, so the single list is walked the same way from index 0.
            m_data.mode = Data.ModeSingle;
            m_data.count = getJsonArray(m_jsonForDownload, "single").length();
            m_data.index = 0;
            // through!
        case Data.ModeSingle:
            while (m_data.index < m_data.count) {
                JSONObject item = getJsonArray(m_jsonForDownload, "single").optJSONObject(m_data.index);
                String url = item.optString("icon");
                m_data.index++;
                if (!existsFile(getPathForMaster(getLastPathComponent(url)))) {
                    new DownloadFilesTask().execute(url);
                    return;
                }
                LOG("skip=%s", url);
            }
            // Both lists done: reset the progress and finish successfully, which publishes the
            // catalog into the cache.
            m_data.mode = Data.ModeNone;
            m_data.count = 0;
            m_data.index = 0;
            onStopDownload(true);
            break;
        default:
            ASSERT(false);
        }
    }

    /** マスター取得処理を中止 */
    void onStopDownload(boolean isCompleted) {
        LOG("isCompleted=%s", isCompleted);

        // Runs on success and on abort; clearing the catalog and mode lets isReceiving report idle
        // again.
        m_jsonForDownload = null;
        m_data.mode = Data.ModeNone;

        if (isCompleted) {
            // Renaming the cached source catalog to cache/master.json marks the download set as
            // complete; prepare promotes it into master on its next run.
            moveFile(getPathForCache(m_srcJsonFile), getPathForCache(DST_JSON_FILE));
        }
    }

    /** ファイルのダウンロードを実行 */
    class DownloadFilesTask extends AsyncTask<String, Integer, Long> {

        /**
         * Sum of the Content-Length headers of every 200 response in this task, compared with the
         * bytes read in onPostExecute.
         */
        long m_contentLength;

        @Override
        protected void onPreExecute() {
            m_contentLength = 0;
        }

        @Override
        protected Long doInBackground(String... urls) {
            long totalSize = 0;
            // Each URL is fetched in turn; a failure is swallowed and counts as 0 bytes so the
            // rest still run, and cancellation is checked after each one.
            for (int i = 0, total = urls.length; i < total; ++i) {
                try {
                    LOG("url=%s", urls[i]);
                    totalSize += downloadFile(new URL(urls[i]));
                } catch (Exception e) {
                    STACK(e);
                }
                // Progress is the share of URLs finished before this one: with 4 URLs it reports
                // 0, 25, 50 and 75.
                publishProgress((int) (((float) i / total) * 100));

                if (isCancelled()) {
                    break;
                }
            }
            return totalSize;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            LOG("progress[0]=%d", progress[0]);
        }

        @Override
        protected void onPostExecute(Long result) {
            LOG("Downloaded %d bytes", result);
            // Success means some bytes arrived and they match the announced length: one 200
            // response with Content-Length 5120 and 5120 bytes read gives true. HttpURLConnection
            // reports -1 for an unknown length, so such a response counts as failed.
            onStopDownloadFiles((result > 0) && (result == m_contentLength));
        }

        @Override
        protected void onCancelled(Long result) {
            LOG("Downloaded %d bytes", result);
            // A cancelled task is treated as a failed download, which stops the chain.
            onStopDownloadFiles(false);
        }

        long downloadFile(URL url) {
            long totalSize = 0;

            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) url.openConnection();
                LOG("getResponseCode=%d", con.getResponseCode());
                // Only an HTTP 200 body is saved; any other status writes nothing and returns 0.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    LOG("getContentLength=%d", con.getContentLength());
                    // The announced length is added before reading so onPostExecute can compare
                    // the totals.
                    m_contentLength += con.getContentLength();

                    InputStream is = new BufferedInputStream(con.getInputStream());
                    // Saved to cache under the last segment of the URL path, the same name
                    // onStopDownloadFiles checks for in master; an existing file is overwritten.
                    String path = UnbAdsUtil.getPathForCache(getLastPathComponent(url.getPath()));
                    LOG("filename=%s", path);
                    OutputStream os = new FileOutputStream(new File(path), false);
                    totalSize = readStream(is, os);
                }

            } catch (Exception e) {
                STACK(e);
            } finally {
                con.disconnect();
            }

            return totalSize;
        }

        /**
         * Copies in 8192-byte chunks and returns the count written so far; it stops early on
         * cancellation or an I/O error and closes both streams in every case.
         */
        int readStream(InputStream is, OutputStream os) {
            int bytesRead = 0;
            int totalBytesRead = 0;
            byte[] buffer = new byte[8192];
            try {
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    if (isCancelled()) {
                        break;
                    }
                }
            } catch (Exception e) {
                STACK(e);
            } finally {
                try {
                    is.close();
                    os.close();
                } catch (Exception e) {
                    STACK(e);
                }
            }

            return totalBytesRead;
        }
    }

    /**
     * Applies settings from the active catalog; nothing happens while m_json is null.
     */
    void onJsonLoaded() {
        if (m_json == null) {
            return;
        }
        LOG("version=%d", m_json.optInt("version"));

        m_skipCount = m_json.optInt("skip");
    }

    /**
     * Chooses the active catalog in three stages, each later one running only while m_json is
     * still null, and returns whether one was loaded.
     */
    boolean prepare() {
        String masterFilename = UnbAdsUtil.getPathForMaster(DST_JSON_FILE);
        String cacheFilename = UnbAdsUtil.getPathForCache(DST_JSON_FILE);

        //
        // ダウンロード済みファイルがあれば有効にする
        //
        if (existsFile(cacheFilename)) {
            LOG("filename=%s", cacheFilename);
            // A cache/master.json exists only after a completed download, whose icons were fetched
            // into the cache; each icon is moved to master, making the downloaded set the active
            // one.
            m_json = loadJson(cacheFilename);

            JSONArray list;

            list = getJsonArray(m_json, USE_SINGLE_ARRAY ? "multi" : "multi");
            for (int i = 0; i < list.length(); ++i) {
                JSONObject item = list.optJSONObject(i);
                String url = item.optString("icon");
                String iconFilename = getLastPathComponent(url);
                moveFile(getPathForCache(iconFilename), getPathForMaster(iconFilename));
            }
            list = getJsonArray(m_json, "single");
            for (int i = 0; i < list.length(); ++i) {
                JSONObject item = list.optJSONObject(i);
                String url = item.optString("icon");
                String iconFilename = getLastPathComponent(url);
                moveFile(getPathForCache(iconFilename), getPathForMaster(iconFilename));
            }

            // The catalog moves last, so it leaves the cache only after its icons have been moved.
            moveFile(cacheFilename, masterFilename);

            onJsonLoaded();
        }

        //
        // 更新されていたら強制的にリソースに戻す
        //
        JSONObject json;
        // Reached only when no download was waiting. The master catalog is kept unless the bundled
        // asset catalog has a higher version: asset 5 against master 4 sets m_json to null so the
        // next stage reinstalls from assets.
        if ((m_json == null) && existsFile(masterFilename)) {
            LOG("filename=%s", masterFilename);
            m_json = loadJson(masterFilename);

            String filename = UnbAdsUtil.getPathForResource("json/" + m_srcJsonFile);
            ASSERT(filename != null);
            if (filename != null) {
                json = loadJson(filename);
                if (json != null) {
                    int version = json.optInt("version");
                    int masterVersion = m_json.optInt("version");
                    LOG("resVer=%d masterVer=%d", version, masterVersion);
                    if (version > masterVersion) {
                        m_json = null;
                    }
                }
            }

            onJsonLoaded();
        }

        //
        // assetsの内容を有効にする
        //
        if (m_json == null) {
            // Installs the bundled catalog: each icon is copied from assets icon/<name> into
            // master, then the catalog is copied to master.json.
            String filename = UnbAdsUtil.getPathForResource("json/" + m_srcJsonFile);
            ASSERT(filename != null);
            if (filename != null) {
                LOG("filename=%s", filename);
                m_json = loadJson(filename);

                JSONArray list;

                list = getJsonArray(m_json, USE_SINGLE_ARRAY ? "multi" : "multi");
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject item = list.optJSONObject(i);
                    String url = item.optString("icon");
                    String iconFilename = getLastPathComponent(url);
                    String sourceFilename = UnbAdsUtil.getPathForResource("icon/" + iconFilename);
                    ASSERT(sourceFilename != null);
                    // copyFile rather than moveFile, because assets are read-only inside the
                    // package; copyFile reads the bytes through loadFile.
                    copyFile(sourceFilename, getPathForMaster(iconFilename));
                }
                list = getJsonArray(m_json, "single");
                for (int i = 0; i < list.length(); ++i) {
                    JSONObject item = list.optJSONObject(i);
                    String url = item.optString("icon");
                    String iconFilename = getLastPathComponent(url);
                    String sourceFilename = UnbAdsUtil.getPathForResource("icon/" + iconFilename);
                    ASSERT(sourceFilename != null);
                    copyFile(sourceFilename, getPathForMaster(iconFilename));
                }

                copyFile(filename, masterFilename);

                onJsonLoaded();
            }
        }

        return m_json != null;
    }

    /**
     * Deletes only an existing file; a path that does not exist is left alone.
     */
    static void removeFile(String oldFilename) {
        if (existsFile(oldFilename)) {
            new File(oldFilename).delete();
        }
    }

    /**
     * For asset paths, existence means the asset opens; the stream is closed right away and only
     * whether the open succeeded is returned. Other paths use File.exists.
     */
    static boolean existsFile(String path) {
        int pos;
        if ((pos = path.indexOf("/assets/")) >= 0) {
            // 8 is the length of "/assets/", e.g. "<code path>/assets/unb-ads/json/a.json" yields
            // "unb-ads/json/a.json".
            String filename = path.substring(pos + 8);
            InputStream is = null;
            try {
                is = _context.getAssets().open(filename);
            } catch (Exception e) {
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                }
            }
            return (is != null);
        } else {
            return new File(path).exists();
        }
    }

    /**
     * Does nothing if the source does not exist; otherwise the target is deleted first so the
     * rename replaces any older copy.
     */
    static void moveFile(String oldFilename, String newFilename) {
        if (existsFile(oldFilename)) {
            removeFile(newFilename);

            new File(oldFilename).renameTo(new File(newFilename));
        }
    }

    /**
     * Reads the whole source through loadFile, so it also works for asset paths, and writes it
     * over the removed target; does nothing if the source does not exist.
     */
    static void copyFile(String oldFilename, String newFilename) {
        if (existsFile(oldFilename)) {
            removeFile(newFilename);

            saveFile(newFilename, loadFile(oldFilename));
        }
    }

    /**
     * True only when the "scheme" of every multi item names an installed package per canOpenURL;
     * an empty list gives true.
     */
    boolean isMultiCompleted() {
        JSONArray list = getJsonArray(m_json, USE_SINGLE_ARRAY ? "multi" : "multi");
        for (int i = 0; i < list.length(); ++i) {
            JSONObject item = list.optJSONObject(i);
            if (!canOpenURL(item.optString("scheme"))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same check as isMultiCompleted over the single list.
     */
    boolean isSingleCompleted() {
        JSONArray list = getJsonArray(m_json, "single");
        for (int i = 0; i < list.length(); ++i) {
            JSONObject item = list.optJSONObject(i);
            if (!canOpenURL(item.optString("scheme"))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the stored delegate and clears it, so a second call gives null until a present
     * method stores another.
     */
    UnbAds.Delegate detachDelegate() {
        UnbAds.Delegate temp = m_delegate;
        m_delegate = null;
        return temp;
    }

    /**
     * Stores the delegate for detachDelegate and starts the multi activity; always returns null.
     */
    Activity presentMulti(UnbAds.Delegate delegate, Activity activity) {
        m_delegate = delegate;
        activity.startActivity(new Intent(_context, UnbAdsMultiActivity.class));
        return null;
    }

    /**
     * Stores the delegate for detachDelegate and starts the single activity; always returns null.
     */
    Activity presentSingle(UnbAds.Delegate delegate, Activity activity) {
        m_delegate = delegate;
        activity.startActivity(new Intent(_context, UnbAdsSingleActivity.class));
        return null;
    }

    /**
     * Parses with Locale.US so month and day names follow the format regardless of device locale;
     * a failed parse gives the epoch, new Date(0), rather than null.
     */
    static Date toDate(String dateStr, String format) {
        DateFormat df = new SimpleDateFormat(format, Locale.US);
        Date date = null;
        try {
            date = df.parse(dateStr);
        } catch (Exception e) {
            STACK(e);
        }

        if (date == null) {
            LOG("[WARNING] date=%s", date);
            date = new Date(0);
        }
        return date;
    }
}
