/*
 * Tests HelpActivity as opened through AndroidView.help(). Its WebView starts on the controls
 * page. Toolbar buttons 1 to 5 take their normal and disabled images from three-frame strip
 * drawables. Back and forward follow the WebView history each time a page finishes, and mail and
 * phone links go to other apps. start() builds the activity from the intent Main recorded and
 * takes the WebView as frameLayout1's first child.
 */
package unbalance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.daldaro.android.tumesyominna.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpActivityTest extends TestBase {
    static final String PAGE = "file:///android_asset/help/";
    HelpActivity a;
    WebView web;

    /** The engine asks for help from the game screen. */
    void start() {
        Main main = startMain().get();
        AndroidView.help();
        idle();
        // The activity is built with the exact intent help() started, so any extras it carries
        // reach the activity.
        a = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        web = (WebView) ((ViewGroup) a.findViewById(R.id.frameLayout1)).getChildAt(0);
    }

    /**
     * getCurrent returns the state-list frame that matches the view's current state, such as
     * disabled.
     */
    static Bitmap frame(View b) {
        return ((BitmapDrawable) b.getBackground().getCurrent()).getBitmap();
    }

    @Test
    public void opensOnTheControlsPage() {
        start();
        assertEquals(PAGE + "sousa.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void toolbarButtonsAreCutFromStripsAndLoadTheirPages() {
        start();
        int[] strips = {R.drawable.bar_btn_help_back, R.drawable.bar_btn_help_next, R.drawable.bar_btn_help_sousa,
            R.drawable.bar_btn_help_rule_tsume, R.drawable.bar_btn_help_rule};
        // Ids 1 and 2 are back and forward; they have no page of their own and are not clicked
        // here.
        String[] pages = {null, null, "sousa", "ruletume", "rule"};
        for (int id = 5; id >= 1; id--) {
            Bitmap strip = BitmapFactory.decodeResource(a.getResources(), strips[id - 1]);
            // Each strip stacks three frames with one pixel between them, so a frame is (height -
            // 2) / 3 tall. For example, a 152-pixel strip gives 50-pixel frames at 0, 51 and 102.
            int w = strip.getWidth(), h = (strip.getHeight() - 2) / 3;
            View b = a.findViewById(id);
            assertEquals(w, b.getLayoutParams().width);
            assertEquals(h, b.getLayoutParams().height);
            assertTrue(frame(b).sameAs(Bitmap.createBitmap(strip, 0, 0, w, h)));
            b.setEnabled(false);
            // The disabled image is the third frame, starting at 2h + 2.
            assertTrue(frame(b).sameAs(Bitmap.createBitmap(strip, 0, 2 * h + 2, w, h)));
            if (pages[id - 1] == null) continue;
            b.performClick();
            assertEquals(PAGE + pages[id - 1] + ".html", shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void backAndForwardFollowTheHistoryAfterEachPage() {
        start();
        View back = a.findViewById(1), forward = a.findViewById(2);
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(web).pushEntryToHistory("p1");
        shadowOf(web).pushEntryToHistory("p2");
        // onPageFinished refreshes the buttons: at p2 with p1 behind it, back is enabled and
        // forward is not.
        client.onPageFinished(web, "p2");
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        back.performClick();
        // The click alone is not relied on; reporting p1 finished is what updates the states.
        client.onPageFinished(web, "p1");
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
    }

    @Test
    public void mailAndPhoneLinksGoToOtherApps() {
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the WebView does not load the link itself. A mail link starts ACTION_SENDTO
        // and a phone link starts ACTION_VIEW, each with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("mailto:help@example.com", i.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0312345678"));
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("tel:0312345678", i.getDataString());
        // Ordinary asset pages return false and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, PAGE + "rule.html"));
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no mail or phone app
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0312345678"));
        // Even with no app to handle them, the links are still consumed and the activity keeps
        // running.
        assertFalse(a.isFinishing());
    }
}
