package com.syrelia.app.utils;

import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.PriceTier;
import com.syrelia.app.provider.DatabaseHelper;

public class PurchaseUtils {

    /**
     * BOOK_IS_DOWNLOADING is never computed here; screens set it as a view tag while a bought
     * book downloads.
     */
    public enum PurchaseState {
        BOOK_NOT_PURCHASABLE, BOOK_TO_PURCHASE, BOOK_PURCHASED, BOOK_IS_DOWNLOADING
    }

    /**
     * A book counts as purchased only while the expiration date the server sent for it lies in
     * the future. Otherwise it can be bought when its price tier is known and purchasable. A book
     * whose tier is not purchasable (or not synced yet) is checked for a purchase only when
     * checkIfPurchased is set, which the callers do after a first BOOK_NOT_PURCHASABLE.
     */
    public static PurchaseState getPurchaseState(Book book, boolean checkIfPurchased) {
        if (book == null) {
            return PurchaseState.BOOK_NOT_PURCHASABLE;
        }
        PriceTier priceTier = book.getPriceTier() == null ? null
                : DatabaseHelper.getInst().getPriceTierById(book.getPriceTier());
        boolean purchasable = priceTier != null && priceTier.isPurchasable();

        if ((purchasable || checkIfPurchased) && !Utils.isExpired(book.getExpirationDate())) {
            return PurchaseState.BOOK_PURCHASED;
        }
        return purchasable ? PurchaseState.BOOK_TO_PURCHASE : PurchaseState.BOOK_NOT_PURCHASABLE;
    }
}
