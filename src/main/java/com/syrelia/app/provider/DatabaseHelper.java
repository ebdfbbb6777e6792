/*
 * Reads and writes the app's local content-provider tables. Query helpers run a ContentResolver
 * query and pass the cursor to a matching ForCursor mapper, which turns rows into model objects.
 * Write helpers build ContentProviderOperation lists and submit them through the resolver, logging
 * and swallowing RemoteException and OperationApplicationException instead of throwing.
 * Reading-session rows are inserted as not_synced, listed by getPagesRead and relabelled by hash
 * through updatePagesReadStatus. Offline bookmarks are handed to the sync helper on RxJava
 * schedulers and then removed through the bookmarks repository.
 */
package com.syrelia.app.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.syrelia.app.Config;
import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.bookmarks.BookmarksRepository;
import com.syrelia.app.data.repositories.bookmarks.BookmarksRepositoryImpl;
import com.syrelia.app.io.QueryBookmarks;
import com.syrelia.app.io.QueryBooks;
import com.syrelia.app.io.QueryBooksProgress;
import com.syrelia.app.io.QueryComments;
import com.syrelia.app.io.QueryGenres;
import com.syrelia.app.io.QueryLists;
import com.syrelia.app.io.QueryNotes;
import com.syrelia.app.io.QueryPagesRead;
import com.syrelia.app.io.QueryPriceTiers;
import com.syrelia.app.io.QueryReviews;
import com.syrelia.app.io.QueryTopicLists;
import com.syrelia.app.io.QueryTopics;
import com.syrelia.app.io.model.Author;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.Bookmark;
import com.syrelia.app.io.model.BooksProgress;
import com.syrelia.app.io.model.Comment;
import com.syrelia.app.io.model.Genre;
import com.syrelia.app.io.model.Note;
import com.syrelia.app.io.model.PagesRead;
import com.syrelia.app.io.model.PriceTier;
import com.syrelia.app.io.model.Provider;
import com.syrelia.app.io.model.Publisher;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.io.model.Review;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Maps;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import rx.schedulers.Schedulers;

/**
 * Maps content-provider cursors to model objects and sends writes as ContentProviderOperation
 * batches to the "com.syrelia.app" authority. Each cursor mapper returns null for a null or empty
 * cursor and closes any cursor it is handed.
 */
public class DatabaseHelper {
    /**
     * Single shared instance, created lazily by getInst; the class has no instance fields, so
     * every caller works through the same stateless object.
     */
    private static DatabaseHelper mHelper;
    /**
     * Log tag used by every LOGE call here except the one inside loadBookmarksToAdd, which passes
     * its own tag string.
     */
    private static final String TAG = LogUtils.makeLogTag(DatabaseHelper.class);
    /**
     * Private so that instances come only from getInst.
     */
    private DatabaseHelper(){}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DatabaseHelper getInst() {
        if (mHelper == null) {
            mHelper = new DatabaseHelper();
        }
        return mHelper;
    }

    /**
     * Several rows may share one book id in column 1, and they are merged into one Book. The first
     * row for an id fills the scalar fields, and every row, including the first, adds its author,
     * genre and any optional child. For example, two rows for book b1 that differ only in author
     * give one Book with two addAuthor calls and two addGenre calls carrying the same genre.
     */
    public List<Book> getBooksForCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        // Keyed by book id so that repeated rows reach the same Book instance instead of creating
        // a new one.
        Map<String, Book> outputMap = Maps.newMap();
        while(cursor.moveToNext()) {
            Book book;
            String bookId = cursor.getString(1);
            book = outputMap.get(bookId);
            if (book == null) {
                book = new Book();
                book.setId(bookId);
                book.setCover(cursor.getString(3));
                book.setTitle(cursor.getString(5));
                book.setRating(cursor.getFloat(4));
                book.setFirstAuthorName(cursor.getString(13));
                book.setLastAuthorName(cursor.getString(14));
                Publisher publisher = new Publisher();
                publisher.setId(cursor.getString(2));
                // Publisher and provider objects are built once per book, taking their ids from
                // columns 2 and 15 and their names from columns 28 and 29.
                publisher.setName(cursor.getString(28));
                book.setPublisher(publisher);
                Provider provider = new Provider();
                provider.setId(cursor.getString(15));
                provider.setName(cursor.getString(29));
                book.setProvider(provider);
                book.setDateRated(new Date(cursor.getLong(6)));
                book.setDescription(cursor.getString(17));
                book.setTotalReaders(cursor.getInt(7));
                // getColumnIndex returns -1 when the projection lacks the named column, so each
                // optional field is read only for projections that carry it. The name is only
                // probed: the value is then read by fixed position, here index 36.
                if (cursor.getColumnIndex("score") != -1) {
                    book.setScore(cursor.getFloat(36));
                }
                book.setTotalPages(cursor.getInt(8));
                book.setMostRead(cursor.getInt(9));
                book.setFeaturedPos(cursor.getInt(10));
                // A NULL relevance leaves the Book's default value in place instead of being read
                // through getInt.
                if(!cursor.isNull(11))
                    book.setSearchRelevanceOrder(cursor.getInt(11));
                book.setLastReviewId(cursor.getString(12));
                // The file URL is built here, not read from the cursor. For book id b1 it is
                // Config.BASE_URL followed by "getfile/b1?session_token=" and the auth token
                // current at mapping time, so a later token change is not reflected in Books that
                // were already mapped.
                book.setEpub(Config.BASE_URL + "getfile/" + bookId + "?session_token=" + UserUtils.getAuthToken());
                // Position is set from column 33 here unconditionally, and again below from the
                // same index when the projection has a position column.
                book.setPosition(cursor.getString(33));
                book.setIsbn(cursor.getString(18));
                book.setReviews(cursor.getInt(19));
                book.setNrPages(cursor.getInt(20));
                book.setSize(cursor.getString(21));
                book.setLanguage(cursor.getString(22));
                book.setDatePublished(new Date(cursor.getLong(23)));
                book.setBookmarksNo(cursor.getInt(31));
                book.setOfflinePath(cursor.getString(32));
                // Indexes 34 to 44 hold different data depending on the projection. The names
                // probed below decide how each index is read, so index 42 may be taken as
                // progress, as a date string or as a date added.
                if (cursor.getColumnIndex("date_read") != -1) {
                    book.setDateRead(cursor.getString(34));
                }
                if (cursor.getColumnIndex("unavailable") != -1) {
                    book.setUnavailable(cursor.getInt(35) == 1);
                }
                if (cursor.getColumnIndex("pricetier") != -1) {
                    book.setPriceTier(cursor.getString(37));
                }
                if (cursor.getColumnIndex("start_date") != -1) {
                    book.setStartDate(cursor.getString(38));
                }
                if (cursor.getColumnIndex("start_date_string") != -1) {
                    book.setStartDateString(cursor.getString(39));
                }
                if (cursor.getColumnIndex("expiration_date") != -1) {
                    book.setExpirationDate(cursor.getString(40));
                }
                if (cursor.getColumnIndex("expiration_date_string") != -1) {
                    book.setExpirationDateString(cursor.getString(41));
                }
                // a_index marks projections that carry the Books progress columns written by
                // updateBookProgress, which are read here from indexes 42 to 44.
                if (cursor.getColumnIndex("a_index") != -1) {
                    book.setProgress(cursor.getDouble(42));
                    book.setProgressIndex(cursor.getInt(43));
                    book.setProgressPosition(cursor.getInt(44));
                }
                if (cursor.getColumnIndex("date_string") != -1) {
                    // date_string is read as an int from index 42, the same index used for
                    // progress when a_index is present.
                    book.setDateString(cursor.getInt(42));
                }
                if (cursor.getColumnIndex("position") != -1) {
                    book.setPosition(cursor.getString(33));
                }
                if (cursor.getColumnIndex("date_added") != -1) {
                    book.setDateAdded(cursor.getString(42));
                }
            }
            //add author
            Author author = new Author();
            // Runs for every row, not only the first for this book, so each joined author and
            // genre reaches the shared Book.
            author.setId(cursor.getString(24));
            author.setName(cursor.getString(25));
            book.addAuthor(author);
            //add genre
            Genre genre = new Genre();
            genre.setId(cursor.getString(26));
            genre.setName(cursor.getString(27));
            book.addGenre(genre);
            //add bookmark
            if (cursor.getColumnIndex("zoom") != -1) {
                Bookmark bookmark = new Bookmark();
                bookmark.setId(cursor.getString(36));
                bookmark.setIndex(cursor.getInt(34));
                bookmark.setPosition(cursor.getInt(37));
                bookmark.setText(cursor.getString(33));
                bookmark.setZoom(cursor.getDouble(35));
                bookmark.setProgress(cursor.getDouble(38));
                bookmark.setStatus(cursor.getInt(39));
                book.addBookmark(bookmark);
            }
            //add comments
            if (cursor.getColumnIndex("comment_text") != -1) {
                // The comment's book id comes from the merge key, not from a column of its own.
                Comment comment = new Comment();
                comment.setId(cursor.getString(33));
                comment.setBookId(bookId);
                comment.setCommentText(cursor.getString(35));
                comment.setUserName(cursor.getString(34));
                comment.setUserProfileImage(cursor.getString(38));
                comment.setCommentDate(new Date(cursor.getLong(36)));
                comment.setUserId(cursor.getString(37));
                book.addComment(comment);
            }
            //add book notes
            if (cursor.getColumnIndex("note") != -1) {
                // Unlike comments, note rows take their book id from their own column 35.
                Note note = new Note();
                note.setId(cursor.getString(33));
                note.setNote(cursor.getString(34));
                note.setBookId(cursor.getString(35));
                note.setUserId(cursor.getString(36));
                note.setStartPosition(cursor.getInt(37));
                note.setEndPosition(cursor.getInt(38));
                note.setProgress(cursor.getDouble(39));
                note.setIndex(cursor.getInt(40));
                book.addNote(note);
            }

            // For an existing entry this stores the same object again, which is harmless; for a
            // new id it registers the Book so that later rows merge into it.
            outputMap.put(bookId, book);
        }
        // Closed before the result is built; the list comes from Maps.flatten over the merged
        // Books.
        cursor.close();
        return Maps.flatten(outputMap);
    }

    /**
     * One BooksProgress per row, with columns 1 to 4 passed in constructor order. Nothing is
     * merged, so repeated rows for a book stay separate entries.
     */
    public List<BooksProgress> getBooksProgressForCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        List<BooksProgress> outputList = Lists.newArrayList();
        while (cursor.moveToNext()) {
            outputList.add(new BooksProgress(cursor.getString(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4)));
        }
        cursor.close();
        return outputList;
    }

    /**
     * Private, so getPriceTierById is its only caller. Rows are deduplicated by the tier id in
     * column 1 and the first row for an id wins. Column 3 equal to 1 marks the tier purchasable,
     * and any other value does not.
     */
    private List<PriceTier> getPriceTiersForCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        Map<String, PriceTier> outputMap = Maps.newMap();
        while (cursor.moveToNext()) {
            PriceTier priceTier;
            String priceTierId = cursor.getString(1);
            priceTier = outputMap.get(priceTierId);
            if (priceTier == null) {
                priceTier = new PriceTier();
                priceTier.setId(priceTierId);
                priceTier.setName(cursor.getString(2));
                priceTier.setIsPurchasable(cursor.getInt(3) == 1);
                priceTier.setDaysValid(cursor.getInt(4));
                priceTier.setPrice(cursor.getDouble(5));
                priceTier.setProductId(cursor.getString(6));
                outputMap.put(priceTierId, priceTier);
            }
        }
        cursor.close();
        return Maps.flatten(outputMap);
    }

    /**
     * No deduplication: each row becomes one Genre, with its book count taken as a string from
     * column 3.
     */
    public List<Genre> getGenresForCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        List<Genre> outputList = new ArrayList<>();
        while(cursor.moveToNext()) {
            Genre genre = new Genre();
            genre.setTotal_books(cursor.getString(3));
            genre.setId(cursor.getString(1));
            genre.setName(cursor.getString(2));
            outputList.add(genre);
        }
        cursor.close();
        return outputList;
    }

    /**
     * Uses the all-columns projection so the mapper sees the joined data. Rows sharing column 1
     * collapse into one Book, and the first entry is returned. Returns null when the query fails
     * or matches nothing.
     */
    public Book getBookById(String bookId) {
        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books.id=?", new String[]{bookId}, null);
        List<Book> books = getBooksForCursor(cursor);
        if (books == null) {
            return null;
        }
        return books.get(0);
    }

    /**
     * If several progress rows match, the first one the provider returns is used, because no sort
     * order is given.
     */
    public BooksProgress getBookProgressById(String bookId) {
        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.BooksProgress.CONTENT_URI, QueryBooksProgress.PROJECTION_SIMPLE, "books_progress.book_id=?", new String[]{bookId}, null);
        List<BooksProgress> booksProgress = getBooksProgressForCursor(cursor);
        if (booksProgress == null) {
            return null;
        }
        return booksProgress.get(0);
    }

    /**
     * Ordered by the _id key, lowest first. Returns null rather than an empty list when the table
     * is empty.
     */
    public List<BooksProgress> getBooksProgress() {
        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.BooksProgress.CONTENT_URI, QueryBooksProgress.PROJECTION_SIMPLE, null, null, "books_progress._id ASC");
        return getBooksProgressForCursor(cursor);
    }

    /**
     * Returns the first tier from the mapper, or null when the query fails or finds no row.
     */
    public PriceTier getPriceTierById(String priceTierId) {
        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.PriceTiers.CONTENT_URI, QueryPriceTiers.PROJECTION_SIMPLE, "price_tiers.id=?", new String[]{priceTierId}, null);
        List<PriceTier> priceTiers = getPriceTiersForCursor(cursor);
        if (priceTiers == null) {
            return null;
        }
        return priceTiers.get(0);
    }

    public Genre getGenreById(String genreId) {
        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.Genres.CONTENT_URI, QueryGenres.PROJECTION, "genres.id=?", new String[]{genreId}, null);
        List<Genre> genres = getGenresForCursor(cursor);
        if (genres == null || genres.size() == 0) {
            return null;
        }
        return genres.get(0);
    }

    /**
     * The rating in column 6 is read as a float, and the review date in column 3 is read as epoch
     * milliseconds.
     */
    public List<Review> getReviewsForCursor(Cursor cursor){

        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        List<Review> outputList = Lists.newArrayList();
        while (cursor.moveToNext()) {
            Review r = new Review();
            // The review's book id comes from column 7, after the text fields.
            r.setBookId(cursor.getString(7));
            r.setId(cursor.getString(1));
            r.setRating(cursor.getFloat(6));
            r.setReviewDate(new Date(cursor.getLong(3)));
            r.setTitle(cursor.getString(4));
            r.setReviewText(cursor.getString(5));
            r.setUserName(cursor.getString(2));
            r.setUserProfileImage(cursor.getString(8));
            outputList.add(r);
        }
        cursor.close();
        return outputList;
    }

    /**
     * Returns the first review for the id, or null when none match.
     */
    public Review getReviewById(String reviewId) {
        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.Reviews.CONTENT_URI, QueryReviews.PROJECTION_SIMPLE, "reviews.id=?", new String[]{reviewId}, null);
        List<Review> reviews= getReviewsForCursor(cursor);
        if (reviews == null) {
            return null;
        }
        return reviews.get(0);
    }

    /**
     * Layout for the simple comment projection. Unlike the comment rows merged inside
     * getBooksForCursor, the user id is not read here.
     */
    public List<Comment> getCommentsForCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        List<Comment> outputList = Lists.newArrayList();
        while (cursor.moveToNext()) {
            Comment comment = new Comment();
            comment.setBookId(cursor.getString(5));
            comment.setId(cursor.getString(1));
            comment.setCommentDate(new Date(cursor.getLong(3)));
            comment.setCommentText(cursor.getString(4));
            comment.setUserName(cursor.getString(2));
            comment.setUserProfileImage(cursor.getString(6));
            outputList.add(comment);
        }
        cursor.close();
        return outputList;
    }

    public Comment getCommentById(String commentId) {
        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.Comments.CONTENT_URI, QueryComments.PROJECTION_SIMPLE, "comments.id=?", new String[]{commentId}, null);
        List<Comment> comments= getCommentsForCursor(cursor);
        if (comments == null) {
            return null;
        }
        return comments.get(0);
    }

    /**
     * Lists layout: owner id in column 2, name in column 3, flags in columns 6 and 7 compared with
     * 1, and the cover last in column 11.
     */
    public List<ReadingList>getListsForCursor (Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        List<ReadingList> outputList = Lists.newArrayList();
        while (cursor.moveToNext()) {
            ReadingList list = new ReadingList();
            list.setId(cursor.getString(1));
            list.setCover(cursor.getString(11));
            list.setDateCreated(new Date(cursor.getLong(4)));
            list.setBooksNr(cursor.getInt(5));
            list.setPublic(cursor.getInt(6) == 1);
            list.setFollowed(cursor.getInt(7) == 1);
            // The date string is read as an int here too, as in getBooksForCursor.
            list.setDateString(cursor.getInt(8));
            list.setName(cursor.getString(3));
            list.setUserId(cursor.getString(2));
            list.setUserName(cursor.getString(9));
            list.setUserProfileImage(cursor.getString(10));
            outputList.add(list);
        }
        cursor.close();
        return outputList;
    }

    /**
     * Topics are filtered by id and sorted by position, so when several rows match, the lowest
     * position supplies the image in column 3. Returns null for no rows or a failed query.
     */
    public String getTopicsListHeaderImage(String listId) {
        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.Topics.CONTENT_URI,
            QueryTopics.PROJECTION,
            "topics.id=? ", new String[]{listId},
            "topics.position ASC");
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        String image = null;
        // moveToFirst is checked even after the count test, and image stays null if it fails.
        if (cursor.moveToFirst()) {
            image = cursor.getString(3);
        }
        cursor.close();
        return image;
    }

    /**
     * Topic rows have their own layout, different from getListsForCursor's, even though both
     * produce ReadingList objects. Column 10 is not read, and column 11 becomes the date added as
     * a long.
     */
    public List<ReadingList> getTopicsListForCursor (Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        List<ReadingList> outputList = Lists.newArrayList();
        while (cursor.moveToNext()) {
            ReadingList list = new ReadingList();
            list.setId(cursor.getString(1));
            list.setUserId(cursor.getString(2));
            list.setUserName(cursor.getString(3));
            list.setUserProfileImage(cursor.getString(4));
            list.setName(cursor.getString(5));
            list.setBooksNr(cursor.getInt(6));
            list.setCover(cursor.getString(7));
            list.setPublic(cursor.getInt(8) == 1);
            list.setFollowed(cursor.getInt(9) == 1);
            list.setDateAdded(cursor.getLong(11));
            outputList.add(list);
        }
        cursor.close();
        return outputList;
    }

    /**
     * Returns null, not the empty result list, when the query fails or TopicLists has no rows.
     * Otherwise it returns ids from column 1 in position order.
     */
    public List<String> getTopicIdsAsList() {
        List<String> result = new ArrayList<>();

        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.TopicLists.CONTENT_URI,
                QueryTopicLists.PROJECTION_SIMPLE, null, null,
                "topic_lists.position ASC");
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        while (cursor.moveToNext()) {
            result.add(cursor.getString(1));
        }
        cursor.close();

        return result;
    }

    /**
     * Deletes every TopicLists row whose id matches, through applyBatch, so a failure is logged
     * rather than thrown.
     */
    public void clearTopicListData(String listId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(SyreliaContract.TopicLists.CONTENT_URI);
        builder.withSelection("id=?", new String[]{listId});
        ops.add(builder.build());
        applyBatch(ops);
    }

    /**
     * Column 7 is read with getInt, so a stored progress of 42.7 arrives as 42. The bookmarks
     * merged in getBooksForCursor read progress with getDouble.
     */
    public List<Bookmark> getBookmarksForCursor (Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        List<Bookmark> outputList = Lists.newArrayList();
        while (cursor.moveToNext()) {
            Bookmark bookmark = new Bookmark();
            bookmark.setBookId(cursor.getString(1));
            bookmark.setId(cursor.getString(5));
            bookmark.setIndex(cursor.getInt(3));
            bookmark.setPosition(cursor.getInt(6));
            bookmark.setText(cursor.getString(2));
            bookmark.setZoom(cursor.getDouble(4));
            bookmark.setProgress(cursor.getInt(7));
            outputList.add(bookmark);
        }
        cursor.close();
        return outputList;
    }

    /**
     * Note layout: text in column 1 and id in column 2, whereas most mappers here take the id from
     * column 1.
     */
    public List<Note> getNotesForCursor (Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        List<Note> outputList = Lists.newArrayList();
        while (cursor.moveToNext()) {
            Note note = new Note();
            note.setId(cursor.getString(2));
            note.setNote(cursor.getString(1));
            note.setBookId(cursor.getString(3));
            note.setUserId(cursor.getString(4));
            note.setStartPosition(cursor.getInt(5));
            note.setEndPosition(cursor.getInt(6));
            note.setProgress(cursor.getDouble(7));
            note.setIndex(cursor.getInt(8));
            outputList.add(note);
        }
        cursor.close();
        return outputList;
    }

    /**
     * Returns the first list with the given id, or null.
     */
    public ReadingList getListForId(String listId) {
        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.Lists.CONTENT_URI, QueryLists.PROJECTION_SIMPLE, "lists.id=?",  new String[]{listId}, null);
        List<ReadingList> lists = getListsForCursor(cursor);
        if (lists == null) {
            return null;
        }
        return lists.get(0);
    }

    /**
     * Bookmarks of one book, lowest _id first. The filter column here is id_book, while notes and
     * progress filter on book_id.
     */
    public List<Bookmark> getBookmarksForBookId(String bookId) {
        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.Bookmarks.CONTENT_URI, QueryBookmarks.PROJECTION_SIMPLE, "id_book=?",  new String[]{bookId}, "bookmarks._id ASC");
        return getBookmarksForCursor(cursor);
    }

    /**
     * Notes of one book in _id order, or null when there are none.
     */
    public List<Note> getNotesForBookId(String bookId) {
        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.Notes.CONTENT_URI,  QueryNotes.PROJECTION_SIMPLE, "book_id=?",  new String[]{bookId}, "notes._id ASC");
        return getNotesForCursor(cursor);
    }

    /**
     * Records one reading session as a not_synced row, which getPagesRead later returns.
     */
    public void insertPagesRead(String bookId, String pagesRead, String percentStart, String percentEnd, String datetimeStart, String datetimeEnd, int pageStart, int pageEnd, int pageSwitchesForward, int pageSwitchesBackwards, int bannersShown, int interstitialsShown){
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SyreliaContract.PagesRead.CONTENT_URI);
        // The hash is the key that updatePagesReadStatus matches on. It hashes the three strings
        // joined without a separator, so bookId "12", start "s" and pages "4" give the input
        // "12s4".
        String hash = Utils.md5(bookId + datetimeStart + pagesRead);
        builder.withValue("hash", hash);
        builder.withValue("book_id", bookId);
        builder.withValue("pages_read", pagesRead);
        // Device class is t on tablets and s otherwise; device_os is always the fixed value a.
        builder.withValue("device_class", Utils.isTablet(Utils.getContext())?"t":"s");
        builder.withValue("device_os", "a");
        builder.withValue("percent_start", percentStart);
        builder.withValue("percent_end", percentEnd);
        builder.withValue("datetime_start", datetimeStart);
        builder.withValue("datetime_end", datetimeEnd);
        // Negative page numbers are stored as 0: -1 becomes 0, while 0 and 5 pass through
        // unchanged.
        builder.withValue("page_start", pageStart > -1 ? pageStart : 0);
        builder.withValue("page_end", pageEnd > -1 ? pageEnd : 0);
        builder.withValue("pageswitches_forward", pageSwitchesForward);
        builder.withValue("pageswitches_backwards", pageSwitchesBackwards);
        builder.withValue("banners_shown", bannersShown);
        builder.withValue("interstitials_shown", interstitialsShown);
        // getPagesRead selects only rows whose status is exactly this value.
        builder.withValue("status", "not_synced");
        ops.add(builder.build());
        applyBatch(ops);
    }

    /**
     * Sets the status of every row with this hash. It submits through the resolver directly, with
     * its own log message, rather than through applyBatch.
     */
    public void updatePagesReadStatus(String hash, String status) {
        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(SyreliaContract.PagesRead.CONTENT_URI);
        builder.withValue("status", status);
        builder.withSelection("hash=?", new String[]{hash});
        ops.add(builder.build());

        ContentResolver resolver = Utils.getContext().getContentResolver();
        try {
            resolver.applyBatch("com.syrelia.app", ops);
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.LOGE(TAG, "Database update pages read status", e);
        }
    }

    /**
     * Returns null when the query fails or the table is empty, but an empty list when rows exist
     * and none is not_synced. Rows are read in ascending start-time order.
     */
    public ArrayList<PagesRead> getPagesRead(){
        ArrayList<PagesRead> resultList = new ArrayList<>();

        Cursor cursor = Utils.getContext().getContentResolver().query(SyreliaContract.PagesRead.CONTENT_URI,
                QueryPagesRead.PROJECTION, null, null,
                "pages_read.datetime_start ASC");
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        while (cursor.moveToNext()) {
            // Each column is passed to the PagesRead constructor in index order, 1 to 16.
            String hash = cursor.getString(1);
            String bookId = cursor.getString(2);
            String pagesRead = cursor.getString(3);
            String deviceClass = cursor.getString(4);
            String deviceOs = cursor.getString(5);
            String percentStart = cursor.getString(6);
            String percentEnd = cursor.getString(7);
            String datetimeStart = cursor.getString(8);
            String datetimeEnd = cursor.getString(9);
            int pageStart = cursor.getInt(10);
            int pageEnd = cursor.getInt(11);
            int pageswitchesForward = cursor.getInt(12);
            int pageswitchesBackwards = cursor.getInt(13);
            int bannersShown = cursor.getInt(14);
            int interstitialsShown = cursor.getInt(15);
            String status = cursor.getString(16);
            // Rows with any other status, such as one set through updatePagesReadStatus, are
            // skipped. Each selected row is logged at error level.
            if (status.equals("not_synced")) {
                PagesRead pagesReadObj = new PagesRead(hash, bookId, pagesRead, deviceClass, deviceOs, percentStart, percentEnd, datetimeStart, datetimeEnd, pageStart, pageEnd, pageswitchesForward, pageswitchesBackwards, bannersShown, interstitialsShown, status);
                resultList.add(pagesReadObj);
                LogUtils.LOGE(TAG, "[getPagesRead]: " + pagesReadObj.toString());
            }
        }
        cursor.close();

        return resultList;
    }

    /**
     * Adds a BooksProgress row and leaves earlier rows for the same book in place;
     * deleteBooksProgress is what removes them.
     */
    public void insertBooksProgress(String bookId, double progress, int index, int position) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SyreliaContract.BooksProgress.CONTENT_URI);
        builder.withValue("book_id", bookId);
        builder.withValue("progress", progress);
        builder.withValue("progress_index", index);
        builder.withValue("progress_position", position);
        ops.add(builder.build());
        applyBatch(ops);
    }

    /**
     * Progress is stored in two places. This method writes the progress, a_index and a_position
     * columns of the Books row, which getBooksForCursor reads when a projection contains a_index.
     * insertBooksProgress writes the separate BooksProgress table.
     */
    public void updateBookProgress(String bookId, double progress, int index, int position) {
        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(SyreliaContract.Books.CONTENT_URI);
        builder.withValue("progress", progress);
        builder.withValue("a_index", index);
        builder.withValue("a_position", position);
        builder.withSelection("id=?", new String[]{bookId});
        ops.add(builder.build());

        ContentResolver resolver = Utils.getContext().getContentResolver();
        try {
            resolver.applyBatch("com.syrelia.app", ops);
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.LOGE(TAG, "Book progress not updated", e);
        }
    }

    /**
     * Removes every BooksProgress row of the book in a one-operation batch.
     */
    public void deleteBooksProgress(String bookId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newDelete(SyreliaContract.BooksProgress.CONTENT_URI)
                .withSelection("book_id=?", new String[]{bookId})
                .build());
        applyBatch(ops);
    }

    /**
     * Adds a {@link Book} to the recently reviewed content and stores its rating.
     * @param bookId the id of the {@link Book}
     * @param rating the rating given to the {@link Book}
     */
    public void linkReviewedBook(String bookId, int rating) {
        // Both operations go in one batch: a BooksContent row with content 15 for this book, and
        // the rating update on the Books row.
        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();

        ops.add(ContentProviderOperation.newInsert(SyreliaContract.BooksContent.CONTENT_URI)
                .withValue("id_book", bookId)
                .withValue("content", Integer.valueOf(15))
                .build());

        // If no Books row has this id, the update changes nothing, while the BooksContent insert
        // still goes in.
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(SyreliaContract.Books.CONTENT_URI);
        // Stored in milliseconds since the epoch, the unit getBooksForCursor reads it back in.
        builder.withValue("date_rated", System.currentTimeMillis());
        builder.withValue("rating", rating);
        builder.withSelection("id=?", new String[]{bookId});
        ops.add(builder.build());

        ContentResolver resolver = Utils.getContext().getContentResolver();
        try {
            resolver.applyBatch("com.syrelia.app", ops);
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.LOGE(TAG, "Database link reviewed book", e);
        }
    }

    /**
     * Deletes the BooksContent entries of the given content type.
     */
    public void deleteBookByContent(int content) {
        String selection = "content=?";
        // The int becomes a string argument; for example, 15 becomes "15". The delete runs
        // directly on the resolver, so unlike applyBatch, nothing here catches a failure.
        String[] selectionArgs = {"" + content};
        Utils.getContext().getContentResolver().delete(SyreliaContract.BooksContent.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Deletes a Book from database.
     * @param bookId the id of the book to be deleted.
     */
    public void deleteBook(String bookId) {
        // Only the Books row is deleted. Link, bookmark, progress and other rows keyed by this id
        // are not part of this batch.
        String selection = "id=?";
        String[] selectionArgs = {bookId};
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(SyreliaContract.Books.CONTENT_URI)
                .withSelection(selection, selectionArgs);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(builder.build());
        applyBatch(ops);
    }

    /**
     * Deletes the books from BooklistsSimilar
     */
    public void deleteBookListSimilar() {
        // A null selection deletes every row in the table.
        Utils.getContext().getContentResolver().delete(SyreliaContract.BooklistsSimilar.CONTENT_URI, null, null);
    }

    /**
     * Shared submit path. Failures are logged and swallowed, so callers get no signal that the
     * batch did not apply.
     */
    public void applyBatch(ArrayList<ContentProviderOperation> ops) {
        try {
            Utils.getContext().getContentResolver().applyBatch("com.syrelia.app", ops);
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.LOGE(TAG, "Database apply exception", e);
        }
    }

    /**
     * Empties nineteen tables by deleting with no selection. BooksProgress, Notes, Genres,
     * PriceTiers, Topics and TopicLists are not in the batch, so their rows survive.
     */
    public void clearDatabase(){
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder booksOp =
                ContentProviderOperation.newDelete(SyreliaContract.Books.CONTENT_URI);
        ContentProviderOperation.Builder authorsOp =
                ContentProviderOperation.newDelete(SyreliaContract.Authors.CONTENT_URI);
        ContentProviderOperation.Builder bookmarksOp =
                ContentProviderOperation.newDelete(SyreliaContract.Bookmarks.CONTENT_URI);
        ContentProviderOperation.Builder booksAuthorsOp =
                ContentProviderOperation.newDelete(SyreliaContract.BooksAuthors.CONTENT_URI);
        ContentProviderOperation.Builder booksContentOp =
                ContentProviderOperation.newDelete(SyreliaContract.BooksContent.CONTENT_URI);
        ContentProviderOperation.Builder booksGenresOp =
                ContentProviderOperation.newDelete(SyreliaContract.BooksGenres.CONTENT_URI);
        ContentProviderOperation.Builder booksListsOp =
                ContentProviderOperation.newDelete(SyreliaContract.BooksLists.CONTENT_URI);
        ContentProviderOperation.Builder callsOp =
                ContentProviderOperation.newDelete(SyreliaContract.Calls.CONTENT_URI);
        ContentProviderOperation.Builder commentsOp =
                ContentProviderOperation.newDelete(SyreliaContract.Comments.CONTENT_URI);
        ContentProviderOperation.Builder listsOp =
                ContentProviderOperation.newDelete(SyreliaContract.Lists.CONTENT_URI);
        ContentProviderOperation.Builder publishersOp =
                ContentProviderOperation.newDelete(SyreliaContract.Publishers.CONTENT_URI);
        ContentProviderOperation.Builder reviewsOp =
                ContentProviderOperation.newDelete(SyreliaContract.Reviews.CONTENT_URI);
        ContentProviderOperation.Builder seriesCategoriesOp =
                ContentProviderOperation.newDelete(SyreliaContract.SeriesCategories.CONTENT_URI);
        ContentProviderOperation.Builder seriesOp =
                ContentProviderOperation.newDelete(SyreliaContract.Series.CONTENT_URI);
        ContentProviderOperation.Builder categoriesOp =
                ContentProviderOperation.newDelete(SyreliaContract.Categories.CONTENT_URI);
        ContentProviderOperation.Builder booksSeriesOp =
                ContentProviderOperation.newDelete(SyreliaContract.BooksSeries.CONTENT_URI);
        ContentProviderOperation.Builder booklistsSimilarOp =
                ContentProviderOperation.newDelete(SyreliaContract.BooklistsSimilar.CONTENT_URI);
        ContentProviderOperation.Builder featuredImagesOp =
                ContentProviderOperation.newDelete(SyreliaContract.FeaturedImages.CONTENT_URI);
        ContentProviderOperation.Builder pagesReadOp =
                ContentProviderOperation.newDelete(SyreliaContract.PagesRead.CONTENT_URI);

        // Operations are added in this order, and the batch applies them in list order.
        ops.add(booksOp.build());
        ops.add(authorsOp.build());
        ops.add(bookmarksOp.build());
        ops.add(booksAuthorsOp.build());
        ops.add(booksContentOp.build());
        ops.add(booksGenresOp.build());
        ops.add(booksListsOp.build());
        ops.add(callsOp.build());
        ops.add(commentsOp.build());
        ops.add(listsOp.build());
        ops.add(publishersOp.build());
        ops.add(reviewsOp.build());
        ops.add(seriesCategoriesOp.build());
        ops.add(seriesOp.build());
        ops.add(categoriesOp.build());
        ops.add(booksSeriesOp.build());
        ops.add(booklistsSimilarOp.build());
        ops.add(featuredImagesOp.build());
        ops.add(pagesReadOp.build());

        ContentResolver resolver = Utils.getContext().getContentResolver();
        try {
            resolver.applyBatch("com.syrelia.app", ops);
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.LOGE(TAG, "Database clear exception", e);
        }
    }

    /**
     * Starts the add pass and then the delete pass. Both only subscribe and return, so their work
     * runs later on RxJava schedulers, in no fixed order relative to each other or to the caller.
     */
    public void syncOfflineBookmarks(Context context) {
        loadBookmarksToAdd(context);
        loadBookmarksToDelete(context);
    }

    /**
     * Sends locally deleted bookmarks to the sync helper grouped by book, and schedules their
     * local removal.
     */
    private void loadBookmarksToDelete(Context context) {
        BookmarksRepository bookmarksRepository = BookmarksRepositoryImpl.getInstance(context);
        bookmarksRepository.getBookmarksToSync(Bookmark.DELETE)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(new ErrorHandlingObserver<List<Bookmark>>("loadBookmarksToDelete") {
                // Runs on the computation scheduler because of observeOn; a null list does
                // nothing.
                @Override
                public void onNext(List<Bookmark> bookmarks) {
                    if (bookmarks != null) {
                        List<String> bookmarksIds = new ArrayList<>();
                        // Because the start value is empty, the first bookmark opens a new group
                        // without a sync call, since the id list is still empty at that point.
                        String bookId = "";

                        // Only neighbouring bookmarks with the same book id share one removal
                        // call. For books A, A, B the calls are (A, [a1, a2]) when B starts and
                        // (B, [b1]) after the loop. For A, B, A there are three calls.
                        for (Bookmark bookmark : bookmarks) {
                            if (bookId.equals(bookmark.getBookId())) {
                                bookmarksIds.add(bookmark.getId());
                            } else {
                                if (!bookmarksIds.isEmpty()) {
                                    SyncServiceHelper.getInst().trySyncRemoveBookmarks(bookId, bookmarksIds);
                                    bookmarksIds.clear();
                                }
                                bookId = bookmark.getBookId();
                                bookmarksIds.add(bookmark.getId());
                            }

                            // Local removal is scheduled for each bookmark whether or not the sync
                            // call for its group has run.
                            bookmarksRepository.removeBookmark(bookmark)
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.computation())
                                .subscribe(new ErrorHandlingObserver(("removeBookmark")));
                        }

                        // Flushes the last group; bookId stays empty when the list had no
                        // bookmarks.
                        if (!TextUtils.isEmpty(bookId)) {
                            SyncServiceHelper.getInst().trySyncRemoveBookmarks(bookId, bookmarksIds);
                        }
                    }
                }
            });
    }

    /**
     * Hands each bookmark that is awaiting creation to the sync helper, marks its row with the
     * SYNC status and schedules its local removal.
     */
    private void loadBookmarksToAdd(Context context) {
        BookmarksRepository bookmarksRepository = BookmarksRepositoryImpl.getInstance(context);
        bookmarksRepository.getBookmarksToSync(Bookmark.CREATE)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(new ErrorHandlingObserver<List<Bookmark>>("loadBookmarksToAdd") {
                // Runs on the computation scheduler because of observeOn; a null list does
                // nothing.
                @Override
                public void onNext(List<Bookmark> bookmarksToSync) {
                    if (bookmarksToSync != null) {
                        for (Bookmark bookmark : bookmarksToSync) {
                            // Progress is cast to int, so 42.7 is sent as 42. The fourth argument
                            // is always 0.3 rather than a value taken from the bookmark.
                            SyncServiceHelper.getInst().trySyncAddBookmark(bookmark.getBookId(), bookmark.getIndex(), bookmark.getPosition(), 0.3, bookmark.getText(), (int) bookmark.getProgress());

                            // A separate one-operation batch is built for each bookmark and
                            // applied at the end of its iteration.
                            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                            ContentProviderOperation.Builder builder =
                                    ContentProviderOperation.newUpdate(SyreliaContract.Bookmarks.CONTENT_URI);
                            builder.withSelection("id=?", new String[]{bookmark.getId()});
                            builder.withValue("status", Bookmark.SYNC);
                            ops.add(builder.build());

                            // The removal is only scheduled here, on the io scheduler, so it can
                            // run before or after the status update applied below.
                            bookmarksRepository.removeBookmark(bookmark)
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.computation())
                                .subscribe(new ErrorHandlingObserver(("removeBookmark")));

                            // A failed status update is logged and the loop moves on to the next
                            // bookmark.
                            ContentResolver cr = Utils.getContext().getContentResolver();
                            try {
                                cr.applyBatch("com.syrelia.app", ops);
                            } catch (RemoteException | OperationApplicationException e) {
                                LogUtils.LOGE("ReadingActivity", "update bookmark status number", e);
                            }
                        }
                    }
                }
            });
    }

}
