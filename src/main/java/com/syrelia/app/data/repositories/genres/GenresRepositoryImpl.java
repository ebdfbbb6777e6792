/*
 * Reads the genres table through a shared DatabaseOperations and hands the rows to subscribers as
 * one Genre array, sorted by name ascending. A single lazily built instance is bound to the genres
 * content URI. The query runs each time the returned Observable is subscribed, not when getGenres
 * is called.
 */
package com.syrelia.app.data.repositories.genres;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syrelia.app.data.BaseRepository;
import com.syrelia.app.data.DatabaseOperations;
import com.syrelia.app.data.DatabaseOperationsImpl;
import com.syrelia.app.io.QueryGenres;
import com.syrelia.app.io.model.Genre;
import com.syrelia.app.provider.SyreliaContract;

import rx.Observable;
import rx.Subscriber;

public class GenresRepositoryImpl extends BaseRepository implements GenresRepository {

    private static GenresRepository mInstance = null;

    /**
     * Creates the instance on the first call; later calls return it and ignore their Context.
     */
    public static GenresRepository getInstance(final Context context) {
        if(mInstance == null) {
            mInstance = new GenresRepositoryImpl(DatabaseOperationsImpl.getInstance(context), SyreliaContract.Genres.CONTENT_URI);
        }

        return mInstance;
    }

    public GenresRepositoryImpl(DatabaseOperations databaseOperations, Uri uri) {
        super(databaseOperations, uri);
    }

    @Override
    public Observable<Genre[]> getGenres() {
        return Observable.create(new Observable.OnSubscribe<Genre[]>() {

            @Override
            public void call(Subscriber<? super Genre[]> subscriber) {
                // Stays null when the query returns no cursor, so subscribers then receive null;
                // an empty table gives a zero-length array instead.
                Genre genres[] = null;
                Cursor cursor = mDatabaseOperations.query(mUri, QueryGenres.PROJECTION, null, null, "genres.name ASC");

                if(cursor != null) {
                    // Sized from the row count, so the loop below fills each slot exactly once.
                    genres = new Genre[cursor.getCount()];

                    int i = 0;

                    while (cursor.moveToNext()) {
                        genres[i] = Genre.createGenreFromCursor(cursor);

                        i++;
                    }

                    cursor.close();
                }

                subscriber.onNext(genres);
                subscriber.onCompleted();
            }
        });
    }
}
