/*
 * Keeps bookmarks in one content-provider table, reached through DatabaseOperations at the
 * BookmarksToAdd URI, with each row tagged by a status of Bookmark.CREATE or Bookmark.DELETE.
 * Every method wraps its work in Observable.create, so the database is touched only when someone
 * subscribes, and each new subscription repeats the query or write. Queries read PROJECTION_SIMPLE
 * rows in ascending _id order and turn each row into a Bookmark with
 * createBookmarkToAddFromCursor. Both add methods set the status, build values through one shared
 * helper and insert a row, while removal deletes by id. One lazily built instance is shared
 * through getInstance.
 */
package com.syrelia.app.data.repositories.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syrelia.app.data.BaseRepository;
import com.syrelia.app.data.DatabaseOperations;
import com.syrelia.app.data.DatabaseOperationsImpl;
import com.syrelia.app.io.QueryBookmarksToAdd;
import com.syrelia.app.io.model.Bookmark;
import com.syrelia.app.provider.SyreliaContract;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class BookmarksRepositoryImpl extends BaseRepository implements BookmarksRepository {

    /**
     * Built on the first getInstance call; later calls return it and ignore the context they pass.
     */
    private static BookmarksRepository mInstance;

    public static BookmarksRepository getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BookmarksRepositoryImpl(
                    DatabaseOperationsImpl.getInstance(context),
                    SyreliaContract.BookmarksToAdd.CONTENT_URI
            );
        }
        return mInstance;
    }

    /**
     * Public so another DatabaseOperations or URI can be injected; BaseRepository keeps them as
     * mDatabaseOperations and mUri, which every method below uses.
     */
    public BookmarksRepositoryImpl(DatabaseOperations databaseOperations, Uri uri) {
        super(databaseOperations, uri);
    }

    @Override
    public Observable<List<Bookmark>> getBookmarksToCreateForBookById(final String bookId) {
        return Observable.create(new Observable.OnSubscribe<List<Bookmark>>() {
            @Override
            public void call(Subscriber<? super List<Bookmark>> subscriber) {
                List<Bookmark> bookmarks = null;
                Cursor cursor = mDatabaseOperations.query(mUri, QueryBookmarksToAdd.PROJECTION_SIMPLE,
                        "id_book=? AND status =?",
                        new String[]{bookId, String.valueOf(Bookmark.CREATE)},
                        "bookmarks_to_add._id ASC");
                // A null cursor makes the observable emit null rather than an empty list, so
                // subscribers must handle both null and empty results.
                if (cursor != null) {
                    // Pre-sized to the row count so the list does not grow while the cursor is
                    // read.
                    bookmarks = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        bookmarks.add(Bookmark.createBookmarkToAddFromCursor(cursor));
                    }
                    cursor.close();
                }
                subscriber.onNext(bookmarks);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<List<Bookmark>> getBookmarksToDeleteForBookById(final String bookId) {
        return Observable.create(new Observable.OnSubscribe<List<Bookmark>>() {
            @Override
            public void call(Subscriber<? super List<Bookmark>> subscriber) {
                List<Bookmark> bookmarks = null;
                Cursor cursor = mDatabaseOperations.query(mUri, QueryBookmarksToAdd.PROJECTION_SIMPLE,
                        "id_book=? AND status =?",
                        new String[]{bookId, String.valueOf(Bookmark.DELETE)},
                        "bookmarks_to_add._id ASC");
                if (cursor != null) {
                    bookmarks = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        bookmarks.add(Bookmark.createBookmarkToAddFromCursor(cursor));
                    }
                    cursor.close();
                }
                subscriber.onNext(bookmarks);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<List<Bookmark>> getBookmarksToSync(final int status) {
        return Observable.create(new Observable.OnSubscribe<List<Bookmark>>() {
            @Override
            public void call(Subscriber<? super List<Bookmark>> subscriber) {
                List<Bookmark> bookmarks = null;
                Cursor cursor = mDatabaseOperations.query(mUri, QueryBookmarksToAdd.PROJECTION_SIMPLE,
                        "status=?", new String[]{String.valueOf(status)},
                        "bookmarks_to_add._id ASC");
                if (cursor != null) {
                    bookmarks = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        bookmarks.add(Bookmark.createBookmarkToAddFromCursor(cursor));
                    }
                    cursor.close();
                }
                subscriber.onNext(bookmarks);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Void> addBookmarkToDelete(final Bookmark bookmark) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                bookmark.setStatus(Bookmark.DELETE);
                ContentValues contentValues = createContentValuesForBookmark(bookmark);
                // Always inserts and never updates, so each subscription adds one more row.
                mDatabaseOperations.insert(mUri, contentValues);
                // A single null item signals that the write has finished.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Void> addBookmarkToCreate(final Bookmark bookmark) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                bookmark.setStatus(Bookmark.CREATE);
                ContentValues contentValues = createContentValuesForBookmark(bookmark);
                mDatabaseOperations.insert(mUri, contentValues);
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Maps the eight Bookmark fields to their column names, which matches the capacity of 8. The
     * status is read from the bookmark, so callers must set it first, as both add methods do.
     */
    private ContentValues createContentValuesForBookmark(Bookmark bookmark) {
        ContentValues contentValues = new ContentValues(8);
        contentValues.put("id", bookmark.getId());
        contentValues.put("id_book", bookmark.getBookId());
        contentValues.put("bookmark_index", bookmark.getIndex());
        contentValues.put("position", bookmark.getPosition());
        contentValues.put("progress", bookmark.getProgress());
        contentValues.put("status", bookmark.getStatus());
        contentValues.put("zoom", bookmark.getZoom());
        contentValues.put("text", bookmark.getText());
        return contentValues;
    }

    @Override
    public Observable<Void> removeBookmark(final Bookmark bookmark) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                mDatabaseOperations.delete(mUri, "id=? ",
                        new String[]{bookmark.getId()});
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }
}
