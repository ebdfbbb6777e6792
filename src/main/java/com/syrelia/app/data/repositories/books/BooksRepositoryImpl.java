/*
 * Reads books through DatabaseOperations from the books URI built by buildWithAllUri. Each list is
 * chosen by a books_content.content code bound as a text argument, and the lists differ only in
 * that code and in sort order. Most go through queryBooks into an insertion-ordered LinkedHashSet,
 * and two go through queryBooksList into an ArrayList. Reading history lives at the separate
 * HistoryList URI: getHistoryList first collects book ids there, then loads the matching books
 * with content code 28. All work waits inside Observable.create until subscription, and list save
 * and delete fan out to per-book observables through flatMap.
 */
package com.syrelia.app.data.repositories.books;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syrelia.app.data.BaseRepository;
import com.syrelia.app.data.DatabaseOperations;
import com.syrelia.app.data.DatabaseOperationsImpl;
import com.syrelia.app.io.QueryBooks;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.provider.SyreliaContract;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class BooksRepositoryImpl extends BaseRepository implements BooksRepository {

    /**
     * Shared instance, created on the first getInstance call and returned as the concrete type.
     */
    private static BooksRepositoryImpl mInstance;

    public static BooksRepositoryImpl getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BooksRepositoryImpl(
                    DatabaseOperationsImpl.getInstance(context), SyreliaContract.Books.buildWithAllUri());
        }
        return mInstance;
    }

    public BooksRepositoryImpl(DatabaseOperations databaseOperations, Uri uri) {
        super(databaseOperations, uri);
    }

    @Override
    public Observable<Set<Book>> getLastRated() {
        return Observable.create(new Observable.OnSubscribe<Set<Book>>() {
            // Content code 15, in ascending _id order.
            @Override
            public void call(Subscriber<? super Set<Book>> subscriber) {
                subscriber.onNext(queryBooks(new String[]{String.valueOf(15)},
                        "books._id ASC"));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Set<Book>> getMostRead() {
        return Observable.create(new Observable.OnSubscribe<Set<Book>>() {
            @Override
            public void call(Subscriber<? super Set<Book>> subscriber) {
                // Ties on most_read are ordered by id cast to an integer, so "10" ranks above "9";
                // a plain text sort in descending order would put "9" first.
                subscriber.onNext(queryBooks(new String[]{String.valueOf(14)},
                        "books.most_read DESC, CAST (books.id AS INTEGER) DESC"));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Set<Book>> getWhatsNew() {
        return Observable.create(new Observable.OnSubscribe<Set<Book>>() {
            @Override
            public void call(Subscriber<? super Set<Book>> subscriber) {
                // position is cast for the same reason, giving numeric rather than text order for
                // codes stored as strings.
                subscriber.onNext(queryBooks(new String[]{String.valueOf(13)},
                        "CAST (books.position AS INTEGER) DESC"));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Set<Book>> getCurrentlyRead() {
        return Observable.create(new Observable.OnSubscribe<Set<Book>>() {
            @Override
            public void call(Subscriber<? super Set<Book>> subscriber) {
                // Content code 17, with the most total_readers first and the numeric id breaking
                // ties.
                subscriber.onNext(queryBooks(new String[]{String.valueOf(17)},
                        "books.total_readers DESC, CAST (books.id AS INTEGER) DESC"));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Set<Book>> getHistoryList() {
        return Observable.create(new Observable.OnSubscribe<Set<Book>>() {
            @Override
            public void call(Subscriber<? super Set<Book>> subscriber) {
                // Stays null when the history cursor is null, when history has no rows, or when
                // the book cursor is null; an empty set is emitted only when ids exist but no book
                // matches.
                Set<Book> books = null;
                Cursor cursorHistoryList = mDatabaseOperations.query(
                        SyreliaContract.HistoryList.CONTENT_URI, null, null, null, null);
                if (cursorHistoryList != null) {
                    List<Integer> bookId = new ArrayList<>(cursorHistoryList.getCount());
                    while (cursorHistoryList.moveToNext()) {
                        // Because the projection is null and all columns come back, the book id is
                        // read from column index 1, so the history table's column order matters.
                        bookId.add(Integer.valueOf(cursorHistoryList.getInt(HistoryListQuery.BOOK_ID)));
                    }
                    cursorHistoryList.close();

                    // This guard is required: createString on an empty list would call delete(-1,
                    // 0) and throw.
                    if (bookId.size() > 0) {
                        // The ids are written into the IN clause as text, while the content code
                        // is bound as an argument. Results follow descending date_read, not the
                        // order of the history rows.
                        Cursor cursor = mDatabaseOperations.query(mUri, QueryBooks.PROJECTION_WITH_ALL,
                                "books_content.id_book IN (" + createString(bookId)
                                        + ") AND books_content.content =?",
                                new String[]{String.valueOf(28)},
                                "books.date_read DESC");
                        if (cursor != null) {
                            // Keeps cursor order; a Book equal to one already added is not added
                            // again.
                            books = new LinkedHashSet<>(cursor.getCount());
                            while (cursor.moveToNext()) {
                                Book book = Book.createBookFromCursor(cursor);
                                books.add(book);
                            }
                            cursor.close();
                        }
                    }
                }
                subscriber.onNext(books);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Joins ids with commas and then drops the trailing one. For example, [3, 7, 12] builds
     * "3,7,12," and becomes "3,7,12". The list must not be empty.
     */
    private String createString(List<Integer> values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0, count = values.size(); i < count; i++) {
            builder.append(String.format("%s,", values.get(i)));
        }
        builder.delete(builder.length() - 1, builder.length());
        return builder.toString();
    }

    @Override
    public Observable<Void> saveHistoryList(List<Integer> bookIds) {
        return Observable.just(bookIds).flatMapIterable(new Func1<List<Integer>, Iterable<Integer>>() {
            @Override
            public Iterable<Integer> call(List<Integer> integers) {
                return integers;
            }
        }).flatMap(new Func1<Integer, Observable<Void>>() {
            @Override
            public Observable<Void> call(Integer bookId) {
                return saveHistoryBook(bookId);
            }
        });
    }

    @Override
    public Observable<Void> saveHistoryBook(final Integer bookId) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put("book_id", bookId);
                mDatabaseOperations.insert(SyreliaContract.HistoryList.CONTENT_URI, contentValues);
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Void> deleteHistoryBooks(List<String> bookIds) {
        return Observable.just(bookIds).flatMapIterable(new Func1<List<String>, Iterable<String>>() {
            @Override
            public Iterable<String> call(List<String> bookIds) {
                return bookIds;
            }
        }).flatMap(new Func1<String, Observable<Void>>() {
            @Override
            public Observable<Void> call(String bookId) {
                return deleteHistoryBook(bookId);
            }
        });
    }

    @Override
    public Observable<Void> deleteHistoryBook(final String bookId) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                mDatabaseOperations.delete(SyreliaContract.HistoryList.CONTENT_URI,
                        "book_id=?",
                        new String[]{bookId});
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Void> clearHistoryTable() {
        // A null selection with no arguments deletes every row in the history table.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                mDatabaseOperations.delete(SyreliaContract.HistoryList.CONTENT_URI, null, null);
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Set<Book>> getMyRecommendations() {
        return Observable.create(new Observable.OnSubscribe<Set<Book>>() {
            @Override
            public void call(Subscriber<? super Set<Book>> subscriber) {
                // Content code 30, highest score first.
                subscriber.onNext(queryBooks(new String[]{String.valueOf(30)},
                        "books.score DESC"));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Set<Book>> getOfflineBooks() {
        return Observable.create(new Observable.OnSubscribe<Set<Book>>() {
            @Override
            public void call(Subscriber<? super Set<Book>> subscriber) {
                // Content code 29, in ascending _id order.
                subscriber.onNext(queryBooks(new String[]{String.valueOf(29)},
                        "books._id ASC"));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<List<Book>> getSimilarSeries() {
        return Observable.create(new Observable.OnSubscribe<List<Book>>() {
            @Override
            public void call(Subscriber<? super List<Book>> subscriber) {
                subscriber.onNext(queryBooksList(new String[]{String.valueOf(27)},
                        "books._id ASC"));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<List<Book>> getSimilarAuthor() {
        return Observable.create(new Observable.OnSubscribe<List<Book>>() {
            @Override
            public void call(Subscriber<? super List<Book>> subscriber) {
                // Content code 26, in ascending _id order, as a list.
                subscriber.onNext(queryBooksList(new String[]{String.valueOf(26)},
                        "books._id ASC"));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Runs the same content-code query as queryBooks but collects into an ArrayList pre-sized to
     * the row count. It returns null when the cursor is null and an empty list when no row
     * matches.
     */
    private List<Book> queryBooksList(String[] selectionArgs, String sortOrder) {
        List<Book> books = null;
        Cursor cursor = mDatabaseOperations.query(mUri, QueryBooks.PROJECTION_WITH_ALL,
                "books_content.content=?", selectionArgs, sortOrder);
        if (cursor != null) {
            books = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Book book = Book.createBookFromCursor(cursor);
                books.add(book);
            }
            cursor.close();
        }
        return books;
    }

    /**
     * Shared by the set-returning lists: it selects one content code, keeps sort order through
     * LinkedHashSet, and returns null rather than an empty set when the cursor is null.
     */
    private Set<Book> queryBooks(String[] selectionArgs, String sortOrder) {
        Set<Book> books = null;
        Cursor cursor = mDatabaseOperations.query(mUri, QueryBooks.PROJECTION_WITH_ALL,
                "books_content.content=?", selectionArgs, sortOrder);
        if (cursor != null) {
            books = new LinkedHashSet<>();
            while (cursor.moveToNext()) {
                Book book = Book.createBookFromCursor(cursor);
                books.add(book);
            }
            cursor.close();
        }
        return books;
    }

    /**
     * Column position of book_id in a full history row, as read by getHistoryList.
     */
    private interface HistoryListQuery {
        int BOOK_ID = 1;
    }
}
