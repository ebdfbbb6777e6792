/*
 * Exposes the app's SQLite tables to other components through content Uris under one authority. A
 * static UriMatcher turns each Uri path into an int code. getType maps that code to a MIME type,
 * and insert maps it to a table and a write strategy. buildSimpleSelection maps the code to a
 * table name or a LEFT JOIN expression, which query, update and delete pass to a SelectionBuilder.
 * Each write path calls notifyChange on the Uri it was given so observers can reload. applyBatch
 * wraps a list of operations in one database transaction, and a delete on the base content Uri
 * discards the whole database file and opens a new helper.
 */
package com.syrelia.app.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.SelectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;

import static com.syrelia.app.utils.LogUtils.LOGI;

public class SyreliaProvider extends ContentProvider {

    private static final String TAG = LogUtils.makeLogTag(SyreliaProvider.class);

    /**
     * Set in onCreate and replaced by deleteDatabase, so each method fetches its database from
     * this field per call instead of keeping an SQLiteDatabase of its own.
     */
    private SyreliaDatabase mOpenHelper;

    /**
     * Match codes returned by sUriMatcher. The values only need to differ from each other and from
     * UriMatcher.NO_MATCH; two equal values would stop the switch statements below from compiling
     * on a duplicate case label.
     */
    private static final int BOOKS = 200;
    private static final int BOOKS_WITH_ALL = 201;
    private static final int BOOKS_WITH_SERIES = 205;
    private static final int BOOKS_WITH_BOOKMARKS = 202;
    private static final int BOOKS_WITH_COMMENTS = 203;
    private static final int BOOKS_WITH_NOTES = 204;
    private static final int BOOKS_AUTHORS = 600;
    private static final int BOOKS_GENRES = 700;
    private static final int BOOKS_CONTENT = 800;

    private static final int REVIEWS = 900;
    private static final int COMMENTS = 1000;

    private static final int LISTS = 1100;
    private static final int LISTS_WITH_ALL = 1101;
    private static final int BOOKLISTS_SIMILAR = 1099;
    private static final int BOOKS_LISTS = 1200;

    private static final int GENRES = 300;
    private static final int AUTHORS = 400;
    private static final int PUBLISHERS = 500;

    private static final int SERIES = 1700;
    private static final int CATEGORIES = 1701;
    private static final int SERIES_CATEGORIES = 1702;
    private static final int BOOKS_SERIES = 1800;
    private static final int SERIES_WITH_ALL = 1703;

    private static final int BOOKS_PROGRESS = 1905;
    private static final int PAGES_READ = 1903;
    private static final int PAGES_READ_WITH_BOOKS = 1904;

    private static final int BOOKMARKS = 1300;
    /**
     * bookmarks_to_add is its own path and table with its own code, not a filter applied to
     * bookmarks.
     */
    private static final int BOOKMARKS_TO_ADD = 1301;
    private static final int NOTES = 1500;

    private static final int PRICE_TIERS = 1599;
    private static final int HISTORY_LIST = 1602;

    private static final int CALLS = 100;

    private static final int PROVIDERS = 1400;

    private static final int TOPICS = 1901;
    private static final int TOPIC_LISTS = 1902;

    private static final int PUBLIC_READING_LISTS = 1600;
    private static final int PUBLIC_READING_LISTS_WITH_ALL = 1601;

    private static final int FEATURED_IMAGES = 1900;

    /**
     * Built once when the class loads and shared by every instance; after that it is only read.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Build and returns a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this {@link ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        // NO_MATCH is the code given to the root node, so the bare authority and any unregistered
        // path match to -1 and reach each switch's default branch.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Uris under any other authority never match, so this must equal the authority
        // SyreliaContract builds its Uris on.
        final String authority = "com.syrelia.app";

        // Paths are literal, with no '#' or '*' wildcards, so a Uri such as books/5 does not match
        // and is rejected; rows are picked through the selection and its arguments instead.
        matcher.addURI(authority, "calls", CALLS);

        matcher.addURI(authority, "books", BOOKS);
        // UriMatcher matches one path segment at a time, so 'books' and 'books/with_all' resolve
        // to different codes without conflict.
        matcher.addURI(authority, "books/with_all", BOOKS_WITH_ALL);
        matcher.addURI(authority, "books/with_bookmarks", BOOKS_WITH_BOOKMARKS);
        matcher.addURI(authority, "books/with_comments", BOOKS_WITH_COMMENTS);
        matcher.addURI(authority, "books/with_notes", BOOKS_WITH_NOTES);

        matcher.addURI(authority, "genres", GENRES);
        matcher.addURI(authority, "topics", TOPICS);
        matcher.addURI(authority, "topic_lists", TOPIC_LISTS);
        matcher.addURI(authority, "authors", AUTHORS);
        matcher.addURI(authority, "publishers", PUBLISHERS);

        matcher.addURI(authority, "reviews", REVIEWS);
        matcher.addURI(authority, "comments", COMMENTS);

        matcher.addURI(authority, "bookmarks", BOOKMARKS);
        matcher.addURI(authority, "bookmarks_to_add", BOOKMARKS_TO_ADD);
        matcher.addURI(authority, "notes", NOTES);

        matcher.addURI(authority, "price_tiers", PRICE_TIERS);
        matcher.addURI(authority, "history_list", HISTORY_LIST);

        matcher.addURI(authority, "books_genres", BOOKS_GENRES);
        matcher.addURI(authority, "books_authors", BOOKS_AUTHORS);
        matcher.addURI(authority, "books_content", BOOKS_CONTENT);

        matcher.addURI(authority, "lists", LISTS);
        matcher.addURI(authority, "lists/with_all", LISTS_WITH_ALL);
        matcher.addURI(authority, "booklists_similar", BOOKLISTS_SIMILAR);

        matcher.addURI(authority, "book_lists", BOOKS_LISTS);

        matcher.addURI(authority, "public_reading_lists", PUBLIC_READING_LISTS);
        matcher.addURI(authority, "public_reading_lists/with_all", PUBLIC_READING_LISTS_WITH_ALL);

        matcher.addURI(authority, "providers", PROVIDERS);

        matcher.addURI(authority, "series", SERIES);
        matcher.addURI(authority, "categories", CATEGORIES);
        matcher.addURI(authority, "series_categories", SERIES_CATEGORIES);
        matcher.addURI(authority, "series/with_all", SERIES_WITH_ALL);
        matcher.addURI(authority, "books_series", BOOKS_SERIES);
        // Although registered with the series entries, this path is a child of the books node.
        matcher.addURI(authority, "books/with_series", BOOKS_WITH_SERIES);

        matcher.addURI(authority, "featured_images", FEATURED_IMAGES);

        matcher.addURI(authority, "pages_read", PAGES_READ);
        matcher.addURI(authority, "pages_read_with_books", PAGES_READ_WITH_BOOKS);
        matcher.addURI(authority, "books_progress", BOOKS_PROGRESS);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful load; database handles are then requested from the
        // helper inside query, insert, update, delete and applyBatch.
        mOpenHelper = new SyreliaDatabase(getContext());
        return true;
    }

    /** Deletes the database file and reopens a fresh helper. */
    private void deleteDatabase() {
        // Close the database
        mOpenHelper.close();
        // The helper is closed first so that no connection it holds stays open on the file being
        // removed.
        SyreliaDatabase.deleteDatabase(getContext());
        // A fresh helper replaces the closed one; without it, later calls would reach a closed
        // instance.
        mOpenHelper = new SyreliaDatabase(getContext());
    }

    @Override
    public String getType(Uri uri) {
        // Each recognised code maps to a directory MIME type, and no item type exists because no
        // path addresses a single row. Variants over the same base table share one type: books and
        // books/with_notes both report the books type.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case BOOKS_WITH_SERIES:
            case BOOKS_WITH_ALL:
            case BOOKS:
            case BOOKS_WITH_NOTES:
            case BOOKS_WITH_COMMENTS:
            case BOOKS_WITH_BOOKMARKS:
                return "vnd.android.cursor.dir/vnd.syrelia.books";
            case GENRES:
                return "vnd.android.cursor.dir/vnd.syrelia.genres";
            case AUTHORS:
                return "vnd.android.cursor.dir/vnd.syrelia.authors";
            case PUBLISHERS:
                return "vnd.android.cursor.dir/vnd.syrelia.publishers";
            case REVIEWS:
                return "vnd.android.cursor.dir/vnd.syrelia.reviews";
            case NOTES:
                return "vnd.android.cursor.dir/vnd.syrelia.notes";
            case COMMENTS:
                return "vnd.android.cursor.dir/vnd.syrelia.comments";
            case BOOKMARKS:
                return "vnd.android.cursor.dir/vnd.syrelia.bookmarks";
            case BOOKS_GENRES:
                return "vnd.android.cursor.dir/vnd.syrelia.booksgenres";
            case BOOKS_AUTHORS:
                return "vnd.android.cursor.dir/vnd.syrelia.booksauthors";
            case LISTS:
            case LISTS_WITH_ALL:
                return "vnd.android.cursor.dir/vnd.syrelia.lists";
            case SERIES:
            case SERIES_WITH_ALL:
                return "vnd.android.cursor.dir/vnd.syrelia.series";
            case CATEGORIES:
                return "vnd.android.cursor.dir/vnd.syrelia.categories";
            case SERIES_CATEGORIES:
                return "vnd.android.cursor.dir/vnd.syrelia.seriescategories";
            case BOOKS_LISTS:
                return "vnd.android.cursor.dir/vnd.syrelia.bookslists";
            case CALLS:
                return "vnd.android.cursor.dir/vnd.syrelia.calls";
            case PRICE_TIERS:
                return "vnd.android.cursor.dir/vnd.syrelia.price_tiers";
            case PUBLIC_READING_LISTS:
            case PUBLIC_READING_LISTS_WITH_ALL:
                return "vnd.android.cursor.dir/vnd.syrelia.public_reading_lists";
            case PROVIDERS:
                return "vnd.android.cursor.dir/vnd.syrelia.providers";
            case BOOKS_SERIES:
                return "vnd.android.cursor.dir/vnd.syrelia.booksseries";
            case BOOKS_CONTENT:
                return "vnd.android.cursor.dir/vnd.syrelia.books_content";
            case BOOKMARKS_TO_ADD:
                return "vnd.android.cursor.dir/vnd.syrelia.bookmarks_to_add";
            case BOOKLISTS_SIMILAR:
                return "vnd.android.cursor.dir/vnd.syrelia.booklistsimiar";
            case HISTORY_LIST:
                return "vnd.android.cursor.dir/vnd.syrelia.history_list";
            case FEATURED_IMAGES:
                return "vnd.android.cursor.dir/vnd.syrelia.featuredimages";
            case TOPICS:
                return "vnd.android.cursor.dir/vnd.syrelia.topics";
            case TOPIC_LISTS:
                return "vnd.android.cursor.dir/vnd.syrelia.topiclists";
            case PAGES_READ:
            case PAGES_READ_WITH_BOOKS:
                return "vnd.android.cursor.dir/vnd.syrelia.pagesread";
            case BOOKS_PROGRESS:
                return "vnd.android.cursor.dir/vnd.syrelia.booksprogress";
            // An unmatched Uri throws instead of returning null.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Logs the caller's full selection and arguments along with the Uri and projection.
        LOGI(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ") + selection=" + selection
                + " + selectionArgs= " + Arrays.toString(selectionArgs));

        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // The Uri fixes the FROM target, where adds the caller's selection and arguments, and
        // query runs it with the projection and sortOrder. An unknown Uri throws
        // UnsupportedOperationException here, before any SQL runs.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        return builder.where(selection, selectionArgs).query(db, projection, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // values.toString() is called without a check, so values must not be null.
        LOGI(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Only plain table paths are accepted. Join paths such as books/with_all and
        // pages_read_with_books fall to the default branch and throw.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            // Most entity tables use insertOrUpdateById, which turns a duplicate key into an
            // update of the existing row. The Uri returned is the contract's base Uri for the
            // table, not a Uri for the inserted row.
            case BOOKS:
                insertOrUpdateById(db, uri, "books", values, "id");
                // Passing false as the third argument asks the resolver not to request a network
                // sync for this change.
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Books.CONTENT_URI;
            case LISTS:
                insertOrUpdateById(db, uri, "lists", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Lists.CONTENT_URI;
            case PUBLIC_READING_LISTS:
                insertOrUpdateById(db, uri, "public_reading_lists", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.PublicReadingLists.CONTENT_URI;
            case SERIES:
                insertOrUpdateById(db, uri, "series", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Series.CONTENT_URI;
            case BOOKMARKS:
                insertOrUpdateById(db, uri, "bookmarks", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Bookmarks.CONTENT_URI;
            case BOOKMARKS_TO_ADD:
                insertOrUpdateById(db, uri, "bookmarks_to_add", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.BookmarksToAdd.CONTENT_URI;
            case NOTES:
                insertOrUpdateById(db, uri, "notes", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                // NOTES hands back the incoming Uri rather than a contract constant, as
                // TOPIC_LISTS does below.
                return uri;
            case PRICE_TIERS:
                insertOrUpdateById(db, uri, "price_tiers", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.PriceTiers.CONTENT_URI;
            case HISTORY_LIST:
                // history_books is keyed by book_id, so a second insert for the same book updates
                // that book's existing row.
                insertOrUpdateById(db, uri, "history_books", values, "book_id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.HistoryList.CONTENT_URI;
            case GENRES:
                insertOrUpdateById(db, uri, "genres", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Genres.CONTENT_URI;
            case TOPICS:
                insertOrUpdateById(db, uri, "topics", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Topics.CONTENT_URI;
            case TOPIC_LISTS:
                insertOrUpdateById(db, uri, "topic_lists", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return uri;
            case AUTHORS:
                insertOrUpdateById(db, uri, "authors", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Authors.CONTENT_URI;
            case PUBLISHERS:
                insertOrUpdateById(db, uri, "publishers", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Publishers.CONTENT_URI;
            case REVIEWS:
                insertOrUpdateById(db, uri, "reviews", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Reviews.CONTENT_URI;
            case COMMENTS:
                insertOrUpdateById(db, uri, "comments", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Comments.CONTENT_URI;

            case BOOKLISTS_SIMILAR:
                insertOrUpdateById(db, uri, "booklists_similar", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.BooklistsSimilar.CONTENT_URI;

            case BOOKS_LISTS:
                // Rows in books_lists use CONFLICT_REPLACE: when a new row collides with an
                // existing one on a unique or primary key, SQLite deletes the old row and inserts
                // this one. The row id, or -1, returned by insertWithOnConflict is discarded, so
                // the caller gets the same Uri either way.
                db.insertWithOnConflict("books_lists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.BooksLists.CONTENT_URI;

            case BOOKS_SERIES:
                // CONFLICT_IGNORE keeps the existing link and skips the new one, so re-sending the
                // same pair leaves the table unchanged but still notifies observers.
                db.insertWithOnConflict("books_series", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.BooksSeries.CONTENT_URI;

            case SERIES_CATEGORIES:
                db.insertWithOnConflict("series_categories", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.SeriesCategories.CONTENT_URI;

            case CATEGORIES:
                insertOrUpdateById(db, uri, "categories", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Categories.CONTENT_URI;

            case BOOKS_GENRES:
                db.insertWithOnConflict("books_genres", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.BooksGenres.CONTENT_URI;

            case BOOKS_AUTHORS:
                db.insertWithOnConflict("books_authors", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.BooksAuthors.CONTENT_URI;

            case BOOKS_CONTENT:
                db.insertWithOnConflict("books_content", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.BooksContent.CONTENT_URI;

            case FEATURED_IMAGES:
                insertOrUpdateById(db, uri, "featured_images", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.FeaturedImages.CONTENT_URI;

            case PAGES_READ:
                // pages_read is matched on its hash column, so the fallback update takes its key
                // from the hash entry in values.
                insertOrUpdateById(db, uri, "pages_read", values, "hash");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.PagesRead.CONTENT_URI;

            case BOOKS_PROGRESS:
                insertOrUpdateById(db, uri, "books_progress", values, "book_id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.BooksProgress.CONTENT_URI;

            case CALLS:
                // calls is keyed on hash, as pages_read is.
                insertOrUpdateById(db, uri, "calls", values, "hash");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Calls.CONTENT_URI;
            case PROVIDERS:
                insertOrUpdateById(db, uri, "providers", values, "id");
                getContext().getContentResolver().notifyChange(uri, null, false);
                return SyreliaContract.Providers.CONTENT_URI;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Tries a plain insert first; only a SQLiteConstraintException leads to the fallback. The
     * fallback reads idColumnName from values and calls this provider's update with
     * idColumnName=?, which resolves the table again from the same Uri. Example: inserting books
     * values with id 42 when row 42 exists makes the insert fail, then runs an update on books
     * WHERE id=? with '42'; one row changes and the method returns. Any other SQLException from
     * insertOrThrow propagates unchanged.
     */
    private void insertOrUpdateById(final SQLiteDatabase db, final Uri uri,
                                    final String tableName, final ContentValues values,
                                    final String idColumnName) throws SQLException {
        try {
            db.insertOrThrow(tableName, null, values);
        } catch (SQLiteConstraintException e) {
            String id = values.getAsString(idColumnName);
            // update calls notifyChange itself, so a successful fallback notifies observers here
            // and again in insert.
            final int count = update(uri, values, idColumnName + "=?", new String[]{id});
            // A count of 0 means no row has that key, so some other constraint was broken, for
            // example a NOT NULL column left out.
            if (count == 0) {
                // Rethrowing the original exception shows the constraint failure to the caller
                // and, inside applyBatch, rolls back the whole batch.
                throw e;
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        LOGI(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The same Uri-to-table mapping as query, so an unknown Uri throws before anything is
        // written.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        // The row count is returned as is; insertOrUpdateById depends on 0 meaning no row matched.
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        LOGI(TAG, "delete(uri=" + uri + ")");
        // The base content Uri is checked before any matching because the matcher has no code for
        // it. The test is exact equality, so a base Uri with a path or query added does not take
        // this branch.
        if(SyreliaContract.BASE_CONTENT_URI.equals(uri)) {
            // Clears every table at once by replacing the file. selection and selectionArgs are
            // ignored, and 1 is returned however many rows existed.
            deleteDatabase();
            getContext().getContentResolver().notifyChange(uri, null, false);
            return 1;
        }
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        // Returns the number of rows the builder deleted; observers are notified even when it is
        // 0.
        int retVal = builder.where(selection, selectionArgs).delete(db);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return retVal;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // All operations share one transaction, and each ContentProviderOperation calls back into
        // this provider's insert, update or delete while it is open.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // results is passed in so that an operation can use back-references to earlier
                // results, for example the Uri or count from operation 0 while operation 1 is
                // applied.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when every operation has returned. If any operation throws, this line
            // is skipped and endTransaction in the finally block rolls back all changes; if the
            // third of three operations fails, the first two are undone as well.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Build a {@link SelectionBuilder} for the given uri. Used by {@link #query},
     * {@link #update} and {@link #delete}.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // Each call creates a new builder, so one request's selection never carries over into
        // another.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case BOOKS:
                return builder.table("books");
            case LISTS:
                return builder.table("lists");
            case PUBLIC_READING_LISTS:
                return builder.table("public_reading_lists");
            case HISTORY_LIST:
                return builder.table("history_books");
            case PRICE_TIERS:
                return builder.table("price_tiers");
            case BOOKMARKS:
                return builder.table("bookmarks");
            case BOOKMARKS_TO_ADD:
                return builder.table("bookmarks_to_add");
            case NOTES:
                return builder.table("notes");
            case SERIES:
                return builder.table("series");
            case BOOKS_LISTS:
                return builder.table("books_lists");
            case BOOKS_SERIES:
                return builder.table("books_series");
            case BOOKS_CONTENT:
                return builder.table("books_content");
            case GENRES:
                return builder.table("genres");
            case TOPICS:
                return builder.table("topics");
            case TOPIC_LISTS:
                return builder.table("topic_lists");
            case AUTHORS:
                return builder.table("authors");
            case PUBLISHERS:
                return builder.table("publishers");
            case REVIEWS:
                return builder.table("reviews");
            case CATEGORIES:
                return builder.table("categories");
            case SERIES_CATEGORIES:
                return builder.table("series_categories");
            case COMMENTS:
                return builder.table("comments");
            case BOOKS_AUTHORS:
                return builder.table("books_authors");
            case BOOKS_GENRES:
                return builder.table("books_genres");
            case CALLS:
                return builder.table("calls");
            case PROVIDERS:
                return builder.table("providers");
            case BOOKLISTS_SIMILAR:
                return builder.table("booklists_similar");
            case FEATURED_IMAGES:
                return builder.table("featured_images");
            case PAGES_READ:
                return builder.table("pages_read");
            case PAGES_READ_WITH_BOOKS:
                // LEFT JOIN keeps pages_read rows whose book_id has no books row, with the book
                // columns null. Both tables have an id column, so 'id' is mapped to books.
                return builder.table("pages_read LEFT JOIN books ON pages_read.book_id=books.id")
                        .mapToTable("id", "books");
            case BOOKS_PROGRESS:
                return builder.table("books_progress");
            case BOOKS_WITH_ALL:
                // Fans out from books through the link tables, producing one row per matching
                // combination. A book with 2 authors, 3 genres and 1 books_content row yields 2 ×
                // 3 × 1 = 6 rows, while a book with no links still yields one row with nulls in
                // the joined columns. Publishers and providers join on ids held in books itself.
                // Every joined table has an id column, so 'id' is mapped for each.
                return builder.table("books LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id LEFT JOIN books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id")
                        .mapToTable("id", "books")
                        .mapToTable("id", "authors")
                        .mapToTable("id", "genres")
                        .mapToTable("id", "publishers")
                        .mapToTable("id", "providers");
            // The same join as books/with_all plus bookmarks on id_book; each bookmark multiplies
            // a book's rows again, and 'id' is also mapped for bookmarks.
            case BOOKS_WITH_BOOKMARKS:
                return builder.table("books LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id LEFT JOIN books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id LEFT JOIN bookmarks ON books.id=bookmarks.id_book")
                        .mapToTable("id", "books")
                        .mapToTable("id", "authors")
                        .mapToTable("id", "genres")
                        .mapToTable("id", "publishers")
                        .mapToTable("id", "providers")
                        .mapToTable("id", "bookmarks");
            // comments, like notes below, links through book_id rather than the id_book column the
            // other link tables use.
            case BOOKS_WITH_COMMENTS:
                return builder.table("books LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id LEFT JOIN books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id LEFT JOIN comments ON books.id=comments.book_id")
                        .mapToTable("id", "books")
                        .mapToTable("id", "authors")
                        .mapToTable("id", "genres")
                        .mapToTable("id", "publishers")
                        .mapToTable("id", "providers")
                        .mapToTable("id", "comments");
            case BOOKS_WITH_NOTES:
                return builder.table("books LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id LEFT JOIN books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id LEFT JOIN notes ON books.id=notes.book_id")
                        .mapToTable("id", "books")
                        .mapToTable("id", "authors")
                        .mapToTable("id", "genres")
                        .mapToTable("id", "publishers")
                        .mapToTable("id", "providers")
                        .mapToTable("id", "notes");
            // Adds series through books_series; a book in no series keeps null series columns.
            case BOOKS_WITH_SERIES:
                return builder.table("books LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id LEFT JOIN books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id LEFT JOIN books_series ON books.id=books_series.id_book LEFT JOIN series ON books_series.id_series=series.id")
                              .mapToTable("id", "books")
                              .mapToTable("id", "authors")
                              .mapToTable("id", "genres")
                              .mapToTable("id", "publishers")
                              .mapToTable("id", "providers")
                              .mapToTable("id", "series");
            // Starts from lists, so a list with no books still appears once with null book
            // columns. Each book in a list then fans out by authors and genres, as in
            // books/with_all.
            case LISTS_WITH_ALL:
                return builder.table("lists LEFT JOIN books_lists ON lists.id=books_lists.id_list LEFT JOIN books ON books_lists.id_book=books.id LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id LEFT JOIN books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id")
                        .mapToTable("id", "books")
                        .mapToTable("id", "authors")
                        .mapToTable("id", "genres")
                        .mapToTable("id", "publishers")
                        .mapToTable("id", "providers")
                        .mapToTable("id", "lists");
            // Reuses books_lists for public reading lists, matching books_lists.id_list against
            // public_reading_lists.id.
            case PUBLIC_READING_LISTS_WITH_ALL:
                return builder.table("public_reading_lists LEFT JOIN books_lists ON public_reading_lists.id=books_lists.id_list LEFT JOIN books ON books_lists.id_book=books.id LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id LEFT JOIN books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id")
                        .mapToTable("id", "books")
                        .mapToTable("id", "authors")
                        .mapToTable("id", "genres")
                        .mapToTable("id", "publishers")
                        .mapToTable("id", "providers")
                        .mapToTable("id", "public_reading_lists");
            // One row per series and category pair; a series without categories appears once with
            // null category columns.
            case SERIES_WITH_ALL:
                return builder.table("series LEFT JOIN series_categories ON series.id=series_categories.id_series LEFT JOIN categories ON series_categories.id_category=categories.id")
                              .mapToTable("id", "series")
                              .mapToTable("id", "categories");

            // Reached for NO_MATCH and for any code with no table here, so query, update and
            // delete all reject such Uris in the same way.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }


}
