/*
 * Reads topics through shared database operations bound to the topics content URI and emits each
 * result as one RxJava list. Both public methods build a sort order on topic position and pass it
 * to a common query helper. That helper maps cursor rows to Topic objects, and every subscription
 * queries the provider again.
 */
package com.syrelia.app.data.repositories.topics;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syrelia.app.data.BaseRepository;
import com.syrelia.app.data.DatabaseOperations;
import com.syrelia.app.data.DatabaseOperationsImpl;
import com.syrelia.app.io.QueryTopics;
import com.syrelia.app.io.model.Topic;
import com.syrelia.app.provider.SyreliaContract;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class TopicsRepositoryImpl extends BaseRepository implements TopicsRepository {
    private static TopicsRepository mInstance = null;

    /**
     * The instance is created once, with the first caller's context and the topics URI; later
     * calls ignore their context.
     */
    public static TopicsRepository getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TopicsRepositoryImpl(DatabaseOperationsImpl.getInstance(context), SyreliaContract.Topics.CONTENT_URI);
        }
        return mInstance;
    }

    public TopicsRepositoryImpl(DatabaseOperations databaseOperations, Uri uri) {
        super(databaseOperations, uri);
    }

    @Override
    public Observable<List<Topic>> getTopicsWithLimit(final int limit) {
        return Observable.create(new Observable.OnSubscribe<List<Topic>>() {
            @Override
            public void call(Subscriber<? super List<Topic>> subscriber) {
                // The limit rides in the sort order: a limit of 10 gives "topics.position ASC
                // LIMIT 10", so at most 10 topics come back in position order.
                List<Topic> data = queryTopics("topics.position ASC LIMIT " + limit);
                subscriber.onNext(data);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<List<Topic>> getAllTopics() {
        return Observable.create(new Observable.OnSubscribe<List<Topic>>() {
            @Override
            public void call(Subscriber<? super List<Topic>> subscriber) {
                // Same ordering without a LIMIT clause, so every topic row is returned.
                List<Topic> data = queryTopics("topics.position ASC");
                subscriber.onNext(data);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Returns null, not an empty list, when the provider gives no cursor; an empty cursor yields
     * an empty list. The cursor is closed only after every row has been read.
     */
    private List<Topic> queryTopics(String sortOrder) {
        Cursor cursor = mDatabaseOperations.query(mUri, QueryTopics.PROJECTION,
                null, null, sortOrder);
        List<Topic> topics = null;

        if (cursor != null) {
            topics = new ArrayList<Topic>(cursor.getCount());
            while (cursor.moveToNext()) {
                Topic topic = Topic.createTopicFromCursor(cursor);
                topics.add(topic);
            }
            cursor.close();
        }
        return topics;
    }
}
