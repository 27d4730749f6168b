/*
 * Drives the app-open ad flow through activity lifecycles. Each foreground() call stops the
 * current activity and lets one second pass on the main looper. It then builds a new activity and
 * returns the appOpenAd held by the application's appOpenManager. The tests read private fields by
 * reflection and check an inner shown flag to see whether an ad was displayed. They cover the
 * splash screen preloading without showing, the one-shot skip, the temporary block, and refetching
 * an ad older than four hours.
 */
package unbalance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AppOpenAdTest extends TestBase {
    ActivityController<? extends Activity> cur;
    MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Looks in the runtime class first and then in each superclass, so inherited private fields
     * are found. NoSuchFieldException is rethrown only once Object itself lacks the field.
     */
    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); }
            catch (NoSuchFieldException e) { if (c == Object.class) throw e; }
        }
    }

    /** Whether a full-screen ad stand-in (AppOpenAd, InterstitialAd, ...) has been shown. */
    static boolean shown(Object ad) throws Exception { return (Boolean) get(get(ad, "ad"), "shown"); }

    /**
     * Read again on every call, so tests can compare object identity before and after the manager
     * replaces its ad.
     */
    Object ad() throws Exception { return get(get(app, "appOpenManager"), "appOpenAd"); }

    /** Stops the activity in front, lets the process go to the background, then starts one. */
    Object foreground(Class<? extends Activity> type) throws Exception {
        // cur is null only on the first call within a test; after that the old activity is paused
        // and stopped so the app goes to the background.
        if (cur != null) cur.pause().stop();
        // One second of looper time lets posted lifecycle and ad callbacks run before the next
        // activity starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cur = Robolectric.buildActivity(type).setup();
        idle();
        return ad();
    }

    @Test
    public void splashPreloadsAndLaterStartShows() throws Exception {
        Object ad = foreground(LogoActivity.class);
        assertNotNull(ad);
        assertFalse(shown(ad));
        app.setUseOpenAds(true);
        foreground(Main.class);
        assertTrue(shown(ad));
    }

    @Test
    public void oneShotSkipIsConsumedEvenWhileBlocked() throws Exception {
        Object ad = foreground(Main.class);
        app.setUseOpenAds(true);
        app.setInvalidCountOpenAds();
        foreground(Main.class);
        assertFalse(shown(ad));
        app.setTemporarilyInvalidOpenAds(true);
        foreground(Main.class);
        assertFalse(shown(ad));
        app.setInvalidCountOpenAds();
        foreground(Main.class);
        app.setTemporarilyInvalidOpenAds(false);
        foreground(Main.class);
        assertTrue(shown(ad));
    }

    @Test
    public void unusedSplashOrStaleAdIsNotShown() throws Exception {
        Object ad = foreground(Main.class);
        // With open ads off, a second start keeps the same ad object.
        assertSame(ad, foreground(Main.class));
        app.setUseOpenAds(true);
        assertSame(ad, foreground(LogoActivity.class));
        Object manager = get(app, "appOpenManager"); // 4 h + 1 s old: fetched again; 4 h - 1 min: shown
        set(manager, "loadTime", (Long) get(manager, "loadTime") - 4 * 3600_000L - 1000);
        Object fresh = foreground(Main.class);
        assertFalse(shown(ad));
        assertNotSame(ad, fresh);
        set(manager, "loadTime", (Long) get(manager, "loadTime") - 4 * 3600_000L + 60_000);
        foreground(Main.class);
        assertTrue(shown(fresh));
    }
}
