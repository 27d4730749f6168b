/* Stand-in for the Play Billing client library (4.x API); see BillingClient. */
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final ArrayList<String> skus = new ArrayList<>();
    final String type;
    private final String purchaseToken;
    private final long purchaseTime;
    private final boolean autoRenewing;
    boolean acknowledged;

    Purchase(String sku, String type, String purchaseToken, long purchaseTime, boolean autoRenewing, boolean acknowledged) {
        skus.add(sku);
        this.type = type;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
        this.acknowledged = acknowledged;
    }

    public ArrayList<String> getSkus() { return skus; }
    /**
     * Fixed at PURCHASED in this stub, so PENDING never appears; the real Purchase reports PENDING
     * for a purchase still awaiting payment.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    public String getPurchaseToken() { return purchaseToken; }
    public long getPurchaseTime() { return purchaseTime; }
    public boolean isAutoRenewing() { return autoRenewing; }
    public boolean isAcknowledged() { return acknowledged; }

    @Override
    public String toString() {
        return "Purchase" + skus + (autoRenewing ? " renewing" : "");
    }
}
