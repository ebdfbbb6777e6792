package com.syrelia.app.io.model;

/**
 * A price tier from the price_tiers table. productId is the Play Billing product (SKU) that buys
 * offline access for daysValid days.
 */
public class PriceTier {

    private String id;
    private String name;
    private boolean isPurchasable;
    private int daysValid;
    private double price;
    private String productId;

    public String getProductId() {
        return productId;
    }

    public boolean isPurchasable() {
        return isPurchasable;
    }

    public void setDaysValid(int daysValid) {
        this.daysValid = daysValid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsPurchasable(boolean isPurchasable) {
        this.isPurchasable = isPurchasable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
