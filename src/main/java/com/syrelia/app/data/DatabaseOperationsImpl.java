/*
 * Implements the data operations by passing each call to the ContentResolver of the context given
 * on first use, and keeps one shared instance per process. Insert, update, bulk insert, query and
 * delete are passed straight through.
 */
package com.syrelia.app.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DatabaseOperationsImpl implements DatabaseOperations {

    private final ContentResolver mContentResolver;
    /**
     * Created lazily by getInstance and never reset afterwards.
     */
    private static DatabaseOperationsImpl mInstance;

    private DatabaseOperationsImpl(Context context) {
        mContentResolver = context.getContentResolver();
    }

    /**
     * Only the context given on the first call is used; the contexts passed on later calls are
     * ignored because the saved instance is returned instead.
     */
    public static DatabaseOperationsImpl getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseOperationsImpl(context);
        }
        return mInstance;
    }

    @Override
    public void insert(Uri uri, ContentValues values) {
        // The row URI returned by the resolver is dropped here; uriInsert returns it.
        mContentResolver.insert(uri, values);
    }

    @Override
    public Uri uriInsert(Uri uri, ContentValues values) {
        return mContentResolver.insert(uri, values);
    }

    @Override
    public Integer update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        // The resolver's int row count is autoboxed to Integer.
        return mContentResolver.update(uri, values, where, selectionArgs);
    }

    @Override
    public void bulkInsert(Uri uri, ContentValues[] values) {
        mContentResolver.bulkInsert(uri, values);
    }

    @Override
    public Uri uriBulkInsert(Uri uri, ContentValues[] values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mContentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void delete(Uri uri, String selection, String[] selectionArgs) {
        mContentResolver.delete(uri, selection, selectionArgs);
    }

    @Override
    public Integer integerDelete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows deleted, where delete drops that count.
        return mContentResolver.delete(uri, selection, selectionArgs);
    }
}
