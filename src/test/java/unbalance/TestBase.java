/*
 * Gives the app's Robolectric tests helpers that read the engine's log lines, run the main looper
 * and start Main, plus reflection helpers that read and write private fields. Before each test it
 * creates the manifest's content providers. After each test it idles the looper, resets the static
 * state of billing, ads, AppOpenManager, the process lifecycle owner and remote config, and clears
 * the log, so that no test inherits another's state.
 */
package unbalance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.billingclient.api.BillingStore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sample.android.trivialdrivesample.TrivialDriveRepository;
import com.sample.android.trivialdrivesample.billing.BillingDataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.daldaro.android.unbads.UnbAds;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * All tests share one Robolectric sandbox (the engine library loads once per JVM), so the
 * process-wide singletons that a real process builds once are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    /** The lines that reached the engine stand-in (its "engine" log), oldest first. */
    public static List<String> engine() {
        List<String> lines = new ArrayList<>();
        // The whole log is read on each call, so the list holds every engine line since the log
        // was last cleared, not just new ones.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) lines.add(item.msg);
        return lines;
    }

    /** Waits for a line from the GL thread, running the main looper meanwhile. */
    public static boolean engineGets(String line) {
        // Up to 1000 rounds. Between checks the main looper runs, so posted work can log, and
        // false comes back if the line never appears.
        for (int i = 0; i < 1000; i++) {
            if (engine().contains(line)) return true;
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<Main> startMain() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // Runs what setup() posted to the main looper, so callers see the activity's posted start
        // work already done.
        idle();
        return controller;
    }

    /**
     * The host's part that Robolectric leaves out: Android creates the content providers that the
     * manifest declares (here the lifecycle library's process-lifecycle initializer).
     */
    @Before
    public void createProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        // Each provider is built from its class name and created with its manifest info. A name
        // that is not on the test classpath makes Class.forName throw and fails every test.
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    @After
    public void clearProcess() throws Exception {
        // Idling first lets work the test posted run before the statics it may touch are cleared.
        idle();
        setStatic(BillingDataSource.class, "sInstance", null);
        BillingStore.reset();
        // STORE_ITEMS is static, so product details and enable flags from one test would otherwise
        // carry over into the next.
        for (TrivialDriveRepository.StoreItem item : TrivialDriveRepository.STORE_ITEMS) {
            item.details = null;
            item.enable = false;
        }
        // The singleton field is declared on UnbAds's superclass, which is why getDeclaredField is
        // called there and not on UnbAds.
        setStatic(UnbAds.class.getSuperclass(), "_unbAds", null);
        setStatic(AppOpenManager.class, "isShowingAd", false);
        setStatic(AppOpenManager.class, "bUseOpenAds", false);
        setStatic(AppOpenManager.class, "bTemporarilyInvalidOpenAds", false);
        setStatic(AppOpenManager.class, "nInvalidCount", 0);

        // The next test's application registers its own observer; this one's leaves with it.
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        LifecycleRegistry registry = (LifecycleRegistry) owner.getLifecycle();
        Field manager = MyApplication.class.getDeclaredField("appOpenManager");
        manager.setAccessible(true);
        // The old application's AppOpenManager is removed from the shared registry, or it would
        // still receive the next test's lifecycle events.
        if (manager.get(null) != null) registry.removeObserver((AppOpenManager) manager.get(null));
        // A started or resumed lifecycle is brought back to CREATED, and the counters below are
        // zeroed, so the next application sees the process start again.
        if (registry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        // published is a static map of the values set with publish(); emptying it and fetching
        // again keeps one test's remote version out of the next.
        Field published = FirebaseRemoteConfig.class.getDeclaredField("published");
        published.setAccessible(true);
        ((Map<?, ?>) published.get(null)).clear();
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        ShadowLog.clear();
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, so inherited fields need
     * their declaring class, as with UnbAds above.
     */
    public static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Looks the field up on target's runtime class, so the field must be declared on that class
     * itself and not on a superclass.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
