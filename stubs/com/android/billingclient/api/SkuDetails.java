// Stand-in for the Play Billing Library 1.x SkuDetails: title and description are made from the
// SKU id ("500_coins" -> "500 coins"); every product costs $0.99.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku.replace('_', ' ');
    }

    public String getDescription() {
        return "In-app product " + sku;
    }

    public String getPrice() {
        return "$0.99";
    }
}
