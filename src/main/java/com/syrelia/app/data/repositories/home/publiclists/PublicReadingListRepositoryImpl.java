/*
 * Reads public reading lists from the local database through DatabaseOperations and emits them as
 * one list, holding either every row or only the first few. Both reads share a single lazily built
 * instance bound to the public reading lists content URI. Both sort featured lists first, then by
 * date string ascending. Each query runs on subscription, closes its cursor after copying the
 * rows, and emits null when no cursor is returned.
 */
package com.syrelia.app.data.repositories.home.publiclists;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syrelia.app.data.BaseRepository;
import com.syrelia.app.data.DatabaseOperations;
import com.syrelia.app.data.DatabaseOperationsImpl;
import com.syrelia.app.io.QueryPublicReadingLists;
import com.syrelia.app.io.model.PublicReadingList;
import com.syrelia.app.provider.SyreliaContract;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class PublicReadingListRepositoryImpl extends BaseRepository implements PublicReadingListsRepository {

    private static PublicReadingListsRepository mInstance = null;

    /**
     * Builds the instance on first use; the Context passed on later calls is not used.
     */
    public static PublicReadingListsRepository getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new PublicReadingListRepositoryImpl(DatabaseOperationsImpl.getInstance(context), SyreliaContract.PublicReadingLists.CONTENT_URI);
        }

        return mInstance;
    }

    public PublicReadingListRepositoryImpl(DatabaseOperations databaseOperations, Uri uri) {
        super(databaseOperations, uri);
    }

    @Override
    public Observable<List<PublicReadingList>> getPublicReadingListWithLimit(final int limit) {
        return Observable.create(new Observable.OnSubscribe<List<PublicReadingList>>() {

            @Override
            public void call(Subscriber<? super List<PublicReadingList>> subscriber) {
                List<PublicReadingList> publicReadingListList = null;
                // The row cap rides on the sort argument: with limit 5 the order becomes "...
                // date_string ASC LIMIT 5", so at most five rows come back after sorting.
                Cursor cursor = mDatabaseOperations.query(mUri, QueryPublicReadingLists.PROJECTION_SIMPLE, null, null, "public_reading_lists.featured DESC, public_reading_lists.date_string ASC LIMIT " + limit);

                if (cursor != null) {
                    // Sized to the row count, so adding the rows never resizes the list.
                    publicReadingListList = new ArrayList<PublicReadingList>(cursor.getCount());

                    while (cursor.moveToNext()) {
                        publicReadingListList.add(PublicReadingList.createPublicReadingListFromCursor(cursor));
                    }

                    cursor.close();
                }

                subscriber.onNext(publicReadingListList);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<List<PublicReadingList>> getAllPublicReadingList() {
        return Observable.create(new Observable.OnSubscribe<List<PublicReadingList>>() {

            @Override
            public void call(Subscriber<? super List<PublicReadingList>> subscriber) {
                List<PublicReadingList> publicReadingListList = null;
                // Uses the same ordering as the limited read but with no LIMIT clause, so every
                // row comes back.
                Cursor cursor = mDatabaseOperations.query(mUri, QueryPublicReadingLists.PROJECTION_SIMPLE, null, null, "public_reading_lists.featured DESC, public_reading_lists.date_string ASC");

                if (cursor != null) {
                    publicReadingListList = new ArrayList<PublicReadingList>(cursor.getCount());

                    while (cursor.moveToNext()) {
                        publicReadingListList.add(PublicReadingList.createPublicReadingListFromCursor(cursor));
                    }

                    cursor.close();
                }

                subscriber.onNext(publicReadingListList);
                subscriber.onCompleted();
            }
        });
    }
}
