package unbalance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (README): Robolectric is the host and this does the launcher's part. It starts
 * the launcher activity of the application that the manifest names, answers the notification
 * permission request, lets the splash play on the main looper's clock, then starts the activity
 * that the splash started, from that very intent. Screens go to target/screens/. TestBase adds
 * the manifest's content providers, which Robolectric does not create by itself.
 */
public class Launcher extends TestBase {

    @Test
    public void start() throws Exception {
        // The intent the package manager gives for the manifest's launcher activity; its component
        // names the class built below.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcher, launch).setup();

        // Null when the splash asked for nothing, as when the permission is already granted; then
        // there is nothing to answer.
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        if (request != null) {
            // Grant in the application first, so a later permission check agrees with the result
            // reported below.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            // One result per requested permission, all granted.
            for (int i = 0; i < granted.length; i++) granted[i] = PackageManager.PERMISSION_GRANTED;
            splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }

        // 1.5 s of main-looper clock lets the splash get under way before the first screen is
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        screen(splash.get(), "1-splash.png");

        Intent next = null;
        // Up to 50 steps of 100 ms, 5 s of clock beyond the first 1.5 s.
        for (int i = 0; i < 50 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash.get()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) next = null; // the permission request
        }
        if (next == null) throw new AssertionError("the splash started nothing");
        System.out.println("splash started " + next.getComponent().getClassName()
            + ", splash finishing: " + splash.get().isFinishing());

        Class<? extends Activity> started =
            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Built from the very intent the splash started, so its extras and flags reach the next
        // activity.
        ActivityController<? extends Activity> main = Robolectric.buildActivity(started, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(300); // the GL thread hands the queued resume to the engine
        screen(main.get(), "2-main.png");

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }

    static void screen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1 px each way, since createBitmap rejects a zero width or height, which a view
        // not yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
            Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs gives false when the folder already exists; the result is not needed.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + new File(dir, name) + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
