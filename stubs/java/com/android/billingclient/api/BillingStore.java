/*
 * Stand-in for the Play Store's billing service behind the BillingClient stand-in.
 * It connects and answers unpaid: no products and no purchases, and every purchase flow ends
 * as cancelled by the user. Only a test's own call adds products or purchases or sets the
 * result of the next flow; nothing in the app calls it.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingStore {
    static boolean available = true;
    static int flowResult = BillingClient.BillingResponseCode.USER_CANCELED;
    static final List<SkuDetails> products = new ArrayList<>();
    static final List<Purchase> purchases = new ArrayList<>();
    private static int orders;

    private BillingStore() {}

    public static void reset() {
        available = true;
        flowResult = BillingClient.BillingResponseCode.USER_CANCELED;
        products.clear();
        purchases.clear();
    }

    /** false: the next connection fails as on a device without the store */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static void setFlowResult(int responseCode) {
        flowResult = responseCode;
    }

    public static void addProduct(String sku, String type, String title, String price, long priceAmountMicros) {
        products.add(new SkuDetails(sku, type, title, title, price, priceAmountMicros));
    }

    public static Purchase addPurchase(String sku, String type, boolean acknowledged, boolean autoRenewing) {
        orders++;
        Purchase purchase = new Purchase(sku, type, "token-" + orders, System.currentTimeMillis(), autoRenewing, acknowledged);
        purchases.add(purchase);
        return purchase;
    }

    static Purchase find(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }
}
