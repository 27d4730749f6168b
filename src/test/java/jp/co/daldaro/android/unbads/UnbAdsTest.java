/*
 * Tests UnbAds downloads, version choice and setting choice, against a local HTTP server and
 * against files written into the master and cache folders. serve starts the server and UnbAds,
 * publish puts a JSON and its icon on the server, and download runs one download and waits until
 * it ends.
 */
package jp.co.daldaro.android.unbads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import unbalance.TestBase;

public class UnbAdsTest extends TestBase {
    /**
     * Path of the published JSON on the server.
     */
    static final String JSON = "/unb-ads/android/unbads.json";
    HttpServer server;
    /**
     * Served bodies by path; hits records every requested path in order. Both are concurrent
     * because the server's threads handle requests.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> hits = Collections.synchronizedList(new ArrayList<>());

    /** Records what the delegate was told, e.g. "Multi" or "Next". */
    static class Rec implements UnbAds.Delegate {
        /**
         * Holds enum names such as Multi, Ads or Next.
         */
        final List<String> log = new ArrayList<>();
        public void onStart(Activity a, UnbAds.DelegateType t) { log.add(t.name()); }
        public void onStop(Activity a, UnbAds.DelegateWhich w) { log.add(w.name()); }
    }

    /**
     * Replaces every single quote, so JSON can be written in Java strings but text must not
     * contain an apostrophe.
     */
    static String json(String s) { return s.replace('\'', '"'); }

    static void write(String path, String text) throws Exception {
        Files.write(new File(path).toPath(), json(text).getBytes());
    }

    /**
     * A launcher activity for the package makes it count as installed.
     */
    static void install(String pkg) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(c, f);
    }

    @After
    public void clearStatics() throws Exception {
        // Stops the server at once.
        if (server != null) server.stop(0);
        setStatic(UnbAdsUtil.class, "_context", null);
        setStatic(UnbAdsUtil.class, "_language", null);
    }

    String serve() throws Exception {
        // Port 0 takes any free port; the returned base URL uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits.add(x.getRequestURI().getPath());
            byte[] b = files.get(x.getRequestURI().getPath());
            // An unknown path gets 404 with no body, which the -1 length means.
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        UnbAds.start(RuntimeEnvironment.getApplication());
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void publish(String base, int version, String icon) {
        // One multi app whose icon points at the same server, plus a three-byte icon file.
        files.put(JSON, json("{'version':" + version + ",'settings':[],'multi':[{'scheme':'com.x','icon':'"
            + base + "/icons/" + icon + "'}],'single':[]}").getBytes());
        files.put("/icons/" + icon, new byte[] {1, 2, 3});
    }

    void download(String url) throws Exception {
        UnbAds.obj().startDownload(url);
        // Up to 500 rounds of idle() and a 10 ms sleep, about five seconds, before asserting the
        // download has ended.
        for (int i = 0; i < 500 && UnbAds.obj().isReceiving(); i++) { idle(); Thread.sleep(10); }
        assertFalse(UnbAds.obj().isReceiving());
    }

    @Test
    public void downloadInstallsTheNewerJsonAndItsIcons() throws Exception {
        String base = serve();
        publish(base, 2, "a.png");
        download(base + JSON);
        assertEquals(2, UnbAds.obj().getVersion());
        // The icon must land in the master folder.
        assertTrue(new File(UnbAdsUtil.getPathForMaster("a.png")).exists());
    }

    @Test
    public void sameUrlWaits24HoursAndNoNewerVersionIsNotInstalled() throws Exception {
        String base = serve();
        publish(base, 2, "a.png");
        download(base + JSON);
        download(base + JSON);
        // The second download of the same URL made no request: only the JSON and the icon, once
        // each.
        assertEquals(Arrays.asList(JSON, "/icons/a.png"), hits);
        // Moved 23 hours back, still inside 24 hours, so no new request.
        UnbAds.obj().m_lastLoadedTime -= 23 * 3600 * 1000L;
        download(base + JSON);
        assertEquals(2, hits.size());
        // Two more hours makes 25, so the JSON is fetched again; with version 2 not newer, its new
        // icon is not fetched, no cache master.json is left and the version stays 2.
        UnbAds.obj().m_lastLoadedTime -= 2 * 3600 * 1000L;
        publish(base, 2, "b.png");
        download(base + JSON);
        assertEquals(Arrays.asList(JSON, "/icons/a.png", JSON), hits);
        assertFalse(new File(UnbAdsUtil.getPathForCache("master.json")).exists());
        assertEquals(2, UnbAds.obj().getVersion());
    }

    @Test
    public void prepareTakesPendingDownloadThenMasterThenBundledJson() throws Exception {
        UnbAds.start(RuntimeEnvironment.getApplication());
        UnbAds u = UnbAds.obj();
        // -1 before any JSON exists.
        assertEquals(-1, u.getVersion());
        u.m_srcJsonFile = "unbads.json";
        write(UnbAdsUtil.getPathForMaster("master.json"), "{'version':5,'multi':[],'single':[]}");
        assertEquals(5, u.getVersion());
        // A cache master.json of version 7 beats the master's 5; its icon moves to the master
        // folder and the cache JSON is removed.
        write(UnbAdsUtil.getPathForCache("master.json"), "{'version':7,'multi':[{'icon':'http://h/c.png'}],'single':[]}");
        write(UnbAdsUtil.getPathForCache("c.png"), "x");
        assertEquals(7, u.getVersion());
        assertTrue(new File(UnbAdsUtil.getPathForMaster("c.png")).exists());
        assertFalse(new File(UnbAdsUtil.getPathForCache("master.json")).exists());
        u.m_json = null; // a master older than the bundled json gives way to it
        write(UnbAdsUtil.getPathForMaster("master.json"), "{'version':0,'multi':[],'single':[]}");
        // The bundled JSON is expected to give version 1.
        assertEquals(1, u.getVersion());
    }

    @Test
    public void startSettingSkipsRollsAndChoosesTheType() throws Exception {
        UnbAds.start(RuntimeEnvironment.getApplication());
        write(UnbAdsUtil.getPathForMaster("master.json"), "{'version':3,'skip':1,'settings':["
            + "{'unb':100,'ads':0,'type':2,'typesel':{'multi':100,'single':0}},{'unb':0,'ads':100},{'unb':0,'ads':0},"
            + "{'unb':100,'ads':0,'type':1,'typesel':{'multi':0,'single':100}},{'unb':100,'ads':1,'type':1},{'unb':100,'ads':0,'type':9}],"
            + "'multi':[{'scheme':'com.x.a'}],'single':[{'scheme':'com.x.b'}]}");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Rec rec = new Rec();
        StringBuilder got = new StringBuilder();
        // -2 is not a setting id: it sets skip to 0 in the loaded JSON; before id 4, com.x.a, the
        // only multi app, is installed.
        for (int id : new int[] {0, 0, 0, -2, 1, 2, 3, 99, -1, 4, 0, 5}) {
            if (id == -2) { UnbAds.obj().m_json.put("skip", 0); continue; }
            if (id == 4) install("com.x.a");
            UnbAds.obj().startSetting(id, rec, host);
            Intent i = shadowOf(host).getNextStartedActivity();
            // Appends the last delegate call, and the simple class name of the started activity or
            // a blank when none started.
            got.append(rec.log.get(rec.log.size() - 1)).append(i == null ? " " : i.getComponent().getClassName().replaceAll(".*\\.", ">") + " ");
        }
        // With skip 1, the three calls to setting 0 give Next, Multi, Next. Then setting 1 (unb 0,
        // ads 100) gives Ads, setting 2 Next, setting 3 with single 100 the single screen, id 99
        // Next, and -1 the multi screen. With com.x.a installed, setting 4 gives Ads and setting 0
        // Next. Type 9 gives Next.
        assertEquals("Next Multi>UnbAdsMultiActivity Next Ads Next Single>UnbAdsSingleActivity Next "
            + "Multi>UnbAdsMultiActivity Ads Next Next ", got.toString());
    }
}
