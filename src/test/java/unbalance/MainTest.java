/*
 * Drives the game activity Main through its lifecycle and checks what it hands to the engine, by
 * the lines the engine logs under the engine tag: app facts at start, then suspend, gc, stop and
 * resume, and input and orientation. Other tests cover the store-update dialog fed from remote
 * config, analytics events, in-app message clicks and the push-token log. Every test starts from
 * startMain() in TestBase. TestBase's cleanup after each test resets what these tests change, such
 * as AppOpenManager's counters and the published remote-config values.
 */
package unbalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.CampaignMetadata;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.List;

import jp.co.daldaro.android.tumesyominna.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class MainTest extends TestBase {

    @Test
    public void gameScreenHandsAppFactsToEngineAndRunsIt() {
        Main main = startMain().get();
        List<String> engine = engine();
        assertTrue(engine.contains("setAppName " + main.getString(R.string.app_name)));
        // The same 1.3.9 is what versionNotNewerOrNotThreePartsIsNotAnnounced treats as equal and
        // therefore not newer, so the two tests change together.
        assertTrue(engine.contains("setAppVerStr 1.3.9"));
        assertTrue(engine.contains("setApkPath " + main.getPackageCodePath()));
        assertTrue(engine.contains("setDocPath " + main.getFilesDir().getPath()));
        assertTrue(engine.contains("setDefLang en"));
        assertTrue(engine.contains("setDirectionType 0 true"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        ViewGroup content = main.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GLView);
        assertNotNull(AndroidView.m_waitView);
        // engineGets waits rather than checking once, because the resume reaches the engine
        // through the GL thread, not the main looper.
        assertTrue(engineGets("resume"));
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(main.getString(R.string.default_notification_channel_id)));
    }

    @Test
    public void pauseSuspendsAndFinishingStopsAndClearsCache() throws Exception {
        ActivityController<Main> controller = startMain();
        controller.pause();
        // A plain pause only suspends and collects garbage; stop is sent only when the activity is
        // finishing, as the second half shows.
        assertTrue(engineGets("suspend") && engineGets("gc"));
        assertFalse(engine().contains("stop"));

        // A file is placed under files/cache beforehand, so its absence afterwards shows that the
        // finishing pause deleted it.
        File cached = new File(controller.get().getFilesDir(), "cache/mail.txt");
        assertTrue(Util.saveText(cached.getPath(), "x", "UTF8"));
        // The activity is resumed first, so that the second pause is a legal step from the resumed
        // state.
        controller.resume();
        controller.get().finish();
        controller.pause();
        assertTrue(engineGets("stop"));
        assertFalse(cached.exists());
    }

    @Test
    public void resumeWaitsForUnlockBehindKeyguard() {
        ActivityController<Main> controller = startMain();
        controller.pause();
        KeyguardManager keyguard = (KeyguardManager) controller.get().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        // Clearing the log drops the resume logged by startMain, so the check below sees only
        // lines from this resume.
        ShadowLog.clear();
        controller.resume();
        idle();
        // The GL thread is given time to pass on a resume, had one been queued, before the absence
        // is checked.
        SystemClock.sleep(200);
        assertFalse(engine().contains("resume"));

        shadowOf(keyguard).setinRestrictedInputMode(false);
        // ACTION_USER_PRESENT is the broadcast that Android sends on unlock; only after it does
        // the resume reach the engine.
        controller.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(engineGets("resume"));
    }

    @Test
    public void inputLowMemoryAndOrientationGoToEngine() {
        ActivityController<Main> controller = startMain();
        Main main = controller.get();
        main.onLowMemory();
        assertTrue(engineGets("gc"));

        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Landscape changes both values that setDirectionType sends, from 0 true at start to 1
        // false.
        assertTrue(engineGets("setDirectionType 1 false"));

        // The event time is 2500 ms, and it comes out as seconds in the line: 2.500, after the
        // coordinates 10.0 and 20.0.
        main.view().onTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        assertTrue(engineGets("setInputEvent 0 0 10.0 20.0 2.500"));
        // Back is sent on its up event and menu on its down event. Both are consumed, and both
        // carry position -1.0 -1.0 and time 0.000, since a KeyEvent built this way has event time
        // 0. A key such as A is not consumed.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(engineGets("setInputEvent 2 1 -1.0 -1.0 0.000"));
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(engineGets("setInputEvent 0 2 -1.0 -1.0 0.000"));
        assertFalse(main.view().onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void newerRemoteVersionIsAnnouncedOnceAndOpensStore() {
        // The activity reads this value under REMOTE_CONFIG_KEY while it starts, so it has to be
        // published before startMain.
        FirebaseRemoteConfig.publish(Main.REMOTE_CONFIG_KEY, "1.4.0");
        ActivityController<Main> controller = startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.4.0"));
        // The announced version is saved. After the later pause and resume the latest dialog is
        // still this one, which shows that no second dialog appeared.
        assertEquals("1.4.0", PreferenceManager.getDefaultSharedPreferences(controller.get())
            .getString(Main.SAVE_KEY_NEW_VER, null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=jp.co.daldaro.android.tumesyominna", store.getDataString());

        dialog.dismiss();
        controller.pause().resume();
        idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void versionNotNewerOrNotThreePartsIsNotAnnounced() {
        // none is no version, 1.3.9 equals the app's version, 1.3.8 is older, and 2.0 has only two
        // parts. None of them may show a dialog.
        for (String remote : new String[] {"none", "1.3.9", "1.3.8", "2.0"}) {
            FirebaseRemoteConfig.publish(Main.REMOTE_CONFIG_KEY, remote);
            ActivityController<Main> controller = startMain();
            assertNull(remote, ShadowDialog.getLatestDialog());
            // Each round tears its activity down, so the next value is read by a newly started
            // Main.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void analyticsEventAndInAppMessageClick() throws Exception {
        ActivityController<Main> controller = startMain();
        controller.get().fbaLogEventWithName("share");
        // The check only needs the event name to appear somewhere in the first FirebaseAnalytics
        // log line.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("share"));

        controller.pause().resume();
        // After a pause and resume there is still exactly one click listener, so resuming does not
        // register a second one.
        assertEquals(1, ((List<?>) AppOpenAdTest.get(FirebaseInAppMessaging.getInstance(), "clickListeners")).size());

        // A click on an in-app message raises AppOpenManager.nInvalidCount from 0 to 1, which is
        // read here by reflection.
        FirebaseInAppMessaging.getInstance().messageClicked(
            new InAppMessage(new CampaignMetadata("c1", "campaign")), new Action("https://example.com/"));
        idle();
        assertEquals(1, getStatic(AppOpenManager.class, "nInvalidCount"));
    }

    @Test
    public void pushTokenIsLogged() {
        MyMessagingService service = Robolectric.buildService(MyMessagingService.class).create().get();
        service.onNewToken("token");
        // The service logs a fixed message for a new token and does not log the token itself.
        assertEquals("トークン発行", ShadowLog.getLogsForTag("FirebaseMessagingService").get(0).msg);
    }
}
