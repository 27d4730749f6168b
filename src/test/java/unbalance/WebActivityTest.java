/*
 * Tests the web screen that the engine opens. start() has the engine ask Main for a URL, builds
 * WebActivity from the intent Main started, and takes its WebView as the first child of
 * frameLayout1. The tests check the URL loaded and how the WebViewClient routes links: mail, phone
 * and store links leave the app while ordinary pages stay. A store link also finishes the screen,
 * and destroying the screen detaches and destroys the WebView.
 */
package unbalance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.daldaro.android.tumesyominna.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WebActivityTest extends TestBase {
    ActivityController<WebActivity> c;
    WebView web;

    /** The engine opens a URL in the web screen from the game screen. */
    void start(String url) {
        Main main = startMain().get();
        AndroidView.showUrlWebView(url);
        idle();
        // Robolectric does not launch a started activity by itself, so WebActivity is built from
        // the intent that Main queued.
        c = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        web = (WebView) ((ViewGroup) c.get().findViewById(R.id.frameLayout1)).getChildAt(0);
    }

    @Test
    public void loadsTheGivenUrl() {
        start("https://example.com/news.html");
        assertEquals("https://example.com/news.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksGoOutOrStayAndTheViewIsReleased() {
        start("https://example.com/");
        WebActivity a = c.get();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A true result means the client handled the link instead of loading it. mailto goes out
        // as a chooser that wraps an ACTION_SENDTO intent with the same address.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.com"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        Intent mail = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0312345678"));
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("tel:0312345678", i.getDataString());
        // Paths that contain tel and market, as in hotel/market.html, still load in place and
        // start nothing, so those words elsewhere in a URL do not select a link kind.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/page2.html"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/hotel/market.html"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        // A store link opens ACTION_VIEW and, unlike mail and phone links, also finishes the web
        // screen.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=jp.co.daldaro.android.x"));
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=jp.co.daldaro.android.x", i.getDataString());
        assertTrue(a.isFinishing());
        c.destroy();
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
