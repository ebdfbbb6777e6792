/*
 * Declares the names a content provider and its callers must agree on: the authority, a content
 * URI and list MIME type per table, SQL ORDER BY fragments, and the column names of each table.
 * Each public nested class joins one package-private column interface with BaseColumns, so its
 * constants carry both the table's own columns and _ID/_COUNT. Every CONTENT_URI is
 * BASE_CONTENT_URI plus one path segment, and a few classes add buildWith… helpers that append a
 * second segment. All values are compile-time or class-init constants, so there is no mutable
 * state and no required call order. The sort strings are raw SQL qualified by table name, so each
 * works only in a query whose FROM or JOIN names that table.
 */
package com.syrelia.app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class SyreliaContract {

    /**
     * Authority segment of every URI built in this class; changing it changes all of them at once.
     */
    public static final String CONTENT_AUTHORITY = "com.syrelia.app";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Path segments are protected, so only this package and subclasses see them; outside callers
     * get the finished CONTENT_URI values instead.
     */
    protected static final String PATH_CALLS = "calls";
    protected static final String PATH_BOOKS = "books";
    /**
     * The with_* segments name no table of their own; they are only ever appended after a table
     * segment by the buildWith… helpers, e.g. books/with_all, lists/with_all, series/with_all.
     */
    protected static final String PATH_WITH_ALL = "with_all";
    protected static final String PATH_WITH_BOOKMARKS = "with_bookmarks";
    protected static final String PATH_WITH_COMMENTS = "with_comments";
    protected static final String PATH_WITH_NOTES = "with_notes";
    protected static final String PATH_WITH_SERIES = "with_series";
    protected static final String PATH_GENRES = "genres";
    protected static final String PATH_BOOKS_CONTENT = "books_content";
    protected static final String PATH_BOOKS_GENRES = "books_genres";
    protected static final String PATH_BOOKS_AUTHORS = "books_authors";
    protected static final String PATH_AUTHORS = "authors";
    protected static final String PATH_PUBLISHERS = "publishers";
    protected static final String PATH_TOPICS = "topics";
    protected static final String PATH_REVIEWS = "reviews";
    protected static final String PATH_COMMENT = "comments";
    protected static final String PATH_BOOKMARKS = "bookmarks";
    protected static final String PATH_BOOKMARKS_TO_ADD = "bookmarks_to_add";
    protected static final String PATH_NOTES = "notes";
    protected static final String PATH_PRICE_TIERS = "price_tiers";
    protected static final String PATH_HISTORY_LIST = "history_list";
    protected static final String PATH_LISTS = "lists";
    /**
     * The segment for BooksLists is "book_lists", while the sort strings that touch that table use
     * the qualifier "books_lists", so the URI segment and the SQL table name must not be derived
     * from each other.
     */
    protected static final String PATH_PUBLIC_READING_LISTS = "public_reading_lists";

    protected static final String PATH_TOPIC_LISTS = "topic_lists";
    protected static final String PATH_BOOKLISTS_SIMILAR = "booklists_similar";
    protected static final String PATH_BOOKS_LISTS = "book_lists";
    protected static final String PATH_CATEGORIES = "categories";
    protected static final String PATH_SERIES_CATEGORIES = "series_categories";
    protected static final String PATH_SERIES = "series";
    protected static final String PATH_BOOKS_SERIES = "books_series";
    protected static final String PATH_FEATURED_IMAGES = "featured_images";
    protected static final String PATH_PAGES_READ = "pages_read";
    protected static final String PATH_PAGES_READ_WITH_BOOKS = "pages_read_with_books";
    protected static final String PATH_PROVIDERS = "providers";
    protected static final String PATH_BOOKS_PROGRESS = "books_progress";

    /**
     * Contract for the calls table: method, hash and time columns plus the inherited _id.
     */
    public static class Calls implements CallsColumns, BaseColumns {

        /**
         * Qualified with the table name so the clause stays unambiguous if calls is joined with
         * another table that also has _id.
         */
        public static final String DEFAULT_SORT = "calls._id ASC";
        /**
         * Only a vnd.android.cursor.dir type is defined here and in every class below, i.e. a type
         * for a set of rows; no single-item type exists.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.calls";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CALLS)
                .build();
    }

    /**
     * Contract for books, the class with the most sort orders and the only one with several
     * buildWith… helpers.
     */
    public static class Books implements BooksColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.books";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_BOOKS)
                .build();
        /**
         * Newest first; these compare the columns as stored, with no CAST and no tiebreaker, so
         * rows with equal dates come back in an order SQLite leaves unspecified.
         */
        public static final String SORT_BY_DATE_RATED = "books.date_rated DESC";
        public static final String SORT_BY_DATE_READ = "books.date_read DESC";

        /**
         * Qualified with books_lists, not books, so it is only valid in a query that joins the
         * book-to-list link table.
         */
        public static final String SORT_BY_DATE_STRING = "books_lists.date_string ASC";
        /**
         * The tiebreaker casts id to INTEGER so ids compare as numbers: as text, "9" would sort
         * above "10" in DESC order, while the cast puts 10 first.
         */
        public static final String SORT_BY_FIRST_AUTHOR_NAME_ASC = "books.first_author_name ASC, CAST (books.id AS INTEGER) DESC";
        public static final String SORT_BY_FIRST_AUTHOR_NAME_DESC = "books.first_author_name DESC, CAST (books.id AS INTEGER) DESC";
        /**
         * Rating is cast to REAL so "4.5" ranks above "10" is impossible; as numbers 10.0 beats
         * 4.5, then higher ids win among equal ratings.
         */
        public static final String SORT_BY_RATING = "CAST (books.rating AS REAL) DESC, CAST (books.id AS INTEGER) DESC";
        /**
         * Unlike most orders here, position is neither cast nor given an id tiebreaker.
         */
        public static final String SORT_BY_POSITION = "books.position DESC";
        public static final String SORT_BY_TOTAL_READERS = "books.total_readers DESC, CAST (books.id AS INTEGER) DESC";
        public static final String SORT_BY_MOST_READ = "books.most_read DESC, CAST (books.id AS INTEGER) DESC";
        /**
         * The genre and publisher orders reference genres.name and publishers.name, so the query
         * must join those tables or SQLite reports an unknown column.
         */
        public static final String SORT_BY_GENRE_DESC = "genres.name DESC, CAST (books.id AS INTEGER) DESC";
        public static final String SORT_BY_GENRE_ASC = "genres.name ASC, CAST (books.id AS INTEGER) DESC";
        public static final String SORT_BY_PUBLISHER_ASC = "publishers.name ASC, CAST (books.id AS INTEGER) DESC";
        public static final String SORT_BY_PUBLISHER_DESC = "publishers.name DESC, CAST (books.id AS INTEGER) DESC";
        /**
         * These two need notes or bookmarks in the query; they order by that table's id, newest
         * numeric id first, not by the book's id.
         */
        public static final String SORT_BY_NOTES_ID = "CAST (notes.id AS INTEGER) DESC";
        public static final String SORT_BY_BOOKMARKS_ID = "CAST (bookmarks.id AS INTEGER) DESC";
        public static final String SORT_BY_LAST_REVIEW_ID = "CAST (books.last_review_id AS INTEGER) DESC";
        public static final String SORT_BY_ID = "CAST (books.id AS INTEGER) DESC";
        public static final String SORT_BY_SCORE = "books.score DESC";
        /**
         * Ascending, so featured_pos 1 comes before 2; most other orders here are descending.
         */
        public static final String SORT_BY_FEATURED_POS = "CAST (books.featured_pos AS INTEGER) ASC";
        /**
         * Orders by the local _id from BaseColumns, not by the id column; the two are separate
         * columns.
         */
        public static final String DEFAULT_SORT = "books._id ASC";
        /**
         * Ascending relevance_order, so the row with the lowest value (the best search match, if
         * the writer stores rank that way) is first.
         */
        public static final String SORT_BY_SEARCH_RELEVANCE_ORDER = "books.relevance_order ASC";

        public static Uri buildWithAllUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_WITH_ALL)
                    .build();
        }

        /**
         * Same pattern as buildWithAllUri, giving books/with_comments.
         */
        public static Uri buildWithCommentsUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_WITH_COMMENTS)
                    .build();
        }

        /**
         * Gives books/with_notes; SORT_BY_NOTES_ID needs a query that includes the notes table.
         */
        public static Uri buildWithNotesUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_WITH_NOTES)
                    .build();
        }

        /**
         * Gives books/with_bookmarks; SORT_BY_BOOKMARKS_ID needs a query that includes the
         * bookmarks table.
         */
        public static Uri buildWithBookmarksUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_WITH_BOOKMARKS)
                    .build();
        }

        /**
         * Gives books/with_series.
         */
        public static Uri buildWithSeriesUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_WITH_SERIES)
                    .build();
        }

    }

    public static class Genres implements GenresColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.genres";
        /**
         * Casts id so genre 2 sorts before genre 10; a text comparison would put "10" before "2".
         */
        public static final String DEFAULT_SORT = "CAST (genres.id AS INTEGER) ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_GENRES)
                .build();
        /**
         * Alphabetical by name, with no id tiebreaker for equal names.
         */
        public static final String SORT_BY_NAME = "genres.name ASC";

    }


    /**
     * Contract for books_content, keyed to a book by id_book and holding its content text.
     */
    public static class BooksContent implements BooksContentColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.books_content";
        public static final String DEFAULT_SORT = "books_content._id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_BOOKS_CONTENT)
                .build();
    }

    /**
     * Link table pairing id_book with id_genre, so one book can have many genres and the reverse.
     */
    public static class BooksGenres implements BooksGenresColumns, BaseColumns {

        /**
         * The MIME subtype is spelled "booksgenres" without the underscore used in the path, so
         * the two cannot be derived from each other.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.booksgenres";
        public static final String DEFAULT_SORT = "books_genres._id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_BOOKS_GENRES)
                .build();
    }

    /**
     * Link table pairing id_author with id_book.
     */
    public static class BooksAuthors implements BooksAuthorsColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.booksauthors";
        public static final String DEFAULT_SORT = "books_authors._id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_BOOKS_AUTHORS)
                .build();
    }

    public static class Authors implements AuthorsColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.authors";
        /**
         * Unlike Genres.DEFAULT_SORT there is no CAST, so the order follows the column's stored
         * type and may be textual.
         */
        public static final String DEFAULT_SORT = "authors.id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_AUTHORS)
                .build();
    }

    public static class Publishers implements PublishersColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.publishers";
        public static final String DEFAULT_SORT = "publishers.id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PUBLISHERS)
                .build();
    }

    public static class Topics implements TopicsColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.topics";
        /**
         * Topics are listed by their position column rather than by id.
         */
        public static final String DEFAULT_SORT = "topics.position ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_TOPICS)
                .build();
    }

    public static class Reviews implements ReviewsColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.reviews";
        public static final String DEFAULT_SORT = "reviews._id ASC";
        /**
         * Newest review first, by the date_review column.
         */
        public static final String SORT_BY_DATE = "reviews.date_review DESC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_REVIEWS)
                .build();
    }

    public static class Comments implements CommentsColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.comments";
        public static final String DEFAULT_SORT = "comments._id ASC";
        /**
         * Newest comment first, by the date_comment column.
         */
        public static final String SORT_BY_DATE = "comments.date_comment DESC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_COMMENT)
                .build();
    }

    public static class Bookmarks implements BookmarksColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.bookmarks";
        public static final String DEFAULT_SORT = "bookmarks._id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_BOOKMARKS)
                .build();
    }

    /**
     * Uses the same column names as Bookmarks but its own table and URI, so rows here stay apart
     * from the bookmarks table until code elsewhere moves them.
     */
    public static class BookmarksToAdd implements BookmarksToAddColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.bookmarks_to_add";
        public static final String DEFAULT_SORT = "bookmarks_to_add._id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_BOOKMARKS_TO_ADD)
                .build();
    }

    public static class Notes implements NotesColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.notes";
        public static final String DEFAULT_SORT = "notes._id ASC";


        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_NOTES)
                .build();
    }

    /**
     * Contract for price tiers; see PriceTiersColumns for its columns.
     */
    public static class PriceTiers implements PriceTiersColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.price_tiers";
        public static final String DEFAULT_SORT = "price_tiers._id ASC";


        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PRICE_TIERS)
                .build();
    }

    public static class HistoryList implements HistoryListColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.history_list";
        /**
         * The qualifier is history_books, not history_list, so this order only works when the
         * queried table is named or aliased history_books.
         */
        public static final String DEFAULT_SORT = "history_books._id ASC";


        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_HISTORY_LIST)
                .build();
    }

    /**
     * Contract for lists, with a with_all variant.
     */
    public static class Lists implements ListsColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.lists";
        public static final String DEFAULT_SORT = "lists.id ASC";

        /**
         * DATE_STRING_SORT compares date_string text ascending, while DATE_SORT puts the newest
         * date_created first.
         */
        public static final String DATE_STRING_SORT = "lists.date_string ASC";
        public static final String DATE_SORT = "lists.date_created DESC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_LISTS)
                .build();

        public static Uri buildWithAllUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_WITH_ALL)
                    .build();
        }

    }

    public static class BooksLists implements BooksListsColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.bookslists";
        public static final String DEFAULT_SORT = "books_lists._id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_BOOKS_LISTS)
                .build();
    }


    /**
     * Reuses ListsColumns, so it shares every column name with Lists, but its sorts and URI point
     * at booklists_similar.
     */
    public static class BooklistsSimilar implements ListsColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.booklistsimiar";
        public static final String DEFAULT_SORT = "booklists_similar.id ASC";

        public static final String DATE_STRING_SORT = "booklists_similar.date_string ASC";
        public static final String DATE_SORT = "booklists_similar.date_created DESC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_BOOKLISTS_SIMILAR)
                .build();

        public static Uri buildWithAllUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_WITH_ALL)
                    .build();
        }
    }

    public static class TopicLists implements TopicListsColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.topiclists";
        /**
         * Topic lists are listed by their position column.
         */
        public static final String DEFAULT_SORT = "topic_lists.position ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_TOPIC_LISTS)
                .build();
    }

    public static class PublicReadingLists implements PublicReadingListsColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.public_reading_lists";
        public static final String DEFAULT_SORT = "public_reading_lists._id ASC";

        public static final String DATE_SORT = "public_reading_lists.date_created DESC";
        /**
         * Featured rows come first, then newest within each group: with rows (featured 0, 2024
         * date) and (featured 1, older date), the featured one is returned first.
         */
        public static final String FEATURED_AND_DATE_SORT = "public_reading_lists.featured DESC, " +
                "public_reading_lists.date_created DESC";
        /**
         * Same featured-first rule, but within each group rows are ordered by date_string text
         * ascending instead of newest first.
         */
        public static final String FEATURED_AND_DATE_STRING_SORT = "public_reading_lists.featured DESC, " +
                "public_reading_lists.date_string ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PUBLIC_READING_LISTS)
                .build();

        public static Uri buildWithAllUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_WITH_ALL)
                    .build();
        }
    }

    public static class Categories implements CategoriesColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.categories";
        public static final String DEFAULT_SORT = "categories._id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CATEGORIES)
                .build();
    }

    /**
     * Link table pairing id_series with id_category.
     */
    public static class SeriesCategories implements SeriesCategoriesColums, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.seriescategories";
        public static final String DEFAULT_SORT = "series_categories._id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_SERIES_CATEGORIES)
                .build();
    }

    /**
     * Link table pairing id_book with id_series.
     */
    public static class BooksSeries implements BooksSeriesColums, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.booksseries";
        public static final String DEFAULT_SORT = "books_series._id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_BOOKS_SERIES)
                .build();
    }

    public static class FeaturedImages implements FeaturedImagesColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.featuredimages";
        /**
         * Images are listed by their position column.
         */
        public static final String DEFAULT_SORT = "featured_images.position ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_FEATURED_IMAGES)
                .build();
    }

    public static class Series implements SeriesColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.series";
        /**
         * Series are listed by recently_read, highest value first.
         */
        public static final String DEFAULT_SORT = "series.recently_read DESC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_SERIES)
                .build();

        public static Uri buildWithAllUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_WITH_ALL)
                    .build();
        }
    }

    public static class PagesRead implements PagesReadColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.pagesread";
        /**
         * Reading sessions are listed oldest start time first.
         */
        public static final String DEFAULT_SORT = "pages_read.datetime_start ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PAGES_READ)
                .build();

        public static Uri buildWithBooksUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_PAGES_READ_WITH_BOOKS)
                    .build();
        }
    }

    public static class Providers implements ProvidersColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.providers";
        /**
         * No CAST here, so the order follows the stored type of providers.id.
         */
        public static final String DEFAULT_SORT = "providers.id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PROVIDERS)
                .build();
    }

    public static class BooksProgress implements BooksProgressColums, BaseColumns {

        /**
         * Contract for books_progress; its progress columns are spelled differently from the
         * matching ones in BooksColumns.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syrelia.booksprogress";
        public static final String DEFAULT_SORT = "books_progress._id ASC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_BOOKS_PROGRESS)
                .build();
    }

    /**
     * Column names for the calls table, used only through Calls.
     */
    interface CallsColumns {
        String METHOD = "method";
        String HASH = "hash";
        String TIME = "time";

    }

    /**
     * These column interfaces are package-private. Their constants still reach other packages
     * through the public classes that implement them, e.g. SyreliaContract.Books.TITLE. Books also
     * inherits _ID ("_id") from BaseColumns, which is a different column from ID ("id").
     */
    interface BooksColumns {
        String ID = "id";
        String ID_PROVIDER = "id_provider";
        String ID_PUBLISHER = "id_publisher";
        String TITLE = "title";
        String COVER = "cover";
        String FIRST_AUTHOR_NAME = "first_author_name";
        String LAST_AUTHOR_NAME = "last_author_name";
        String DESCRIPTION = "description";
        String RATING = "rating";
        String LANGUAGE = "language";
        String TOTAL_PAGES = "total_pages";
        /**
         * The constant names say PROGRESS_*, but the columns are a_index and a_position;
         * BooksProgressColums uses progress_index and progress_position for the same Java names,
         * so copying between the tables needs explicit mapping.
         */
        String PROGRESS_INDEX = "a_index";
        String PROGRESS_POSITION = "a_position";
        String ISBN = "isbn";
        String START_DATE = "start_date";
        String START_DATE_STRING = "start_date_string";
        String DATE_PUBLISHED = "date_published";
        String DATE_ADDED = "date_added";
        String DATE_RATED = "date_rated";
        String DATE_READ = "date_read";
        String EXPIRATION_DATE = "expiration_date";
        String EXPIRATION_DATE_STRING = "expiration_date_string";
        String POSITION = "position";
        String LAST_REVIEW_ID = "last_review_id";
        String FEATURED_POS = "featured_pos";
        String SCORE = "score";
        String IS_UNAVAILABLE = "unavailable";
        String MOST_READ = "most_read";
        String TOTAL_READERS = "total_readers";
        String PROGRESS = "progress";
        /**
         * The constant is called REVIEWS, but the column it names is nr_ratings.
         */
        String REVIEWS = "nr_ratings";
        String PRICETIER = "pricetier";
        String HAS_BOOKMARKS = "has_bookmarks";
        String SIZE = "size";
        String NR_PAGES = "nr_pages";
        String OFFLINE_PATH = "offline_path";
        String BIO_NOTE = "bio_note";
        /**
         * Mixed case; SQLite matches column names without regard to case.
         */
        String EPUB = "ePub";
        /**
         * The column sorted by SORT_BY_SEARCH_RELEVANCE_ORDER.
         */
        String SEARCH_RELEVANCE_ORDER = "relevance_order";
    }

    interface BooksProgressColums {
        /**
         * BOOK_ID is the only key column besides _id; the other three hold the progress values.
         */
        String BOOK_ID = "book_id";
        String PROGRESS = "progress";
        String PROGRESS_INDEX = "progress_index";
        String PROGRESS_POSITION = "progress_position";
    }

    interface PagesReadColumns {
        /**
         * pages_read_id is separate from the inherited _id, so a row has two identifiers.
         */
        String ID_PAGES_READ = "pages_read_id";
        String BOOK_ID = "book_id";
        String DATETIME_START = "datetime_start";
        String DATETIME_END = "datetime_end";
        String PAGE_START = "page_start";
        String PAGE_END = "page_end";
        String PERCENT_START = "percent_start";
        String PERCENT_END = "percent_end";
        /**
         * This column is named pages_read, like its table, so in a join it must be written
         * pages_read.pages_read to avoid ambiguity.
         */
        String PAGES_READ = "pages_read";
        String STATUS = "status";
        String PAGESWITCHES_FORWARD = "pageswitches_forward";
        String PAGESWITCHES_BACKWARDS = "pageswitches_backwards";
        String INTERSTITIALS_SHOWN = "interstitials_shown";
        String BANNERS_SHOWN = "banners_shown";
        /**
         * Device class and OS are stored as plain columns with each session row.
         */
        String DEVICE_CLASS = "device_class";
        String DEVICE_OS = "device_os";
        String HASH = "hash";
    }

    interface ProvidersColumns {
        String ID = "id";
        String NAME = "name";
    }

    /**
     * Besides its own id, a series row carries a single book_id plus name, cover, recently_read
     * and total_books.
     */
    interface SeriesColumns {
        String ID = "id";
        String BOOK_ID = "book_id";
        String NAME = "name";
        String COVER = "cover";
        String RECENTLY_READ = "recently_read";
        String TOTAL_BOOKS = "total_books";
    }

    interface FeaturedImagesColumns {
        /**
         * Despite the constant's longer name, the column is plain id, and IMAGE maps to
         * hero_image.
         */
        String ID_FEATURED_IMAGE = "id";
        String IMAGE = "hero_image";
        String MODEL = "model";
        String NAME = "name";
        String LINK = "link";
        /**
         * model and object_id are stored side by side; their values are not interpreted in this
         * class.
         */
        String OBJECT_ID = "object_id";
        String POSITION = "position";
    }

    /**
     * Two-column link between a series and a category.
     */
    interface SeriesCategoriesColums {
        String ID_SERIES = "id_series";
        String ID_CATEGORY = "id_category";
    }

    interface BooksSeriesColums {
        String ID_BOOK = "id_book";
        String ID_SERIES = "id_series";
    }

    interface CategoriesColumns {
        String ID = "id";
        String NAME = "name";
    }

    /**
     * Shares most names with ListsColumns but has position and date_added, and no date_created,
     * date_string or sync.
     */
    interface TopicListsColumns {
        String ID = "id";
        String NAME = "name";
        String TOTAL_BOOKS = "total_books";
        String COVER = "cover";
        String POSITION = "position";
        String DATE_ADDED = "date_added";
        String USER_ID = "user_id";
        String USERNAME = "username";
        String USER_PROFILE_IMAGE = "user_profile_image";
        String IS_FOLLOWED = "is_followed";
        String IS_PUBLIC = "is_public";
    }


    interface ListsColumns {
        String ID = "id";
        String NAME = "name";
        /**
         * BOOKS_NUMBER maps to total_books, the same column name Genres, Series and TopicLists use
         * under TOTAL_BOOKS.
         */
        String BOOKS_NUMBER = "total_books";
        String COVER = "cover";
        String DATE_CREATED = "date_created";
        /**
         * DATE_ADDED_STRING maps to date_added, while DATE_STRING maps to date_string; they are
         * different columns.
         */
        String DATE_ADDED_STRING = "date_added";
        String DATE_STRING = "date_string";
        /**
         * sync appears here, in PublicReadingListsColumns and in BooksListsColumns; this class
         * does not define its values.
         */
        String SYNC = "sync";
        String USER_ID = "user_id";
        String USERNAME = "username";
        String USER_PROFILE_IMAGE = "user_profile_image";
        String IS_FOLLOWED = "is_followed";
        String IS_PUBLIC = "is_public";
    }

    /**
     * Like ListsColumns without date_added and with featured, the column used by the
     * featured-first sorts.
     */
    interface PublicReadingListsColumns {
        String ID = "id";
        String NAME = "name";
        String BOOKS_NUMBER = "total_books";
        String COVER = "cover";
        String DATE_CREATED = "date_created";
        String DATE_STRING = "date_string";
        String SYNC = "sync";
        String USER_ID = "user_id";
        String USERNAME = "username";
        String USER_PROFILE_IMAGE = "user_profile_image";
        String IS_FOLLOWED = "is_followed";
        String IS_PUBLIC = "is_public";
        String FEATURED = "featured";
    }


    /**
     * Link between a book and a list, with its own sync and date_string columns;
     * Books.SORT_BY_DATE_STRING orders by this date_string.
     */
    interface BooksListsColumns {
        String ID_BOOK = "id_book";
        String ID_LIST = "id_list";
        String SYNC = "sync";
        String DATE_STRING = "date_string";
    }

    interface BooksContentColumns {
        String ID_BOOK = "id_book";
        /**
         * Each row holds one book's content under id_book.
         */
        String CONTENT = "content";
    }

    interface BooksGenresColumns {
        String ID_BOOK = "id_book";
        String ID_GENRE = "id_genre";
    }

    interface BooksAuthorsColumns {
        String ID_AUTHOR = "id_author";
        String ID_BOOK = "id_book";
    }

    interface AuthorsColumns {
        String ID = "id";
        String NAME = "name";
    }

    interface PublishersColumns {
        String ID = "id";
        String NAME = "name";
    }

    interface TopicsColumns {
        String ID = "id";
        String NAME = "name";
        String POSITION = "position";
        String HERO_IMAGE = "hero_image";
        String COVER_IMAGE = "cover_image";
        String ICON_IMAGE = "icon_image";
    }

    interface ReviewsColumns {
        String ID = "id";
        /**
         * Reviews, comments and notes key the book as book_id, while link, bookmark and content
         * tables use id_book; use the constant, not a guessed spelling.
         */
        String ID_BOOK = "book_id";
        String RATING_VALUE = "rating_value";
        String REVIEW_TEXT = "review_text";
        String USER_NAME = "username";
        String USER_PROFILE_IMAGE = "user_profile_image";
        /**
         * The column behind Reviews.SORT_BY_DATE.
         */
        String DATE_REVIEW = "date_review";
        String TITLE = "title";
    }

    interface CommentsColumns {
        String ID = "id";
        String ID_USER = "user_id";
        String ID_BOOK = "book_id";
        String COMMENT_TEXT = "comment_text";
        String USER_NAME = "username";
        String USER_PROFILE_IMAGE = "user_profile_image";
        /**
         * The column behind Comments.SORT_BY_DATE.
         */
        String DATE_COMMENT = "date_comment";
    }

    interface BookmarksColumns {
        String ID = "id";
        String ID_BOOK = "id_book";
        String TEXT = "text";
        String POSITION = "position";
        String PROGRESS = "progress";
        /**
         * The column is bookmark_index, while NotesColumns.INDEX is book_index, so the two INDEX
         * constants are not interchangeable.
         */
        String INDEX = "bookmark_index";
        String ZOOM = "zoom";
        String STATUS = "status";
    }

    /**
     * Identical strings to BookmarksColumns, so a ContentValues built for one table fits the
     * other.
     */
    interface BookmarksToAddColumns {
        String ID = "id";
        String ID_BOOK = "id_book";
        String TEXT = "text";
        String POSITION = "position";
        String PROGRESS = "progress";
        String INDEX = "bookmark_index";
        String ZOOM = "zoom";
        String STATUS = "status";
    }

    interface NotesColumns {
        String ID = "id";
        String ID_BOOK = "book_id";
        String NOTE = "note";
        String USER_ID = "user_id";
        /**
         * A note spans start_position to end_position and also stores progress and an index.
         */
        String START_POSITION = "start_position";
        String END_POSITION = "end_position";
        String PROGRESS = "progress";
        String INDEX = "book_index";
    }

    interface PriceTiersColumns {
        String ID = "id";
        String NAME = "name";
        String PRICE = "price";
        /**
         * The Java name is generic, but the column is google_product_identifier.
         */
        String PRODUCT_IDENTIFIER = "google_product_identifier";
        String DAYS_VALID = "days_valid";
        /**
         * The constant is IS_PURCHASABLE, but the column is purchasable, without an is_ prefix.
         */
        String IS_PURCHASABLE = "purchasable";
    }

    interface HistoryListColumns {
        /**
         * The history table holds only a book_id besides the inherited _id.
         */
        String BOOK_ID = "book_id";
    }

    interface GenresColumns {
        String ID = "id";
        String NAME = "name";
        String ICON = "icon";
        /**
         * total_books appears in several column sets; within a joined query it must be qualified
         * with its table.
         */
        String TOTAL_BOOKS = "total_books";
    }




}
