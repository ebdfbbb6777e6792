/*
 * Checks the app's content provider end to end through the application's ContentResolver. It
 * inserts a Books row with an id and a title, then reads it back with a title-only projection and
 * an id selection. The cursor must hold exactly that one row.
 */
package com.syrelia.app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyreliaProviderTest {

    @Test
    public void storesABookRowAndReturnsItToAQuery() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(SyreliaContract.Books.ID, "42");
        values.put(SyreliaContract.Books.TITLE, "The Lighthouse Keeper");
        resolver.insert(SyreliaContract.Books.CONTENT_URI, values);

        try (Cursor cursor = resolver.query(SyreliaContract.Books.CONTENT_URI,
                new String[]{SyreliaContract.Books.TITLE}, SyreliaContract.Books.ID + "=?", new String[]{"42"}, null)) {
            // moveToFirst is false on an empty cursor, so this fails before getString(0) is
            // called. Column 0 is the title, the only projected column.
            assertTrue(cursor.moveToFirst());
            assertEquals("The Lighthouse Keeper", cursor.getString(0));
            assertEquals(1, cursor.getCount());
        }
    }
}
