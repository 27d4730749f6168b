/*
 * Tests the banner and interstitial ads the engine controls through AndroidView. The banner must
 * sit in the content FrameLayout after Main's view, aligned to the bottom, and exist at most once
 * however often startBanner is called. startInterstitial loads the interstitial and
 * showInterstitial displays it, after which a fresh load replaces it. Ads are read from Main's
 * private m_interstitialAd field and checked with AppOpenAdTest.shown.
 */
package unbalance;

import static org.junit.Assert.*;
import static unbalance.AppOpenAdTest.get;
import static unbalance.AppOpenAdTest.shown;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import jp.co.daldaro.android.unbads.UnbAds;

import org.junit.Test;

public class BannerInterstitialTest extends TestBase {

    /**
     * Counts only direct children of the content view, so a banner nested deeper is not counted.
     */
    static int banners(ViewGroup content) {
        int n = 0;
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof AdView) n++;
        return n;
    }

    @Test
    public void engineShowsBannerAndInterstitial() throws Exception {
        Main main = startMain().get();
        AndroidView.startBanner(0);
        AndroidView.startInterstitial();
        idle();
        FrameLayout content = main.getWindow().getDecorView().findViewById(android.R.id.content);
        // Taking the last child of the content view and placing it after Main's view makes sure
        // the banner is drawn over the game screen.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof AdView);
        assertTrue(content.indexOfChild(banner) > content.indexOfChild(main.view()));
        // The mask drops any horizontal gravity, so a centred banner still passes.
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
        Object ad = get(main, "m_interstitialAd");
        AndroidView.showInterstitial();
        idle();
        assertTrue(shown(ad));
    }

    @Test
    public void bannerIsAddedOnceAndRemoved() {
        Main main = startMain().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        // Called first, while no banner exists.
        AndroidView.stopBanner();
        AndroidView.startBanner(0);
        AndroidView.startBanner(0);
        idle();
        assertEquals(1, banners(content));
        AndroidView.stopBanner();
        idle();
        assertEquals(0, banners(content));
        AndroidView.startBanner(0);
        idle();
        assertEquals(1, banners(content));
    }

    @Test
    public void interstitialShowsOnlyWhenLoadedAndReloadsAfterDismissal() throws Exception {
        Main main = startMain().get();
        // Nothing has been loaded yet, so showing does nothing and the field stays null.
        AndroidView.showInterstitial();
        idle();
        assertNull(get(main, "m_interstitialAd"));
        AndroidView.startInterstitial();
        idle();
        Object first = get(main, "m_interstitialAd");
        AndroidView.showInterstitial();
        idle();
        // After a show, m_interstitialAd already holds a new, unshown ad.
        Object second = get(main, "m_interstitialAd");
        assertTrue(shown(first));
        assertFalse(shown(second));
        // onStart is called directly with DelegateType.Ads; after it the second ad has been shown
        // and the field still holds an ad.
        main.onStart(main, UnbAds.DelegateType.Ads);
        idle();
        assertTrue(shown(second));
        assertNotNull(get(main, "m_interstitialAd"));
    }
}
