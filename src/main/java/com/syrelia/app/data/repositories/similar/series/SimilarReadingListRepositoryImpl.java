/*
 * Reads similar reading lists through a shared database-operations object and emits them as one
 * RxJava list. A lazily created singleton binds those operations to the similar-booklists content
 * URI. Each subscription runs the query again, turns every cursor row into a ReadingList in
 * ascending id order, and closes the cursor afterwards.
 */
package com.syrelia.app.data.repositories.similar.series;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syrelia.app.data.BaseRepository;
import com.syrelia.app.data.DatabaseOperations;
import com.syrelia.app.data.DatabaseOperationsImpl;
import com.syrelia.app.io.QueryBooklistSimilar;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.provider.SyreliaContract;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class SimilarReadingListRepositoryImpl extends BaseRepository implements SimilarReadingListRepository {

    private static SimilarReadingListRepositoryImpl mInstance = null;

    /**
     * The instance is built from the first caller's context; later calls return the stored
     * instance and ignore their argument.
     */
    public static SimilarReadingListRepositoryImpl getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SimilarReadingListRepositoryImpl(DatabaseOperationsImpl.getInstance(context), SyreliaContract.BooklistsSimilar.CONTENT_URI);
        }
        return mInstance;
    }

    public SimilarReadingListRepositoryImpl(DatabaseOperations databaseOperations, Uri uri) {
        super(databaseOperations, uri);
    }

    @Override
    public Observable<List<ReadingList>> getSimilarReadingListWithLimit(final int limit) {
        return Observable.create(new Observable.OnSubscribe<List<ReadingList>>() {
            @Override
            public void call(Subscriber<? super List<ReadingList>> subscriber) {
                // No scheduler is set here, so the query runs on whichever thread subscribes. When
                // no cursor came back, the list is null and is still passed to onNext as is.
                List<ReadingList> similarSeries = querySimilarBooksSeries(limit);
                subscriber.onNext(similarSeries);
                subscriber.onCompleted();
            }
        });
    }

    private List<ReadingList> querySimilarBooksSeries(int limit) {

        List<ReadingList> readingLists = null;

        // The limit travels inside the sort-order string, so a limit of 5 gives
        // "booklists_similar.id ASC LIMIT 5". No selection is applied, so rows are filtered only
        // by that limit.
        Cursor cursor = mDatabaseOperations.query(mUri, QueryBooklistSimilar.PROJECTION_SIMPLE,
                null, null, "booklists_similar.id ASC LIMIT " + limit);

        if (cursor != null) {
            // The list is sized from the row count. An empty cursor gives an empty list, while a
            // missing cursor leaves the result null.
            readingLists = new ArrayList<ReadingList>(cursor.getCount());
            while (cursor.moveToNext()) {
                ReadingList readingList = ReadingList.createReadingListFromCrusor(cursor);
                readingLists.add(readingList);
            }
            cursor.close();
        }

        return readingLists;
    }
}
