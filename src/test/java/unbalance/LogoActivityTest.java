/*
 * Checks the splash screen: it asks for the notification permission and, whether that is granted,
 * refused or already held, later starts Main and finishes. started() advances the main looper's
 * clock and drains the queue of started activities, skipping intents that have no component.
 * startsMain() repeats that in 100 ms steps and measures the clock time spent. After a grant, the
 * timing test expects Main to start 2900 to 3500 ms later.
 */
package unbalance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class LogoActivityTest extends TestBase {

    /** The next activity the splash started within ms more of main-looper clock (the permission request has no component). */
    static Intent started(LogoActivity a, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Queued intents without a component are skipped and consumed, so the permission request
        // is never taken as the next screen. Null means nothing with a component was queued.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) if (i.getComponent() != null) return i;
        return null;
    }

    /** Main-looper ms until the splash starts Main and finishes (a running animation plays to its end within one step). */
    static long startsMain(LogoActivity a) {
        long t0 = SystemClock.uptimeMillis();
        Intent next = null;
        // There are at most 50 steps of 100 ms, so the loop gives the splash up to 5000 ms of
        // main-looper clock to start something.
        for (int n = 0; n < 50 && next == null; n++) next = started(a, 100);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // Uptime moves here only through idleFor in started(), so the difference is main-looper
        // clock time in whole 100 ms steps.
        return SystemClock.uptimeMillis() - t0;
    }

    @Test
    public void grantedSplashFadesInHoldsFadesOutThenStartsMain() {
        LogoActivity a = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        long ms = startsMain(a);
        // The window is 600 ms wide, so the 100 ms stepping and the point where the last animation
        // ends can fall anywhere inside it.
        assertTrue(ms + " ms", ms >= 2900 && ms <= 3500);
    }

    @Test
    public void refusedOrAlreadyGrantedStillGoesOn() {
        LogoActivity a = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Until the dialog is answered nothing starts, even after 3500 ms, which is longer than a
        // granted run takes.
        assertNull(started(a, 3500));
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[0]); // dialog dismissed = refused
        startsMain(a);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LogoActivity b = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // With the permission already granted, no request is made at all, and the splash still
        // goes on to Main.
        assertNull(shadowOf(b).getLastRequestedPermission());
        startsMain(b);
    }
}
