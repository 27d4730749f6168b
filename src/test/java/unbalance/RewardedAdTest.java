/*
 * Tests the rewarded-ad calls that the engine makes through AndroidView's static methods: video
 * ads and the rewarded interstitial, with their load, show, wait and reward states. The calls take
 * effect through main-looper messages. A test either idles the looper fully, or uses step() to
 * stop right after the message that sets a short-lived state and check that state. The last test
 * puts an already shown ad back into its field by reflection to reach the path where showing
 * fails.
 */
package unbalance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class RewardedAdTest extends TestBase {

    /** Runs main-looper tasks one by one until the condition holds (the bridge's message ran). */
    static boolean step(BooleanSupplier condition) {
        // Runs at most 50 single tasks and stops at the first one after which the condition holds.
        // Stopping there lets the caller see a state before idle() runs the rest.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        return condition.getAsBoolean();
    }

    @Test
    public void engineLoadsAndShowsVideoAd() {
        startMain();
        AndroidView.loadVideoAd();
        idle();
        assertTrue(AndroidView.isVideoAd());
        AndroidView.showVideoAd();
        // Right after the show message, both the start wait and the end wait are set. Idling then
        // clears both, grants the reward and leaves isVideoAd true again.
        assertTrue(step(AndroidView::isVideoAdStartWait));
        assertTrue(AndroidView.isVideoAdEndWait());
        idle();
        assertFalse(AndroidView.isVideoAdStartWait());
        assertTrue(AndroidView.isVideoAdRewardCompleted());
        assertFalse(AndroidView.isVideoAdEndWait());
        assertTrue(AndroidView.isVideoAd());
    }

    @Test
    public void videoShowWithoutReadyAdReloadsAndClearsReward() {
        startMain();
        // Showing before any load gives no reward and no end wait, but leaves an ad loaded, so the
        // second show below rewards.
        AndroidView.showVideoAd();
        idle();
        assertTrue(AndroidView.isVideoAd());
        assertFalse(AndroidView.isVideoAdEndWait() || AndroidView.isVideoAdRewardCompleted());
        AndroidView.showVideoAd();
        idle();
        assertTrue(AndroidView.isVideoAdRewardCompleted());
        // There is no idle between load and show, so the show finds no ready ad. It clears the
        // reward left by the previous show and loads again.
        AndroidView.loadVideoAd();
        AndroidView.showVideoAd();
        idle();
        assertFalse(AndroidView.isVideoAdEndWait() || AndroidView.isVideoAdRewardCompleted());
        assertTrue(AndroidView.isVideoAd());
    }

    @Test
    public void rewardInterstitialLoadsOnFirstShowThenRewardsEachShow() {
        startMain();
        AndroidView.showRewardInterstitial();
        idle();
        // The first show only loads: the state is -1 and no reward is granted.
        assertEquals(-1, AndroidView.getStateRewardInterstitial());
        assertFalse(AndroidView.isRewardCompRewardInterstitial());
        for (int i = 0; i < 2; i++) {
            AndroidView.showRewardInterstitial();
            // State 0 holds between the show message and the ad's end. Idling then gives state 1
            // with the reward, and this happens on each of the two rounds.
            assertTrue(step(() -> AndroidView.getStateRewardInterstitial() == 0));
            assertFalse(AndroidView.isRewardCompRewardInterstitial());
            idle();
            assertEquals(1, AndroidView.getStateRewardInterstitial());
            assertTrue(AndroidView.isRewardCompRewardInterstitial());
        }
    }

    @Test
    public void rewardInterstitialThatFailsToShowReportsItAndReloads() throws Exception {
        startMain();
        AndroidView.showRewardInterstitial();
        idle();
        Field ad = RewardedAdActivity.class.getDeclaredField("rewardedInterstitialAd");
        ad.setAccessible(true);
        // This is the ad that the next show uses up.
        Object spent = ad.get(Main.app());
        AndroidView.showRewardInterstitial();
        idle();
        ad.set(Main.app(), spent); // an ad that has been shown cannot show again
        AndroidView.showRewardInterstitial();
        idle();
        // Failing to show sets state -1 and puts a newly loaded ad object into the field.
        assertEquals(-1, AndroidView.getStateRewardInterstitial());
        assertNotSame(spent, ad.get(Main.app()));
    }
}
