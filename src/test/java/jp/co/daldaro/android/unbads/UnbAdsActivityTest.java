/*
 * Robolectric tests that drive the UnbAds setting screens through real activities. Before each
 * test, a master JSON with ten multi apps and two single apps is written, two of the apps are
 * registered as installed, and a URL with the current time is recorded as the last load. Each
 * screen is built from the intent that startSetting fires from a host activity, and the delegate
 * calls are gathered in rec.
 */
package jp.co.daldaro.android.unbads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unbalance.TestBase;

public class UnbAdsActivityTest extends TestBase {
    /**
     * Every assertion on delegate calls reads this log.
     */
    final UnbAdsTest.Rec rec = new UnbAdsTest.Rec();

    /**
     * Single quotes become double quotes when UnbAdsTest.write stores the text; app i gets scheme
     * com.x.a plus i, its own store URL, icon and name, and the given date as new.
     */
    static String app(int i, String date) {
        return "{'scheme':'com.x.a" + i + "','store':'https://store.example/a" + i + "','icon':'http://h/a" + i
            + ".png','name':'a" + i + "','new':'" + date + "'}";
    }

    @Before
    public void master() throws Exception {
        UnbAds.start(RuntimeEnvironment.getApplication());
        StringBuilder multi = new StringBuilder();
        // Apps 0 and 9 are dated today and the others yesterday; the multi test expects the new
        // marker only on app 0.
        for (int i = 0; i < 10; i++) multi.append(i > 0 ? "," : "").append(app(i, LocalDate.now().minusDays(i == 0 || i == 9 ? 0 : 1).toString()));
        // Setting 0 leads to the multi screen and setting 1 to the single screen in these tests;
        // the single list puts the installed a8 before a1.
        UnbAdsTest.write(UnbAdsUtil.getPathForMaster("master.json"), "{'version':1,'skip':0,'settings':["
            + "{'unb':100,'ads':0,'type':1},{'unb':100,'ads':0,'type':2}],'multi':[" + multi + "],'single':["
            + app(8, "") + "," + app(1, "") + "]}");
        // a8 and a9 get launcher activities, so the screens treat them as installed.
        UnbAdsTest.install("com.x.a8");
        UnbAdsTest.install("com.x.a9");
        UnbAds.saveLastLoadedUrl("http://127.0.0.1:9/unb-ads/android/unbads.json");
        UnbAds.obj().m_lastLoadedTime = System.currentTimeMillis();
    }

    @After
    public void clearStatics() throws Exception {
        // Clears the static context so the next test starts over.
        setStatic(UnbAdsUtil.class, "_context", null);
    }

    <T extends UnbAdsActivity> T show(Class<T> type, int settingID) {
        T a = create(type, settingID);
        // The screens are read only after their first window focus; the last test turns the screen
        // before that focus.
        a.onWindowFocusChanged(true);
        return a;
    }

    <T extends UnbAdsActivity> T create(Class<T> type, int settingID) {
        // startSetting needs an activity to start the screen from; the intent it started is then
        // used to build the screen activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UnbAds.obj().startSetting(settingID, rec, host);
        return Robolectric.buildActivity(type, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void multiScreenShowsNineAppsDimsInstalledOnesAndMarksNewOnes() {
        UnbAdsMultiActivity a = show(UnbAdsMultiActivity.class, 0);
        int dimmed = 0;
        for (int v = 0; v < 9; v++) {
            // The nine slots are read as consecutive ids from view01: the root's child 0 is the
            // base, child 1 of the base is the button tagged with the app index, child 3 of the
            // base is the new marker, and child 1 of the root is the installed overlay.
            ViewGroup root = a.findViewById(R.id.view01 + v), base = (ViewGroup) root.getChildAt(0);
            assertEquals(View.VISIBLE, root.getVisibility());
            int tag = (Integer) base.getChildAt(1).getTag();
            boolean got = tag >= 8;
            dimmed += got ? 1 : 0;
            // Installed apps are drawn at half alpha with their overlay shown.
            assertEquals(got ? 0.5f : 1f, base.getAlpha(), 0);
            assertEquals(got ? View.VISIBLE : View.INVISIBLE, root.getChildAt(1).getVisibility());
            assertEquals(tag == 0 ? View.VISIBLE : View.INVISIBLE, base.getChildAt(3).getVisibility());
        }
        assertEquals(1, dimmed); // of ten apps, an installed one is left out
    }

    @Test
    public void multiScreenClicksAndButtonsGoToAppStoreAndDelegate() {
        UnbAdsMultiActivity a = show(UnbAdsMultiActivity.class, 0);
        for (int v = 0; v < 9; v++) {
            View btn = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.view01 + v)).getChildAt(0)).getChildAt(1);
            int tag = (Integer) btn.getTag();
            btn.performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            // An installed app's button opens the app itself, any other its store URL.
            if (tag >= 8) assertEquals("com.x.a" + tag, i.getComponent().getPackageName());
            else assertEquals("https://store.example/a" + tag, i.getDataString());
        }
        // Setting 0 shows no close button; show-all and next are each reported, and next finishes
        // the screen.
        assertEquals(View.GONE, a.findViewById(R.id.btnClose).getVisibility());
        a.findViewById(R.id.btnShowAll).performClick();
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("[Multi, All, Next]", rec.log.toString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void moreAppsScreenShowsCloseAndBackKeyCloses() {
        // Setting -1 is the more-apps screen, with close and without next.
        UnbAdsMultiActivity a = show(UnbAdsMultiActivity.class, -1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnClose).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnNext).getVisibility());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A key down alone does not close; the key up reports Close and finishes.
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("[Multi, Close]", rec.log.toString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void singleScreenShowsAnAppNotInstalledAndGoesOnAfterItsStore() {
        // a8 is installed, so the single screen shows a1.
        UnbAdsSingleActivity a = show(UnbAdsSingleActivity.class, 1);
        View btn = a.findViewById(R.id.btn01);
        assertEquals(View.VISIBLE, btn.getVisibility());
        btn.performClick();
        assertEquals("https://store.example/a1", shadowOf(a).getNextStartedActivity().getDataString());
        // The second focus counts as the return from the store and reports Next.
        a.onWindowFocusChanged(true); // back from the store
        assertEquals("[Single, Next]", rec.log.toString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void singleScreenTurnedBeforeItsFirstFocusShowsItsAppOnFocus() {
        UnbAdsSingleActivity a = create(UnbAdsSingleActivity.class, 1);
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The turn comes before the first focus, yet the button must still show once focus
        // arrives.
        a.onConfigurationChanged(turned);
        a.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn01).getVisibility());
    }
}
