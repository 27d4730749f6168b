/*
 * Covers the subscription flow between the engine, Main's SK_ methods and the billing data source.
 * Each test configures a BillingStore's products, purchases, availability and flow result before
 * starting Main, and idle() lets the store callbacks finish. The engine must receive addPurchase
 * per product, then setPurchaseState, then endPurchase with a code. The code is 100 after info
 * with an owned plan, 0 after a switch, -2 with nothing owned, and -1 for refused requests or late
 * product details. The engine's chosen product travels through the system property app.data.-1.
 */
package unbalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.sample.android.trivialdrivesample.billing.BillingDataSource;

import jp.co.daldaro.android.tumesyominna.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends TestBase {
    static final String SUBS = BillingClient.SkuType.SUBS;

    @After
    public void clearChoice() {
        System.clearProperty("app.data.-1");
    }

    /**
     * Registered in this order. Prices are in micros, so 120_000_000 means 120 and 3_700_000_000
     * means 3700.
     */
    static void storeSells() {
        BillingStore.addProduct("removeads_1w", SUBS, "1 week", "¥120", 120_000_000L);
        BillingStore.addProduct("removeads_1m", SUBS, "1 month", "¥370", 370_000_000L);
        BillingStore.addProduct("removeads_1y", SUBS, "1 year", "¥3,700", 3_700_000_000L);
    }

    /**
     * Reads AppOpenManager's private static flag: it stays false while a subscription is owned and
     * turns true when none is.
     */
    static boolean openAdsOn() throws Exception {
        return (boolean) getStatic(AppOpenManager.class, "bUseOpenAds");
    }

    @Test
    public void purchaseInfoReportsPricesThenState() throws Exception {
        storeSells();
        BillingStore.addPurchase("removeads_1m", SUBS, true, true);
        idle();
        Main main = startMain().get();
        assertTrue(main.SK_isPremium());
        assertFalse(main.SK_isBusy());

        AndroidView.requestPurchaseInfo();
        idle();
        assertTrue(engineGets("endPurchase 100"));
        // The 1m line sits right after the 1w line, so products reach the engine one after another
        // in the order they were registered.
        assertEquals(engine().indexOf("addPurchase removeads_1w ¥120") + 1, engine().indexOf("addPurchase removeads_1m ¥370"));
        assertTrue(engine().contains("addPurchase removeads_1y ¥3,700"));
        assertTrue(engine().indexOf("setPurchaseState removeads_1m removeads_1m") < engine().indexOf("endPurchase 100"));
        assertFalse(openAdsOn());

        // Index 2 is the third registered product, the 1-year plan; its 3_700_000_000 micros come
        // back as 3700.
        JSONObject product = new JSONObject(main.SK_getProducts()).getJSONArray("items").getJSONObject(2);
        assertEquals(3700, product.getLong("price"));
        assertEquals("¥3,700", product.getString("localizedPrice"));
    }

    @Test
    public void unpaidStoreEndsInfoWithMinusTwoAndTurnsOpenAdsOn() throws Exception {
        idle();
        Main main = startMain().get();
        assertFalse(main.SK_isPremium());
        // With nothing added to the store, the product list is an empty items array.
        assertEquals("{\"items\":[]}", main.SK_getProducts());
        AndroidView.requestPurchaseInfo();
        assertTrue(engineGets("endPurchase -2"));
        assertTrue(engine().contains("setPurchaseState none none"));
        assertTrue(openAdsOn());
    }

    @Test
    public void switchingSubscriptionBuysEnginesChoice() {
        storeSells();
        BillingStore.addPurchase("removeads_1m", SUBS, true, true);
        BillingStore.setFlowResult(BillingClient.BillingResponseCode.OK);
        System.setProperty("app.data.-1", "removeads_1y");
        idle();
        Main main = startMain().get();
        main.setTemporarilyInvalidOpenAds(false);

        AndroidView.requestPurchase();
        idle();
        assertTrue(engineGets("endPurchase 0"));
        assertTrue(engine().contains("setPurchaseState removeads_1y removeads_1y"));
        assertTrue(main.SK_isPremium());
        assertFalse(main.SK_isBusy());
        assertTrue(main.m_tdr.billingDataSource().isStatePurchased("removeads_1y"));
        assertFalse(main.m_tdr.billingDataSource().isStatePurchased("removeads_1m"));
    }

    @Test
    public void purchaseRefusedWithTwoSubscriptionsOrCancelledEndsMinusOne() {
        storeSells();
        BillingStore.addPurchase("removeads_1w", SUBS, true, true);
        BillingStore.addPurchase("removeads_1m", SUBS, true, false);
        System.setProperty("app.data.-1", "removeads_1y");
        idle();
        Main main = startMain().get();

        AndroidView.requestPurchase();
        idle();
        assertTrue(engineGets("endPurchase -1"));
        assertEquals(main.getString(R.string.STR_REREGIST_EXPLAIN),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(main.SK_isBusy());

        BillingStore.reset();
        storeSells();
        // Clears the recorded dialog so the later null check sees only what the second request
        // produced.
        ShadowAlertDialog.reset();
        AndroidView.requestPurchase();
        idle();
        assertFalse(engineGets("endPurchase 0"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(main.m_tdr.billingDataSource().getPurchaseErrorMessage());
        assertFalse(main.SK_isBusy());
    }

    @Test
    public void failedSetupShowsToastAndFailsAuth() {
        BillingStore.setAvailable(false);
        idle();
        Main main = startMain().get();
        assertEquals(main.getString(R.string.STR_SETUP_ERROR), ShadowToast.getTextOfLatestToast());
        assertNotNull(main.m_tdr.billingDataSource().getSetupErrorMessage());
        assertFalse(main.m_isAuthDone);
        assertFalse(main.m_tdr.billingDataSource().launchBillingFlow(main, "removeads_1m"));
        assertNotNull(main.m_tdr.billingDataSource().getPurchaseErrorMessage());
    }

    @Test
    public void detailsArrivingAfterStartReportAuthToEngine() {
        storeSells();
        Main main = startMain().get();
        assertTrue(engineGets("endPurchase -1"));
        assertTrue(main.m_isAuthDone);
    }

    @Test
    public void ticketsAndManageSubscriptions() {
        Main main = startMain().get();
        main.SK_setTicketData(5, 1234L);
        assertEquals(5, main.SK_getTicketCount());
        assertEquals(1234L, main.SK_getLastBonusTicketTime());
        main.SK_setTicketCount(2);
        assertEquals(2, main.SK_getTicketCount());
        // Opens the store page for the app's own package.
        main.SK_openManageSubscriptions();
        assertEquals("market://details?id=jp.co.daldaro.android.tumesyominna",
            shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void resumeRefreshesPurchasesUnlessAFlowRuns() {
        storeSells();
        idle();
        Main main = startMain().get();
        BillingDataSource source = main.m_tdr.billingDataSource();
        BillingStore.addPurchase("removeads_1w", SUBS, true, true);
        source.resume();
        idle();
        assertTrue(source.isStatePurchased("removeads_1w"));

        assertTrue(source.launchBillingFlow(main, "removeads_1y"));
        BillingStore.addPurchase("removeads_1m", SUBS, true, true);
        source.resume();
        assertTrue(main.SK_isBusy());
        idle();
        assertFalse(source.isStatePurchased("removeads_1m"));
        assertFalse(main.SK_isBusy());
    }
}
