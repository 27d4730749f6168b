/*
 * Stand-in for the Play Billing client library (com.android.billingclient, 4.x API).
 * The store behind it is BillingStore, a plain stand-in of the Play Store's billing service:
 * it connects, and answers unpaid unless a test's own call adds products or purchases.
 * Every listener is called on the main thread, as the real client does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here. In the library, build() throws unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The context is ignored, and build() makes a client with no checks. The library's build
     * rejects a missing context or listener.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = BillingStore.available;
            stateListener.onBillingSetupFinished(ready ? BillingResult.ok()
                : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        main.post(() -> {
            if (!ready) {
                detailsListener.onSkuDetailsResponse(notReady(), null);
                return;
            }
            List<SkuDetails> list = new ArrayList<>();
            for (SkuDetails details : BillingStore.products) {
                if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                    list.add(details);
                }
            }
            detailsListener.onSkuDetailsResponse(BillingResult.ok(), list);
        });
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        main.post(() -> {
            if (!ready) {
                purchasesListener.onQueryPurchasesResponse(notReady(), new ArrayList<>());
                return;
            }
            List<Purchase> list = new ArrayList<>();
            for (Purchase purchase : BillingStore.purchases) {
                if (purchase.type.equals(skuType)) list.add(purchase);
            }
            purchasesListener.onQueryPurchasesResponse(BillingResult.ok(), list);
        });
    }

    /**
     * The flow ends as BillingStore.flowResult says (by default the user cancels). A bought
     * subscription with an old purchase token replaces that purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return notReady();
        main.post(() -> {
            int code = BillingStore.flowResult;
            if (code != BillingResponseCode.OK) {
                listener.onPurchasesUpdated(new BillingResult(code, code == BillingResponseCode.USER_CANCELED
                    ? "User canceled the purchase." : "Purchase failed."), null);
                return;
            }
            String oldToken = params.oldSkuPurchaseToken;
            if (oldToken != null) BillingStore.purchases.removeIf(p -> p.getPurchaseToken().equals(oldToken));
            SkuDetails details = params.skuDetails;
            Purchase purchase = BillingStore.addPurchase(details.getSku(), details.getType(), false,
                SkuType.SUBS.equals(details.getType()));
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            listener.onPurchasesUpdated(BillingResult.ok(), list);
        });
        return BillingResult.ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        main.post(() -> {
            Purchase purchase = BillingStore.find(params.purchaseToken);
            if (purchase != null) purchase.acknowledged = true;
            ackListener.onAcknowledgePurchaseResponse(purchase != null ? BillingResult.ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not found."));
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        main.post(() -> {
            Purchase purchase = BillingStore.find(params.purchaseToken);
            if (purchase != null) BillingStore.purchases.remove(purchase);
            consumeListener.onConsumeResponse(purchase != null ? BillingResult.ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not found."), params.purchaseToken);
        });
    }

    /**
     * Calls made while not ready answer SERVICE_UNAVAILABLE here. The library answers
     * SERVICE_DISCONNECTED, a code this stub does not define.
     */
    private static BillingResult notReady() {
        return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "Client is not ready.");
    }
}
