/*
 * Tests the FileData and Util helpers: asset text, decoding bytes with escaped newlines, saving
 * with overwrite or append, clearing the cache folders, app and device facts, analytics logging,
 * and the engine's language code for the default locale. Failing inputs come back as an empty
 * string or false, not as exceptions.
 */
package unbalance;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FileDataUtilTest extends TestBase {
    /**
     * Paths are relative to the working directory, and the bytes are decoded as UTF-8.
     */
    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    public void engineReadsAnAssetsText() throws Exception {
        startMain();
        // The asset is compared with its source under src/main/assets, so the test must run from
        // the module folder. A missing asset yields an empty string.
        assertEquals(read("src/main/assets/help/sousa.html"), FileData.getAssetsFileData("help/sousa.html", "UTF-8"));
        assertEquals("", FileData.getAssetsFileData("help/none.html", "UTF-8"));
    }

    @Test
    public void bytesDecodeWithNewlineEscapes() throws Exception {
        // The two characters backslash and n in the SJIS bytes become a real newline in the
        // result.
        assertEquals("詰\n将", FileData.getUtf8StringData("詰\\n将".getBytes("SJIS"), "SJIS"));
        assertEquals("", FileData.getUtf8StringData("a".getBytes(), "no-such-code"));
    }

    @Test
    public void savedTextOverwritesOrAppends() throws Exception {
        String path = new File(startMain().get().getFilesDir(), "a/b/t.txt").getPath();
        // The test does not create the a/b folders, yet the save succeeds.
        assertTrue(Util.saveText(path, "old text", "UTF8"));
        // Without the append flag the old text is replaced, so only the last two saves remain in
        // the file.
        assertTrue(Util.saveText(path, "将", "UTF8"));
        assertTrue(Util.saveText(path, "棋", "UTF8", true));
        assertEquals("将棋", read(path));
        assertFalse(Util.saveText(path, "x", "no-such-code"));
    }

    @Test
    public void cacheRemovalEmptiesBothCacheFolders() throws Exception {
        Main main = startMain().get();
        // One file in the internal cache folder and one in the external cache folder, which must
        // go, and one outside both, which must stay.
        String[] files = {main.getFilesDir() + "/cache/a", Util.getPathForSD("cache/b"), main.getFilesDir() + "/keep"};
        for (String f : files) Util.saveText(f, "x", "UTF8");
        Util.removeCacheFiles();
        assertFalse(new File(files[0]).exists());
        assertFalse(new File(files[1]).exists());
        assertTrue(new File(files[2]).exists());
    }

    @Test
    public void deviceFacts() {
        Main main = startMain().get();
        assertEquals("1.3.9", Util.getAppVerStr());
        assertEquals("詰将棋", Util.getStringFromResourceID(jp.co.daldaro.android.tumesyominna.R.string.app_name));
        assertTrue(Util.getUUID().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertNotEquals(Util.getUUID(), Util.getUUID());
        Util.fbaLogEventWithName("share");
        assertEquals("logEvent share null", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        // DEBUG_T enables the memory trace. It is reset in finally so later tests run with it off.
        Main.DEBUG_T = true;
        try {
            Util.tarceMemoryInfo(main);
            assertTrue(ShadowLog.getLogsForTag(Main.LOG_TAG).stream().anyMatch(l -> l.msg.startsWith("getTotalPss=")));
        } finally {
            Main.DEBUG_T = false;
        }
    }

    @Test
    public void languageForTheEngine() {
        Locale saved = Locale.getDefault();
        // Simplified and traditional Chinese regions map to script tags and Hong Kong to plain zh;
        // other locales give only the language.
        String[][] cases = {{"zh_CN", "zh-Hans"}, {"zh_TW", "zh-Hant"}, {"zh_HK", "zh"}, {"ja_JP", "ja"}, {"en_GB", "en"}};
        try {
            for (String[] c : cases) {
                String[] lc = c[0].split("_");
                Locale.setDefault(new Locale(lc[0], lc[1]));
                assertEquals(c[1], Util.getAppleLanguage());
                // isDefLang matches on the language code, not on a full tag such as ja_JP.
                assertTrue(Util.isDefLang(lc[0]));
                assertFalse(Util.isDefLang(c[0]));
            }
        } finally {
            Locale.setDefault(saved);
        }
    }
}
