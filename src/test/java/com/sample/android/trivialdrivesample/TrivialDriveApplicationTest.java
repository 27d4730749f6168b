/*
 * Checks what starting the test application builds: the subscription and in-app SKU arrays, a
 * repository holding a billing data source and a game state model, and the side effects left in
 * the engine text and the process lifecycle.
 */
package com.sample.android.trivialdrivesample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unbalance.TestBase;

public class TrivialDriveApplicationTest extends TestBase {

    @Test
    public void applicationBuildsItsParts() throws Exception {
        TrivialDriveApplication app = (TrivialDriveApplication) RuntimeEnvironment.getApplication();
        assertArrayEquals(new String[] {"removeads_1w", "removeads_1m", "removeads_1y"}, TrivialDriveRepository.SUBSCRIPTION_SKUS);
        // With no in-app SKUs, only the subscription detail query runs in the billing data source.
        assertEquals(0, TrivialDriveRepository.INAPP_SKUS.length);
        TrivialDriveRepository repository = app.appContainer.trivialDriveRepository;
        assertNotNull(repository.billingDataSource());
        assertNotNull(repository.gameStateModel());

        // Startup must leave the text getData 10 in engine().
        assertTrue(engine().contains("getData 10"));
        assertEquals("", ((FiveAdConfig) getStatic(FiveAd.class, "config")).appId);
        // Startup registers exactly one observer on the process lifecycle.
        assertEquals(1, ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount());
    }
}
