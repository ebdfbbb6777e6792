/*
 * Holds the column projections for queries on the books table, joined with authors, genres,
 * publishers, providers and books_content, plus the cursor indices used to read them. All
 * projections share the first 15 columns, and every projection except PROJECTION_SIMPLE shares the
 * first 33 (indices 0–32). From index 33 on, the projections diverge, and several groups of
 * constants reuse the same numbers. Each group is valid only with the projection it matches.
 * Reading a cursor with a group meant for another projection silently reads a different column.
 */
package com.syrelia.app.io;

public interface QueryBooks {

    /**
     * Holds only the 15 columns of the books table itself. _ID through LAST_AUTHOR_NAME (0–14) are
     * valid here, and any higher constant is out of range.
     */
    final String[] PROJECTION_SIMPLE = {
            "books._id",
            "books.id",
            "books.id_publisher",
            "books.cover",
            "books.rating",
            "books.title",
            "books.date_rated",
            "books.total_readers",
            "books.total_pages",
            "books.most_read",
            "books.featured_pos",
            "books.relevance_order",
            "books.last_review_id",
            "books.first_author_name",
            "books.last_author_name"
    };

    /**
     * Has 45 columns. After the shared 33 columns come the reading-state columns at 33–41, then
     * progress, a_index and a_position at 42–44. Those last three are read by PROGRESS,
     * PROGRESS_INDEX and PROGRESS_POSITION.
     */
    final String[] PROJECTION_WITH_ALL = {
            "books._id",
            "books.id",
            "books.id_publisher",
            "books.cover",
            "books.rating",
            "books.title",
            "books.date_rated",
            "books.total_readers",
            "books.total_pages",
            "books.most_read",
            "books.featured_pos",
            "books.relevance_order",
            "books.last_review_id",
            "books.first_author_name",
            "books.last_author_name",
            "books.id_provider",
            "books.ePub",
            "books.description",
            "books.isbn",
            "books.nr_ratings",
            "books.nr_pages",
            "books.size",
            "books.language",
            "books.date_published",
            "authors.id",
            "authors.name",
            "genres.id",
            "genres.name",
            "publishers.name",
            "providers.name",
            "books_content.content",
            "books.has_bookmarks",
            "books.offline_path",
            "books.position",
            "books.date_read",
            "books.unavailable",
            "books.score",
            "books.pricetier",
            "books.start_date",
            "books.start_date_string",
            "books.expiration_date",
            "books.expiration_date_string",
            "books.progress",
            "books.a_index",
            "books.a_position",
    };

    /**
     * Matches PROJECTION_WITH_ALL through index 41, then puts books_lists.date_string at 42, which
     * is read by DATE_STRING, for 43 columns in all. Any query using this projection must join
     * books_lists.
     */
    final String[] PROJECTION_WITH_ALL_FOR_LIST = {
            "books._id",
            "books.id",
            "books.id_publisher",
            "books.cover",
            "books.rating",
            "books.title",
            "books.date_rated",
            "books.total_readers",
            "books.total_pages",
            "books.most_read",
            "books.featured_pos",
            "books.relevance_order",
            "books.last_review_id",
            "books.first_author_name",
            "books.last_author_name",
            "books.id_provider",
            "books.ePub",
            "books.description",
            "books.isbn",
            "books.nr_ratings",
            "books.nr_pages",
            "books.size",
            "books.language",
            "books.date_published",
            "authors.id",
            "authors.name",
            "genres.id",
            "genres.name",
            "publishers.name",
            "providers.name",
            "books_content.content",
            "books.has_bookmarks",
            "books.offline_path",
            "books.position",
            "books.date_read",
            "books.unavailable",
            "books.score",
            "books.pricetier",
            "books.start_date",
            "books.start_date_string",
            "books.expiration_date",
            "books.expiration_date_string",
            "books_lists.date_string",
    };

    /**
     * After offline_path at 32, the seven bookmark columns (33–39) take the place of the
     * reading-state columns. So here POSITION (33) would read bookmarks.text, and the BOOKMARK_
     * constants must be used instead.
     */
    final String[] PROJECTION_WITH_ALL_WITH_BOOKMARKS = {
            "books._id",
            "books.id",
            "books.id_publisher",
            "books.cover",
            "books.rating",
            "books.title",
            "books.date_rated",
            "books.total_readers",
            "books.total_pages",
            "books.most_read",
            "books.featured_pos",
            "books.relevance_order",
            "books.last_review_id",
            "books.first_author_name",
            "books.last_author_name",
            "books.id_provider",
            "books.ePub",
            "books.description",
            "books.isbn",
            "books.nr_ratings",
            "books.nr_pages",
            "books.size",
            "books.language",
            "books.date_published",
            "authors.id",
            "authors.name",
            "genres.id",
            "genres.name",
            "publishers.name",
            "providers.name",
            "books_content.content",
            "books.has_bookmarks",
            "books.offline_path",
            "bookmarks.text",
            "bookmarks.bookmark_index",
            "bookmarks.zoom",
            "bookmarks.id",
            "bookmarks.position",
            "bookmarks.progress",
            "bookmarks.status",
    };

    /**
     * Has 39 columns, with the comment columns at 33–38 read by the COMMENT_ constants. Here text
     * comes before date, the reverse of QueryComments.
     */
    final String[] PROJECTION_WITH_ALL_WITH_COMMENTS = {
            "books._id",
            "books.id",
            "books.id_publisher",
            "books.cover",
            "books.rating",
            "books.title",
            "books.date_rated",
            "books.total_readers",
            "books.total_pages",
            "books.most_read",
            "books.featured_pos",
            "books.relevance_order",
            "books.last_review_id",
            "books.first_author_name",
            "books.last_author_name",
            "books.id_provider",
            "books.ePub",
            "books.description",
            "books.isbn",
            "books.nr_ratings",
            "books.nr_pages",
            "books.size",
            "books.language",
            "books.date_published",
            "authors.id",
            "authors.name",
            "genres.id",
            "genres.name",
            "publishers.name",
            "providers.name",
            "books_content.content",
            "books.has_bookmarks",
            "books.offline_path",
            "comments.id",
            "comments.username",
            "comments.comment_text",
            "comments.date_comment",
            "comments.user_id",
            "comments.user_profile_image"
    };

    /**
     * Has 41 columns, with the note columns at 33–40 read by the NOTE_ constants. Here the note id
     * comes before the note text, the reverse of QueryNotes.
     */
    final String[] PROJECTION_WITH_ALL_WITH_NOTES = {
            "books._id",
            "books.id",
            "books.id_publisher",
            "books.cover",
            "books.rating",
            "books.title",
            "books.date_rated",
            "books.total_readers",
            "books.total_pages",
            "books.most_read",
            "books.featured_pos",
            "books.relevance_order",
            "books.last_review_id",
            "books.first_author_name",
            "books.last_author_name",
            "books.id_provider",
            "books.ePub",
            "books.description",
            "books.isbn",
            "books.nr_ratings",
            "books.nr_pages",
            "books.size",
            "books.language",
            "books.date_published",
            "authors.id",
            "authors.name",
            "genres.id",
            "genres.name",
            "publishers.name",
            "providers.name",
            "books_content.content",
            "books.has_bookmarks",
            "books.offline_path",
            "notes.id",
            "notes.note",
            "notes.book_id",
            "notes.user_id",
            "notes.start_position",
            "notes.end_position",
            "notes.progress",
            "notes.book_index",
    };


    /**
     * Matches PROJECTION_WITH_ALL through index 41, then puts books.date_added at 42 and the six
     * series columns at 43–48, for 49 columns in all.
     */
    final String[] PROJECTION_WITH_ALL_WITH_SERIES = {
            "books._id",
            "books.id",
            "books.id_publisher",
            "books.cover",
            "books.rating",
            "books.title",
            "books.date_rated",
            "books.total_readers",
            "books.total_pages",
            "books.most_read",
            "books.featured_pos",
            "books.relevance_order",
            "books.last_review_id",
            "books.first_author_name",
            "books.last_author_name",
            "books.id_provider",
            "books.ePub",
            "books.description",
            "books.isbn",
            "books.nr_ratings",
            "books.nr_pages",
            "books.size",
            "books.language",
            "books.date_published",
            "authors.id",
            "authors.name",
            "genres.id",
            "genres.name",
            "publishers.name",
            "providers.name",
            "books_content.content",
            "books.has_bookmarks",
            "books.offline_path",
            "books.position",
            "books.date_read",
            "books.unavailable",
            "books.score",
            "books.pricetier",
            "books.start_date",
            "books.start_date_string",
            "books.expiration_date",
            "books.expiration_date_string",
            "books.date_added",
            "series.id",
            "series.name",
            "series.total_books",
            "series.cover",
            "series.recently_read",
            "series.book_id",
    };

    /**
     * Indices 0–32 are valid for every projection except PROJECTION_SIMPLE, which stops at 14.
     */
    final int _ID = 0;
    final int ID = 1;
    final int ID_PUBLISHER = 2;
    final int COVER = 3;
    final int RATING = 4;
    final int TITLE = 5;
    final int DATE_RATED = 6;
    final int TOTAL_READERS = 7;
    final int TOTAL_PAGES = 8;
    final int MOST_READ = 9;
    final int FEATURED_POS = 10;
    /**
     * Index 11 reads books.relevance_order.
     */
    final int SEARCH_RELEVANCE_ORDER = 11;
    final int LAST_REVIEW_ID = 12;
    final int FIRST_AUTHOR_NAME = 13;
    final int LAST_AUTHOR_NAME = 14;
    final int ID_PROVIDER = 15;
    final int EPUB = 16;
    final int DESCRIPTION = 17;
    final int ISBN = 18;
    /**
     * Index 19 reads books.nr_ratings.
     */
    final int REVIEWS = 19;
    final int NR_PAGES = 20;
    final int SIZE = 21;
    final int LANGUAGE = 22;
    final int DATE_PUBLISHED = 23;
    final int ID_AUTHOR = 24;
    final int AUTHOR_NAME = 25;
    final int ID_GENRE = 26;
    final int GENRE_NAME = 27;
    final int PUBLISHER_NAME = 28;
    final int PROVIDER_NAME = 29;
    final int CONTENT = 30;
    final int HAS_BOOKMARKS = 31;
    final int OFFLINE_PATH = 32;
    /**
     * POSITION through EXPIRATION_DATE_STRING (33–41) are valid only with PROJECTION_WITH_ALL,
     * PROJECTION_WITH_ALL_FOR_LIST and PROJECTION_WITH_ALL_WITH_SERIES.
     */
    final int POSITION = 33;
    final int DATE_READ = 34;
    final int IS_UNAVAILABLE = 35;
    final int SCORE = 36;
    final int PRICETIER = 37;
    final int START_DATE = 38;
    final int START_DATE_STRING = 39;
    final int EXPIRATION_DATE = 40;
    final int EXPIRATION_DATE_STRING = 41;
    /**
     * DATE_ADDED and DATE_STRING are both 42. DATE_ADDED fits the series projection and
     * DATE_STRING fits the list projection. With PROJECTION_WITH_ALL, index 42 is progress.
     */
    final int DATE_ADDED = 42;
    final int DATE_STRING = 42;


    /*Bookmarks*/
    final int BOOKMARK_TEXT = 33;
    /**
     * The bookmark indices 33–39 match only PROJECTION_WITH_ALL_WITH_BOOKMARKS. For example,
     * BOOKMARK_TEXT shares 33 with POSITION, COMMENT_ID and NOTE_ID.
     */
    final int BOOKMARK_INDEX = 34;
    final int BOOKMARK_ZOOM = 35;
    final int BOOKMARK_ID = 36;
    final int BOOKMARK_POSITION = 37;
    final int BOOKMARK_PROGRESS = 38;
    final int BOOKMARK_STATUS = 39;

    /*Comments*/
    final int COMMENT_ID = 33;
    /**
     * The comment indices 33–38 match only PROJECTION_WITH_ALL_WITH_COMMENTS.
     */
    final int COMMENT_USER = 34;
    final int COMMENT_TEXT = 35;
    final int COMMENT_DATE = 36;
    final int COMMENT_ID_USER = 37;
    final int COMMENT_USER_PROFILE_IMAGE = 38;

    /*Notes*/
    final int NOTE_ID = 33;
    /**
     * The note indices 33–40 match only PROJECTION_WITH_ALL_WITH_NOTES. NOTE_INDEX (40) reads
     * notes.book_index.
     */
    final int NOTE_TEXT = 34;
    final int NOTE_BOOK_ID = 35;
    final int NOTE_USER_ID = 36;
    final int NOTE_START_POSITION = 37;
    final int NOTE_END_POSITION = 38;
    final int NOTE_PROGRESS = 39;
    final int NOTE_INDEX = 40;

    /*Series*/
    final int SERIES_ID = 43;
    /**
     * The series indices 43–48 match only PROJECTION_WITH_ALL_WITH_SERIES, whose index 42 is
     * date_added. SERIES_ID is 43, the same number as PROGRESS_INDEX.
     */
    final int SERIES_NAME = 44;
    final int SERIES_TOTAL_BOOKS = 45;
    final int SERIES_COVER = 46;
    final int SERIES_RECENTLY_READ = 47;
    final int SERIES_BOOK_ID = 48;

    /**
     * The three progress indices match only PROJECTION_WITH_ALL. There, 42–44 are books.progress,
     * books.a_index and books.a_position.
     */
    final int PROGRESS = 42;
    final int PROGRESS_INDEX = 43;
    final int PROGRESS_POSITION = 44;

}
