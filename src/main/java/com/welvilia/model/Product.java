package com.welvilia.model;

import com.android.billingclient.api.SkuDetails;

/**
 * An in-app product as listed in the shop. The title starts as the store's and may be shortened;
 * the other values come from the SkuDetails.
 */
public class Product {

    private final SkuDetails skuDetails;
    private String title;

    public Product(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        this.title = skuDetails.getTitle();
    }

    public String getSku() {
        return skuDetails.getSku();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return skuDetails.getDescription();
    }

    public String getPrice() {
        return skuDetails.getPrice();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
