/* Stand-in for the Play Billing client library (4.x API); see BillingClient. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, type, title, description, price;
    private final long priceAmountMicros;

    /**
     * Built from plain fields; the real SkuDetails parses its values from a JSON string.
     */
    SkuDetails(String sku, String type, String title, String description, String price, long priceAmountMicros) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() { return sku; }
    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
    public long getPriceAmountMicros() { return priceAmountMicros; }
}
