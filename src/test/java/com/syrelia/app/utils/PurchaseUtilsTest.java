package com.syrelia.app.utils;

import static com.syrelia.app.utils.PurchaseUtils.PurchaseState.BOOK_NOT_PURCHASABLE;
import static com.syrelia.app.utils.PurchaseUtils.PurchaseState.BOOK_PURCHASED;
import static com.syrelia.app.utils.PurchaseUtils.PurchaseState.BOOK_TO_PURCHASE;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.syrelia.app.io.model.Book;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** A book's purchase state from the tier and expiration date stored for it, as the sync stores them. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseUtilsTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private static final Long NONE = null;
    private int lastId;

    @Before
    public void setUp() {
        insert(SyreliaContract.PriceTiers.CONTENT_URI, "id", 3, "purchasable", 1);
        insert(SyreliaContract.PriceTiers.CONTENT_URI, "id", 4, "purchasable", 0);
    }

    private void insert(android.net.Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /** A stored book with the given price tier, expiring after the given time from now (none if null). */
    private Book book(String tier, Long expiresIn) {
        String id = String.valueOf(++lastId);
        insert(SyreliaContract.Books.CONTENT_URI, "id", id, "pricetier", tier, "expiration_date",
                expiresIn == null ? null : Utils.sdfHMS.format(new Date(System.currentTimeMillis() + expiresIn)));
        return DatabaseHelper.getInst().getBookById(id);
    }

    @Test
    public void aPurchasableBookCountsAsPurchasedOnlyWhileItsExpirationLiesAhead() {
        assertEquals(BOOK_PURCHASED, PurchaseUtils.getPurchaseState(book("3", 2 * DAY), false));
        assertEquals(BOOK_TO_PURCHASE, PurchaseUtils.getPurchaseState(book("3", -DAY), false));
        assertEquals(BOOK_TO_PURCHASE, PurchaseUtils.getPurchaseState(book("3", -60 * 1000L), true));
        assertEquals(BOOK_TO_PURCHASE, PurchaseUtils.getPurchaseState(book("3", NONE), true));
    }

    @Test
    public void withoutASyncedPurchasableTierABookIsNotPurchasable() {
        assertEquals(BOOK_NOT_PURCHASABLE, PurchaseUtils.getPurchaseState(null, true));
        assertEquals(BOOK_NOT_PURCHASABLE, PurchaseUtils.getPurchaseState(book("4", 2 * DAY), false));
        assertEquals(BOOK_NOT_PURCHASABLE, PurchaseUtils.getPurchaseState(book("9", 2 * DAY), false));
        assertEquals(BOOK_NOT_PURCHASABLE, PurchaseUtils.getPurchaseState(book(null, 2 * DAY), false));
    }

    @Test
    public void checkIfPurchasedFindsABoughtBookOutsideAPurchasableTierButNotAnExpiredOne() {
        assertEquals(BOOK_PURCHASED, PurchaseUtils.getPurchaseState(book("4", 2 * DAY), true));
        assertEquals(BOOK_PURCHASED, PurchaseUtils.getPurchaseState(book("9", 2 * DAY), true));
        assertEquals(BOOK_NOT_PURCHASABLE, PurchaseUtils.getPurchaseState(book("4", -DAY), true));
        assertEquals(BOOK_NOT_PURCHASABLE, PurchaseUtils.getPurchaseState(book("9", NONE), true));
    }
}
