/*
 * Defines the local SQLite schema: Tables names every table and holds prebuilt LEFT JOIN strings
 * usable wherever a table expression is expected, and References holds the REFERENCES clauses
 * spliced into link-table columns. SQLiteOpenHelper calls onCreate when the database file does not
 * exist yet and onUpgrade when the stored version is below DATABASE_VERSION. onUpgrade drops every
 * table that onCreate makes and then calls onCreate, so the two methods must list the same tables.
 * deleteDatabase removes the file, so the next open builds the schema from scratch.
 */
package com.syrelia.app.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import static com.syrelia.app.utils.LogUtils.LOGI;
import static com.syrelia.app.utils.LogUtils.LOGW;
import static com.syrelia.app.utils.LogUtils.makeLogTag;

/**
 * Opens and builds the local SQLite store "syrelia.db". Every table has an AUTOINCREMENT _id row
 * key. Most also keep the item's own identifier in a separate TEXT "id" column, which is what the
 * joins and REFERENCES clauses use.
 */
public class SyreliaDatabase extends SQLiteOpenHelper {
    private static final String TAG = makeLogTag(SyreliaDatabase.class);

    /**
     * Shared by the constructor and deleteDatabase, so both act on the same file.
     */
    private static final String DATABASE_NAME = "syrelia.db";

    /**
     * SQLiteOpenHelper stores this number in the file; raising it makes the next open run
     * onUpgrade, which wipes and rebuilds every table. Existing installs only get a changed
     * onCreate schema after this number rises, and they lose all local data when it does.
     */
    private static final int DATABASE_VERSION = 57;

    /**
     * Each *_WITH_ALL string is a table expression, not a full query. The joined tables share
     * column names such as _id, id and name, so callers must qualify columns with the table name.
     */
    public interface Tables {
        String CALLS = "calls";
        String BOOKS = "books";
        String GENRES = "genres";
        String TOPICS = "topics";
        String AUTHORS = "authors";
        String PUBLISHERS = "publishers";
        String REVIEWS = "reviews";
        String COMMENTS = "comments";
        String BOOKS_AUTHORS = "books_authors";
        String BOOKS_GENRES = "books_genres";
        String BOOKS_CONTENT = "books_content";
        String BOOKMARKS = "bookmarks";
        String BOOKMARKS_TO_ADD = "bookmarks_to_add";
        String HISTORY_LIST = "history_books";
        String PAGES_READ = "pages_read";

        String LISTS = "lists";
        String BOOKLISTS_SIMILAR = "booklists_similar";
        String BOOKS_LISTS = "books_lists";
        String TOPIC_LISTS = "topic_lists";
        String PUBLIC_READING_LISTS = "public_reading_lists";

        String PROVIDERS = "providers";
        String NOTES = "notes";
        String PRICE_TIERS = "price_tiers";
        String SERIES = "series";
        String CATEGORIES = "categories";
        String FEATURED_IMAGES = "featured_images";
        String BOOKS_SERIES = "books_series";

        String SERIES_CATEGORIES = "series_categories";

        String BOOKS_PROGRESS = "books_progress";

        /**
         * Every join is LEFT, so a book still yields a row when it has no authors, genres,
         * content, publisher or provider, with those columns null. Joins through link tables
         * multiply rows: a book with 2 authors, 3 genres and 1 content row comes back as 2 × 3 × 1
         * = 6 rows, so callers that want one row per book must group or de-duplicate.
         */
        String BOOKS_WITH_ALL = BOOKS
                + " LEFT JOIN " + BOOKS_AUTHORS + " ON " + BOOKS + ".id=" + BOOKS_AUTHORS + ".id_book"
                + " LEFT JOIN " + AUTHORS + " ON " + BOOKS_AUTHORS + ".id_author=" + AUTHORS + ".id"
                + " LEFT JOIN " + BOOKS_GENRES + " ON " + BOOKS + ".id=" + BOOKS_GENRES + ".id_book"
                + " LEFT JOIN " + GENRES + " ON " + BOOKS_GENRES + ".id_genre=" + GENRES + ".id"
                + " LEFT JOIN " + BOOKS_CONTENT + " ON " + BOOKS + ".id=" + BOOKS_CONTENT + ".id_book"
                + " LEFT JOIN " + PUBLISHERS + " ON " + BOOKS + ".id_publisher=" + PUBLISHERS + ".id"
                + " LEFT JOIN " + PROVIDERS + " ON " + BOOKS + ".id_provider=" + PROVIDERS + ".id";

        /**
         * Adds series through books_series; a book in 2 series doubles every row BOOKS_WITH_ALL
         * gives for it.
         */
        String BOOKS_WITH_ALL_WITH_SERIES = BOOKS_WITH_ALL
                + " LEFT JOIN " + BOOKS_SERIES + " ON " + BOOKS + ".id=" + BOOKS_SERIES + ".id_book"
                + " LEFT JOIN " + SERIES + " ON " + BOOKS_SERIES + ".id_series=" + SERIES + ".id";

        /**
         * Each bookmark of a book multiplies that book's joined rows again, and a book without
         * bookmarks keeps null bookmark columns.
         */
        String BOOKS_WITH_ALL_WITH_BOOKMARKS = BOOKS_WITH_ALL
                + " LEFT JOIN " + BOOKMARKS + " ON " + BOOKS + ".id=" + BOOKMARKS + ".id_book";

        /**
         * Comments and notes link by book_id rather than id_book, matching their own table
         * definitions in onCreate.
         */
        String BOOKS_WITH_ALL_WITH_COMMENTS = BOOKS_WITH_ALL
                + " LEFT JOIN " + COMMENTS + " ON " + BOOKS + ".id=" + COMMENTS + ".book_id";

        String BOOKS_WITH_ALL_WITH_NOTES = BOOKS_WITH_ALL
                + " LEFT JOIN " + NOTES + " ON " + BOOKS + ".id=" + NOTES + ".book_id";

        /**
         * Starts from lists, so a list with no books still gives one row whose book columns are
         * null; for each book on a list it repeats the book joins and row multiplication of
         * BOOKS_WITH_ALL.
         */
        String LISTS_WITH_ALL = LISTS
                + " LEFT JOIN " + BOOKS_LISTS + " ON " + LISTS + ".id=" + BOOKS_LISTS + ".id_list"
                + " LEFT JOIN " + BOOKS + " ON " + BOOKS_LISTS + ".id_book=" + BOOKS + ".id"
                + " LEFT JOIN " + BOOKS_AUTHORS + " ON " + BOOKS + ".id=" + BOOKS_AUTHORS + ".id_book"
                + " LEFT JOIN " + AUTHORS + " ON " + BOOKS_AUTHORS + ".id_author=" + AUTHORS + ".id"
                + " LEFT JOIN " + BOOKS_GENRES + " ON " + BOOKS + ".id=" + BOOKS_GENRES + ".id_book"
                + " LEFT JOIN " + GENRES + " ON " + BOOKS_GENRES + ".id_genre=" + GENRES + ".id"
                + " LEFT JOIN " + BOOKS_CONTENT + " ON " + BOOKS + ".id=" + BOOKS_CONTENT + ".id_book"
                + " LEFT JOIN " + PUBLISHERS + " ON " + BOOKS + ".id_publisher=" + PUBLISHERS + ".id"
                + " LEFT JOIN " + PROVIDERS + " ON " + BOOKS + ".id_provider=" + PROVIDERS + ".id";

        /**
         * Each reading-session row gets its book's columns; a session whose book_id matches no
         * book keeps null book columns.
         */
        String PAGES_READ_WITH_BOOKS = PAGES_READ + " LEFT JOIN " + BOOKS + " ON " + PAGES_READ + ".book_id=" + BOOKS + ".id";

        /**
         * Public reading lists reach their books through the same books_lists link table as lists,
         * matched on id_list, so a books_lists row is tied to whichever list table has that id.
         */
        String PUBLIC_READING_LISTS_WITH_ALL = PUBLIC_READING_LISTS
                + " LEFT JOIN " + BOOKS_LISTS + " ON " + PUBLIC_READING_LISTS + ".id=" + BOOKS_LISTS + ".id_list"
                + " LEFT JOIN " + BOOKS + " ON " + BOOKS_LISTS + ".id_book=" + BOOKS + ".id"
                + " LEFT JOIN " + BOOKS_AUTHORS + " ON " + BOOKS + ".id=" + BOOKS_AUTHORS + ".id_book"
                + " LEFT JOIN " + AUTHORS + " ON " + BOOKS_AUTHORS + ".id_author=" + AUTHORS + ".id"
                + " LEFT JOIN " + BOOKS_GENRES + " ON " + BOOKS + ".id=" + BOOKS_GENRES + ".id_book"
                + " LEFT JOIN " + GENRES + " ON " + BOOKS_GENRES + ".id_genre=" + GENRES + ".id"
                + " LEFT JOIN " + BOOKS_CONTENT + " ON " + BOOKS + ".id=" + BOOKS_CONTENT + ".id_book"
                + " LEFT JOIN " + PUBLISHERS + " ON " + BOOKS + ".id_publisher=" + PUBLISHERS + ".id"
                + " LEFT JOIN " + PROVIDERS + " ON " + BOOKS + ".id_provider=" + PROVIDERS + ".id";

        /**
         * A series with 2 categories yields 2 rows; one with none yields a single row with null
         * category columns.
         */
        String SERIES_WITH_ALL = SERIES
                + " LEFT JOIN " + SERIES_CATEGORIES + " ON " + SERIES + ".id=" + SERIES_CATEGORIES + ".id_series"
                + " LEFT JOIN " + CATEGORIES + " ON " + SERIES_CATEGORIES + ".id_category=" + CATEGORIES + ".id";

    }

    /**
     * Constraint fragments appended after a column's type; each points at the text id column of
     * the target table, not at _id. SQLite checks them only when foreign-key enforcement is
     * switched on for the connection.
     */
    private interface References {
        String BOOK_ID = "REFERENCES " + Tables.BOOKS + "(id)";
        String AUTHOR_ID = "REFERENCES " + Tables.AUTHORS + "(id)";
        String GENRE_ID = "REFERENCES " + Tables.GENRES + "(id)";
        String PROVIDER_ID = "REFERENCES " + Tables.PROVIDERS + "(id)";
        String PUBLISHER_ID = "REFERENCES " + Tables.PUBLISHERS + "(id)";
        String LIST_ID = "REFERENCES " + Tables.LISTS + "(id)";
        String CATEGORY_ID = "REFERENCES " + Tables.CATEGORIES + "(id)";
        String SERIES_ID = "REFERENCES " + Tables.SERIES + "(id)";
    }

    /**
     * A null cursor factory gives the default cursors; no file is opened or created until a
     * readable or writable database is first requested.
     */
    public SyreliaDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Deletes the database file by name; a helper opened afterwards finds no file and runs
     * onCreate again.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Runs once, when the file is first created, inside a transaction that SQLiteOpenHelper opens,
     * so a failing statement leaves no half-built schema. Each CREATE UNIQUE INDEX must come after
     * the CREATE TABLE of its table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LOGI(TAG, "onCreate() Database");

        // ON CONFLICT REPLACE makes an insert with a stored hash delete the old row and keep the
        // new one, which gets a new _id unless one is supplied, so at most one row per hash
        // survives.
        db.execSQL("CREATE TABLE " + Tables.CALLS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "time TEXT,"
                + "hash TEXT,"
                + " method TEXT,"

                + " UNIQUE (hash) ON CONFLICT REPLACE)");

        // UNIQUE (id) has no conflict clause, so SQLite's default ABORT applies: inserting a book
        // whose id is already stored fails unless the insert call picks its own conflict
        // algorithm. Columns with DEFAULT 0 read 0 when not set; the others read null.
        db.execSQL("CREATE TABLE " + Tables.BOOKS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "cover TEXT,"
                + "id_publisher TEXT " + References.PUBLISHER_ID + ","
                + " id_provider TEXT " + References.PROVIDER_ID + ","
                + " title TEXT,"
                + "date_rated INTEGER DEFAULT 0,"
                + "rating TEXT,"
                + "description TEXT,"
                + "bio_note TEXT,"
                + "size TEXT,"
                + "ePub TEXT,"
                + "language TEXT,"
                + "nr_pages INTEGER DEFAULT 0,"
                + "nr_ratings INTEGER DEFAULT 0,"
                + "score FLOAT DEFAULT 0,"
                + "isbn TEXT,"
                + " has_bookmarks INTEGER DEFAULT 0,"
                + " offline_path TEXT,"

                + " total_readers INTEGER,"
                + " total_pages INTEGER,"
                + " most_read INTEGER,"
                + " last_review_id TEXT,"
                + " featured_pos TEXT,"
                + " relevance_order REAL,"
                + " first_author_name TEXT,"
                + " last_author_name TEXT,"
                + " date_published INTEGER,"
                + " position TEXT,"
                + " date_added TEXT,"
                + " date_read TEXT,"
                + " unavailable TEXT,"
                + " pricetier TEXT,"
                + " start_date TEXT,"
                + " start_date_string TEXT,"
                + " expiration_date TEXT,"
                + " expiration_date_string TEXT,"
                + " progress TEXT,"

                + " a_index TEXT,"
                + " a_position TEXT,"

                + " UNIQUE (id))");


        // Genres, authors, publishers and providers are the rows that the REFERENCES clauses of
        // the book and link tables point at through their text id.
        db.execSQL("CREATE TABLE " + Tables.GENRES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"
                + " total_books TEXT,"
                + "icon TEXT,"

                + " UNIQUE (id))");

        db.execSQL("CREATE TABLE " + Tables.TOPICS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"
                + " hero_image TEXT,"
                + "icon_image TEXT,"
                + "cover_image TEXT,"
                + "position TEXT,"

                + " UNIQUE (id))");

        db.execSQL("CREATE TABLE " + Tables.AUTHORS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"

                + " UNIQUE (id))");

        db.execSQL("CREATE TABLE " + Tables.PUBLISHERS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"

                + " UNIQUE (id))");

        // book_id here is plain text without a REFERENCES clause, so a review row does not depend
        // on a books row existing.
        db.execSQL("CREATE TABLE " + Tables.REVIEWS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "book_id TEXT,"
                + "rating_value TEXT,"
                + "title TEXT,"
                + "review_text TEXT,"
                + "date_review INTEGER,"
                + "user_profile_image TEXT,"
                + "username TEXT,"

                + " UNIQUE (id))");

        // Comments are joined to books on this book_id column in BOOKS_WITH_ALL_WITH_COMMENTS.
        db.execSQL("CREATE TABLE " + Tables.COMMENTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "book_id TEXT,"
                + "comment_text TEXT,"
                + "user_id TEXT,"
                + "user_profile_image TEXT,"
                + "date_comment INTEGER,"
                + "username TEXT,"

                + " UNIQUE (id))");

        // Many-to-many link between books and authors; _id is only a row key, and the pair of text
        // ids carries the meaning.
        db.execSQL("CREATE TABLE " + Tables.BOOKS_AUTHORS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_author TEXT " + References.AUTHOR_ID + ","
                + "id_book TEXT " + References.BOOK_ID + ")");

        // Each (book, author) pair may appear once, so re-inserting a pair fails under the default
        // conflict handling, while a book may still have many authors.
        db.execSQL("CREATE UNIQUE INDEX books_authors_unique ON " + Tables.BOOKS_AUTHORS + " ("
                + "id_book,id_author)");

        // Same link pattern for genres, with its own unique (book, genre) index below.
        db.execSQL("CREATE TABLE " + Tables.BOOKS_GENRES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_genre TEXT " + References.GENRE_ID + ","
                + "id_book TEXT " + References.BOOK_ID + ")");

        db.execSQL("CREATE UNIQUE INDEX books_genres_unique ON " + Tables.BOOKS_GENRES + " ("
                + "id_book,id_genre)");

        // A book may have several content values, but the index created further down allows each
        // value only once per book.
        db.execSQL("CREATE TABLE " + Tables.BOOKS_CONTENT + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_book TEXT " + References.BOOK_ID + ","
                + "content INTEGER)");

        // bookmarks and bookmarks_to_add have identical columns, so a row can move from one to the
        // other with the same values. SQLite treats NULLs as distinct under UNIQUE, so rows with a
        // null id are not limited by UNIQUE (id).
        db.execSQL("CREATE TABLE " + Tables.BOOKMARKS + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_book TEXT " + References.BOOK_ID + ","
                + "text TEXT,"
                + "position INTEGER,"
                + " progress REAL,"
                + " bookmark_index INTEGER,"
                + " zoom REAL,"
                + " status INTEGER,"
                + "id TEXT,"

                + " UNIQUE (id))");

        db.execSQL("CREATE TABLE " + Tables.BOOKMARKS_TO_ADD + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_book TEXT " + References.BOOK_ID + ","
                + "text TEXT,"
                + "position INTEGER,"
                + " progress REAL,"
                + " bookmark_index INTEGER,"
                + " zoom REAL,"
                + " status INTEGER,"
                + "id TEXT,"

                + " UNIQUE (id))");

        // This index needs only books_content to exist, so its place after the bookmark tables is
        // fine.
        db.execSQL("CREATE UNIQUE INDEX books_content_unique ON " + Tables.BOOKS_CONTENT + " ("
                + "id_book,content)");

        // is_public, is_followed, date_string and sync default to 0, so a list inserted without
        // them reads as not public and not followed, with both of the others set to 0.
        db.execSQL("CREATE TABLE " + Tables.LISTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"
                + "cover TEXT,"
                + "total_books INTEGER,"
                + " user_id TEXT,"
                + " is_public INTEGER DEFAULT 0,"
                + " is_followed INTEGER DEFAULT 0,"
                + " username TEXT,"
                + " user_profile_image TEXT,"
                + " date_string INTEGER DEFAULT 0,"

                + " sync INTEGER DEFAULT 0,"
                + "date_created INTEGER,"
                + " UNIQUE (id))");

        // Unlike lists, topic lists carry a position and a date_added column and have no sync or
        // date_string column.
        db.execSQL("CREATE TABLE " + Tables.TOPIC_LISTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "user_id TEXT,"
                + " username TEXT,"
                + " user_profile_image TEXT,"
                + " name TEXT,"
                + "total_books INTEGER,"
                + "cover TEXT,"
                + "is_public INTEGER DEFAULT 0,"
                + " is_followed INTEGER DEFAULT 0,"
                + " position INTEGER,"
                + "date_added INTEGER,"

                + " UNIQUE (id))");

        // Has exactly the columns of lists, so a row from one can be written into the other with
        // the same ContentValues.
        db.execSQL("CREATE TABLE " + Tables.BOOKLISTS_SIMILAR + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"
                + "cover TEXT,"
                + "total_books INTEGER,"
                + " user_id TEXT,"
                + " is_public INTEGER DEFAULT 0,"
                + " is_followed INTEGER DEFAULT 0,"
                + " username TEXT,"
                + " user_profile_image TEXT,"
                + " date_string INTEGER DEFAULT 0,"

                + " sync INTEGER DEFAULT 0,"
                + "date_created INTEGER,"
                + " UNIQUE (id))");

        // Links lists to books with its own sync flag; the unique index created below allows each
        // book only once per list.
        db.execSQL("CREATE TABLE " + Tables.BOOKS_LISTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_list TEXT " + References.LIST_ID + ","
                + "sync INTEGER DEFAULT 0,"
                + "id_book TEXT " + References.BOOK_ID + ","
                + " date_string INTEGER DEFAULT 0)");

        // Same columns as lists plus a featured flag, which defaults to 0.
        db.execSQL("CREATE TABLE " + Tables.PUBLIC_READING_LISTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "username TEXT,"
                + " user_profile_image TEXT,"
                + " name TEXT,"
                + "cover TEXT,"
                + "total_books INTEGER,"
                + " user_id TEXT,"
                + " is_public INTEGER DEFAULT 0,"
                + " is_followed INTEGER DEFAULT 0,"
                + " featured INTEGER DEFAULT 0,"
                + " date_string INTEGER DEFAULT 0,"

                + " sync INTEGER DEFAULT 0,"
                + "date_created INTEGER,"
                + " UNIQUE (id))");

        // A duplicate (book, list) pair fails under the default conflict handling; a book can
        // still belong to many lists.
        db.execSQL("CREATE UNIQUE INDEX books_lists_unique ON " + Tables.BOOKS_LISTS + " ("
                + "id_book,id_list)");

        db.execSQL("CREATE TABLE " + Tables.PROVIDERS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"

                + " UNIQUE (id))");

        // A note points at its book by book_id and covers the range from start_position to
        // end_position.
        db.execSQL("CREATE TABLE " + Tables.NOTES + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "book_id TEXT " + References.BOOK_ID + ","
                + "note TEXT,"
                + "user_id TEXT,"
                + " start_position INTEGER,"
                + " end_position INTEGER,"
                + " progress REAL,"
                + " book_index INTEGER,"
                + " id TEXT,"

                + " UNIQUE (id))");

        // ON CONFLICT REPLACE means re-inserting a tier with a stored id replaces the row instead
        // of failing.
        db.execSQL("CREATE TABLE " + Tables.PRICE_TIERS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id TEXT,"
                + " name TEXT,"
                + " purchasable INTEGER DEFAULT 0,"
                + " days_valid INTEGER,"
                + " price INTEGER,"
                + " google_product_identifier TEXT,"

                + " UNIQUE (id) ON CONFLICT REPLACE)");

        // There is no unique constraint, so the same book_id can be recorded any number of times;
        // AUTOINCREMENT keeps _id increasing in insertion order.
        db.execSQL("CREATE TABLE " + Tables.HISTORY_LIST + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "book_id INTEGER)");

        // Besides the books_series link table, each series row keeps a book_id column of its own.
        db.execSQL("CREATE TABLE " + Tables.SERIES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"
                + "total_books INTEGER,"
                + "cover TEXT,"
                + "recently_read INTEGER,"
                + "book_id TEXT,"

                + " UNIQUE (id))");

        db.execSQL("CREATE TABLE " + Tables.CATEGORIES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "name TEXT,"

                + " UNIQUE (id))");

        // Links series to categories; the index below allows each (series, category) pair once.
        db.execSQL("CREATE TABLE " + Tables.SERIES_CATEGORIES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_series TEXT " + References.SERIES_ID + ","
                + "id_category TEXT " + References.CATEGORY_ID + ")");

        db.execSQL("CREATE UNIQUE INDEX series_categories_unique ON " + Tables.SERIES_CATEGORIES + " ("
                + "id_series,id_category)");

        db.execSQL("CREATE TABLE " + Tables.BOOKS_SERIES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_series TEXT " + References.SERIES_ID + ","
                + "id_book TEXT " + References.BOOK_ID + ")");

        // With id_series as the leading column, this index also serves lookups by series alone.
        db.execSQL("CREATE UNIQUE INDEX books_series_unique ON " + Tables.BOOKS_SERIES + " ("
                + "id_series,id_book)");

        db.execSQL("CREATE TABLE " + Tables.FEATURED_IMAGES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "hero_image TEXT,"
                + "position INTEGER,"
                + "model TEXT,"
                + "name TEXT,"
                + "object_id INTEGER,"
                + "link TEXT,"

                + " UNIQUE (id))");

        // hash is unique with no conflict clause, so a second session with the same hash is
        // rejected by default instead of replacing the row as in calls.
        db.execSQL("CREATE TABLE " + Tables.PAGES_READ + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "hash TEXT,"
                + "book_id INTEGER,"
                + "pages_read TEXT,"
                + "device_class TEXT,"
                + "device_os TEXT,"
                + "percent_start TEXT,"
                + "percent_end TEXT,"
                + "datetime_start TEXT,"
                + "datetime_end TEXT,"
                + "page_start INTEGER,"
                + "page_end INTEGER,"
                + "pageswitches_forward INTEGER,"
                + "pageswitches_backwards INTEGER,"
                + "banners_shown INTEGER,"
                + "interstitials_shown INTEGER,"
                + "status TEXT,"

                + " UNIQUE (hash))");

        // One progress row per book: writing progress for a book that already has a row replaces
        // that row.
        db.execSQL("CREATE TABLE " + Tables.BOOKS_PROGRESS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "book_id TEXT " + References.BOOK_ID + ","
                + "progress TEXT,"
                + " progress_index TEXT,"
                + " progress_position TEXT,"

                + " UNIQUE (book_id) ON CONFLICT REPLACE)");

    }

    /**
     * Runs when the stored version is lower than DATABASE_VERSION, whatever the gap. Nothing is
     * migrated: every table is dropped and rebuilt, so bookmarks, notes, lists and progress held
     * only in this database are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOGI(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        LOGW(TAG, "Destroying old data during upgrade");

        // IF EXISTS lets the drop succeed when an older schema never had the table, and dropping a
        // table also drops its indexes, so onCreate can create the unique indexes again under the
        // same names. A table added to onCreate must also be dropped here, or its CREATE TABLE
        // fails on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CALLS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.GENRES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.TOPICS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.AUTHORS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PUBLISHERS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.REVIEWS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.COMMENTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKS_AUTHORS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKS_GENRES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKS_CONTENT);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKMARKS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKMARKS_TO_ADD);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.HISTORY_LIST);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PAGES_READ);

        db.execSQL("DROP TABLE IF EXISTS " + Tables.LISTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKLISTS_SIMILAR);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKS_LISTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PUBLIC_READING_LISTS);

        db.execSQL("DROP TABLE IF EXISTS " + Tables.PROVIDERS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PRICE_TIERS);

        db.execSQL("DROP TABLE IF EXISTS " + Tables.SERIES_CATEGORIES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SERIES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CATEGORIES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKS_SERIES);

        db.execSQL("DROP TABLE IF EXISTS " + Tables.FEATURED_IMAGES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.TOPIC_LISTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKS_PROGRESS);


        // Rebuilds the empty schema in the same transaction as the drops, so a failed upgrade
        // leaves the old tables in place.
        onCreate(db);
    }
}
