/*
 * Tests the static AndroidView bridge that the engine calls into. It covers the wait spinner, the
 * browser, web-view, help and mail screens, dialogs, quitting, and the ad switches. Each test
 * starts Main first. Most then call idle() so that work posted to the main thread runs before the
 * asserts. Activities the bridge starts are read back one by one with next(). Static state the
 * tests change is captured when the instance is built and put back by reset(): the wait flag, the
 * shared handler and the default locale.
 */
package unbalance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import jp.co.daldaro.android.unbads.UnbAdsMultiActivity;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AndroidViewTest extends TestBase {
    /**
     * JUnit builds a fresh instance for each test method, so these are read before that test's
     * body changes anything.
     */
    final Locale locale = Locale.getDefault();
    /**
     * Kept because requestBeforeInitIsReplayed sets the static handler to null. Without restoring
     * it, later tests would begin with no handler.
     */
    final android.os.Handler handler = AndroidView.m_handler;

    /**
     * Runs after every test, failed ones included, so a changed flag, handler or locale does not
     * leak into the next test.
     */
    @After
    public void reset() {
        AndroidView.m_isWaitVisible = false;
        AndroidView.m_handler = handler;
        Locale.setDefault(locale);
    }

    /**
     * idle() first, so intents started from posted work are recorded. getNextStartedActivity
     * removes the intent it returns, so successive calls walk the started activities in order.
     */
    Intent next(Main main) {
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void engineShowsAndHidesTheSpinner() {
        startMain();
        // The call only takes effect on the main thread, so the visibility is checked after
        // idle().
        AndroidView.showWait(true);
        idle();
        assertEquals(View.VISIBLE, AndroidView.m_waitView.getVisibility());
        AndroidView.showWait(false);
        idle();
        assertEquals(View.GONE, AndroidView.m_waitView.getVisibility());
    }

    @Test
    public void requestBeforeInitIsReplayed() throws Exception {
        startMain();
        AndroidView.showWait(false);
        startMain();
        assertEquals(View.GONE, AndroidView.m_waitView.getVisibility());
        setStatic(AndroidView.class, "m_handler", null); // as in a fresh process
        // Issued while no handler exists; the next startMain() must still end with the spinner
        // GONE.
        AndroidView.showWait(false);
        startMain();
        assertEquals(View.GONE, AndroidView.m_waitView.getVisibility());
    }

    @Test
    public void linksAndHelpStartTheirScreens() {
        Main main = startMain().get();
        AndroidView.showUrl("http://127.0.0.1/a");
        Intent i = next(main);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/a"), i.getData());
        AndroidView.showUrlWebView("http://127.0.0.1/b");
        i = next(main);
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://127.0.0.1/b", i.getStringExtra("URL_STR"));
        AndroidView.help();
        assertEquals(HelpActivity.class.getName(), next(main).getComponent().getClassName());
        AndroidView.help2("http://127.0.0.1/c");
        i = next(main);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/c"), i.getData());
    }

    @Test
    public void mailAttachmentIsSavedInTheDeviceCharset() throws Exception {
        Main main = startMain().get();
        String data = "詰将棋\n1";
        for (Locale l : new Locale[] {Locale.JAPAN, Locale.US}) {
            Locale.setDefault(l);
            AndroidView.showMailTo("a@b", "subj", "body", data, "text/plain", "k.txt");
            Intent chooser = next(main);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The send intent is wrapped in a chooser, so the real ACTION_SEND_MULTIPLE intent is
            // read from EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
            assertArrayEquals(new String[] {"a@b"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("subj", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("body", send.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("text/plain", send.getType());
            String path = Util.getPathForSD("cache/k.txt");
            // The attachment is sent as a file URI built from the same path getPathForSD returns,
            // as the first entry of the EXTRA_STREAM list.
            assertEquals(Uri.parse("file://" + path), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
            assertTrue(path.endsWith("/Android/data/" + main.getPackageName() + "/files/cache/k.txt"));
            // l == Locale.JAPAN compares references. It matches here because l is taken from an
            // array that holds the Locale.JAPAN constant itself.
            assertArrayEquals(data.getBytes(l == Locale.JAPAN ? "SJIS" : "UTF-8"), Files.readAllBytes(Paths.get(path)));
        }
    }

    @Test
    public void msgBoxAndQuit() {
        Main main = startMain().get();
        AndroidView.msgBox("T", "M");
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("T", shadowOf(d).getTitle().toString());
        assertEquals("M", shadowOf(d).getMessage().toString());
        assertFalse(main.isFinishing());
        // quit only marks Main as finishing, and that is visible once the posted work has run.
        AndroidView.quit();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void unbAdsAndOpenAdSuppressionReachTheirManagers() throws Exception {
        Main main = startMain().get();
        assertEquals(1, AndroidView.getVersionUnbAds());
        AndroidView.startSettingUnbAds(-1);
        assertEquals(UnbAdsMultiActivity.class.getName(), next(main).getComponent().getClassName());
        AndroidView.setTemporarilyInvalidOpenAds(true);
        assertTrue((boolean) getStatic(AppOpenManager.class, "bTemporarilyInvalidOpenAds"));
        AndroidView.setTemporarilyInvalidOpenAds(false);
        assertFalse((boolean) getStatic(AppOpenManager.class, "bTemporarilyInvalidOpenAds"));
    }
}
