/*
 * Checks the premium window and the ticket count of a fresh GameStateModel built from the test
 * application.
 */
package com.sample.android.trivialdrivesample.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sample.android.trivialdrivesample.TrivialDriveApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unbalance.TestBase;

public class GameStateModelTest extends TestBase {

    GameStateModel model() {
        return new GameStateModel((TrivialDriveApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void premiumHoldsThreeMinutesPastTheLastRenewal() {
        GameStateModel model = model();
        assertFalse(model.isPremium());
        model.renewSubs();
        // The test expects expiredSubs right after renewSubs to leave premium and auth skip on
        // while the expiry is still ahead.
        model.expiredSubs();
        assertTrue(model.isPremium());
        assertTrue(model.isAuthSkip());

        // Two minutes past expiry is still premium and four minutes past is not, consistent with a
        // three-minute grace.
        model.m_expiresData.expires_date = System.currentTimeMillis() - 2 * 60 * 1000;
        assertTrue(model.isPremium());
        model.m_expiresData.expires_date = System.currentTimeMillis() - 4 * 60 * 1000;
        assertFalse(model.isPremium());
        // Once past the window, expiredSubs resets expires_date to 0 and turns auth skip off; a
        // non-zero expired_count turns it back on.
        model.expiredSubs();
        assertEquals(0, model.m_expiresData.expires_date);
        assertFalse(model.isAuthSkip());
        model.m_expiresData.expired_count = 1;
        assertTrue(model.isAuthSkip());
    }

    @Test
    public void ticketsCountDefaultsAndAddedOnes() {
        GameStateModel model = model();
        model.m_ticketData.default_count = 3;
        // With default_count 3, setting 5 reads back 5, and adding 2 gives 7.
        model.SK_setTicketCount(5);
        assertEquals(5, model.SK_getTicketCount());
        model.addTicket(2);
        assertEquals(7, model.SK_getTicketCount());
    }
}
