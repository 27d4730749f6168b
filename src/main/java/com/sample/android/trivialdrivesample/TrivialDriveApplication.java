/*
 * Creates the app's shared objects at startup: onCreate first fills the repository's static SKU
 * arrays from its store item table, then builds an AppContainer whose field initializers read
 * those arrays to create the billing source and wire it, with the game state model, into one
 * repository.
 */
package com.sample.android.trivialdrivesample;

import com.sample.android.trivialdrivesample.billing.BillingDataSource;
import com.sample.android.trivialdrivesample.db.GameStateModel;

import unbalance.MyApplication;

public class TrivialDriveApplication extends MyApplication {
    public AppContainer appContainer;

    @Override
    public void onCreate() {
        super.onCreate();
        TrivialDriveRepository.Skus skus=TrivialDriveRepository.getSkus();
        TrivialDriveRepository.INAPP_SKUS=skus.INAPP_SKUS;
        TrivialDriveRepository.SUBSCRIPTION_SKUS=skus.SUBSCRIPTION_SKUS;
        TrivialDriveRepository.AUTO_CONSUME_SKUS=skus.AUTO_CONSUME_SKUS;
        // This must come after the three assignments above, because AppContainer's initializers
        // pass those static arrays to BillingDataSource.getInstance.
        appContainer=new AppContainer();
    }

    public class AppContainer {
        final GameStateModel gameStateModel=new GameStateModel(TrivialDriveApplication.this);
        final BillingDataSource billingDataSource=
            BillingDataSource.getInstance(TrivialDriveApplication.this,
                TrivialDriveRepository.INAPP_SKUS,
                TrivialDriveRepository.SUBSCRIPTION_SKUS,
                TrivialDriveRepository.AUTO_CONSUME_SKUS);
        public final TrivialDriveRepository trivialDriveRepository =
            new TrivialDriveRepository(billingDataSource, gameStateModel);
    }
}
