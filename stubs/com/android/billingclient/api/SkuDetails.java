// Stand-in for the Play Billing Library's SkuDetails: the offer for one sku, as the stand-in client answers it.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
