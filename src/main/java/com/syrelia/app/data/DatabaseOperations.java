/*
 * Content-provider style data access keyed by URI. The methods come in pairs: insert, bulkInsert
 * and delete return nothing, while uriInsert, uriBulkInsert and integerDelete return a Uri or
 * Integer result.
 */
package com.syrelia.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public interface DatabaseOperations {

    void insert(Uri uri, ContentValues values);

    Uri uriInsert(Uri uri, ContentValues values);

    Uri uriBulkInsert(Uri uri, ContentValues[] values);

    Integer update(final Uri uri, final ContentValues values, final String where,
                   final String[] selectionArgs);

    void bulkInsert(Uri uri, ContentValues[] values);

    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    void delete(Uri uri, final String selection, final String[] selectionArgs);

    Integer integerDelete(Uri uri, final String selection, final String[] selectionArgs);
}
