/*
 * Holds the projection of the price_tiers table with the cursor index of each column.
 */
package com.syrelia.app.io;

public interface QueryPriceTiers {

    final String[] PROJECTION_SIMPLE = {
            "price_tiers._id",
            "price_tiers.id",
            "price_tiers.name",
            "price_tiers.purchasable",
            "price_tiers.days_valid",
            "price_tiers.price",
            "price_tiers.google_product_identifier"
    };

    final int _ID = 0;
    final int ID = 1;
    final int NAME = 2;
    final int IS_PURCHASABLE = 3;
    final int DAYS_VALID = 4;
    final int PRICE = 5;
    /**
     * Index 6 reads price_tiers.google_product_identifier.
     */
    final int PRODUCT_IDENTIFIER = 6;


}
