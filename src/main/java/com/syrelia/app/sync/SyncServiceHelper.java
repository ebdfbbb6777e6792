/*
 * Turns app requests for server data and server-side changes into service Intents. Each public
 * method packs its arguments into a Bundle under fixed keys, has ApiUtils.buildApiIntent build an
 * Intent tagged with an ApiMethod, and starts it through the context from Utils.getContext().
 * Every method except trySyncPriceTiers and trySyncOpenBook first sends a loading broadcast
 * carrying that method's description. A few methods also change the local content provider before
 * dispatching: the two search methods clear earlier results on a first page, and
 * trySyncAddBooksToList inserts list rows. The helper keeps no per-call state, every method
 * returns void, and a RuntimeException from startService is printed rather than rethrown.
 */
package com.syrelia.app.sync;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syrelia.app.io.model.PagesRead;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.utils.ApiUtils;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reached only through the single instance from getInst(); the private constructor stops other
 * classes from creating their own.
 */
public class SyncServiceHelper {
    /**
     * Holds the one shared instance; it stays null until the first getInst() call.
     */
    private static SyncServiceHelper mSyncServiceHelper;
    /**
     * Log tag for the provider batch errors logged by the search and add-to-list methods.
     */
    private static final String TAG = LogUtils.makeLogTag(SyncServiceHelper.class);

    private SyncServiceHelper() {
    }

    /**
     * Creates the instance on the first call and hands back the same stored object on every later
     * call.
     */
    public static SyncServiceHelper getInst() {
        if (mSyncServiceHelper == null) {
            mSyncServiceHelper = new SyncServiceHelper();
        }

        return mSyncServiceHelper;
    }

    /**
     * Requests price tiers with null extras. Unlike most methods here it sends no loading
     * broadcast first, so listeners waiting for the started action hear nothing for this request.
     * A RuntimeException from startService is printed and not passed on.
     */
    public void trySyncPriceTiers() {

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.PRICE_TIERS, null);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            try {
                e.printStackTrace();
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * Requests the latest books. The broadcast goes out before the Intent is built, so listeners
     * see started even if startService throws afterward. The values of order, bookId and limit are
     * stored as strings exactly as given, including null.
     */
    public void trySyncLatestBooks(String order, String bookId, String limit) {
        sendLoadingBroadcast(ApiMethod.BOOKS_LATEST.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("order", order);
        extras.putString("bookId", bookId);
        extras.putString("limit", limit);

        // startService can throw a RuntimeException, for example an IllegalStateException when the
        // platform refuses a background service start. The catch prints it, and the caller gets no
        // signal that the request was never sent.
        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_LATEST, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same shape as trySyncLatestBooks, but tagged BOOKS_LAST_RATED; it sends the same three keys:
     * order, bookId and limit.
     */
    public void trySyncLastRatedBooks(String order, String bookId, String limit) {
        sendLoadingBroadcast(ApiMethod.BOOKS_LAST_RATED.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("order", order);
        extras.putString("bookId", bookId);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_LAST_RATED, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Most-read books are paged by offset and limit instead of by order and bookId, so only those
     * two keys are set.
     */
    public void trySyncMostReadBooks(String offset, String limit) {
        sendLoadingBroadcast(ApiMethod.BOOKS_MOST_READ.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("offset", offset);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_MOST_READ, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Currently-read books use the same order, bookId and limit keys as the latest list, and the
     * values pass through unchanged.
     */
    public void trySyncCurrentlyReadBooks(String order, String bookId, String limit) {
        sendLoadingBroadcast(ApiMethod.BOOKS_CURRENTLY_READ.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("order", order);
        extras.putString("bookId", bookId);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_CURRENTLY_READ, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }


    /**
     * Overload that forwards with isNew set to false, so requests made through it always carry
     * delete=false.
     */
    public void trySyncGenreBooks(String genreId, String order, String offset, String limit, String sort) {
        trySyncGenreBooks(genreId, order, offset, limit, sort, false);
    }

    /**
     * Sends genreId, limit, offset, order and sort as strings, and copies isNew into a boolean
     * extra. For example, isNew true produces delete=true in the Intent.
     */
    public void trySyncGenreBooks(String genreId, String order, String offset, String limit, String sort, boolean isNew) {
        sendLoadingBroadcast(ApiMethod.BOOKS_GENRE.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("genreId", genreId);
        extras.putString("limit", limit);
        extras.putString("offset", offset);
        extras.putString("order", order);
        extras.putString("sort", sort);
        // The flag is stored under the key delete, not isNew. The other paged methods that take
        // isNew use this same key.
        extras.putBoolean("delete", isNew);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_GENRE, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Books by the same author, paged by limit and offset, with isNew sent as delete as in the
     * genre request.
     */
    public void trySyncSameAuthor(String authorId, String limit, String offset, boolean isNew) {
        sendLoadingBroadcast(ApiMethod.SAME_AUTHOR.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("authorId", authorId);
        extras.putString("limit", limit);
        extras.putString("offset", offset);
        extras.putBoolean("delete", isNew);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.SAME_AUTHOR, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as trySyncSameAuthor, but keyed by genreId and tagged SAME_GENRE.
     */
    public void trySyncSameGenre(String genreId, String limit, String offset, boolean isNew) {
        sendLoadingBroadcast(ApiMethod.SAME_GENRE.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("genreId", genreId);
        extras.putString("limit", limit);
        extras.putString("offset", offset);
        extras.putBoolean("delete", isNew);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.SAME_GENRE, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as trySyncSameAuthor, but keyed by publisherId and tagged SAME_PUBLISHER.
     */
    public void trySyncSamePublisher(String publisherId, String limit, String offset, boolean isNew) {
        sendLoadingBroadcast(ApiMethod.SAME_PUBLISHER.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("publisherId", publisherId);
        extras.putString("limit", limit);
        extras.putString("offset", offset);
        extras.putBoolean("delete", isNew);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.SAME_PUBLISHER, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Books of one author paged by offset and limit. Unlike trySyncSameAuthor, it sends no delete
     * flag.
     */
    public void trySyncAuthorBooks(String authorId, String offset, String limit) {
        sendLoadingBroadcast(ApiMethod.BOOKS_AUTHOR.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("authorId", authorId);
        extras.putString("offset", offset);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_AUTHOR, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }


    /**
     * Genres take no arguments, so null is passed as the extras.
     */
    public void trySyncGenres() {
        sendLoadingBroadcast(ApiMethod.GENRES.getDescription(), "com.appsrise.syrelia.action.started");

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GENRES, null);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches topics with null extras. trySyncTopicLists uses the same TOPICS method and differs
     * only in its extras.
     */
    public void trySyncTopics() {
        sendLoadingBroadcast(ApiMethod.TOPICS.getDescription(), "com.appsrise.syrelia.action.started");

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.TOPICS, null);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shares ApiMethod.TOPICS and its broadcast description with trySyncTopics, so a broadcast
     * listener cannot tell the two calls apart. Only offset, topicId and limit in the extras
     * separate the requests.
     */
    public void trySyncTopicLists(String offset, String limit, String topicId) {
        sendLoadingBroadcast(ApiMethod.TOPICS.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("offset", offset);
        extras.putString("topicId", topicId);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.TOPICS, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }


    /**
     * Reviews for one book. reviewId is sent together with order, bookId and limit, and any null
     * value is stored as null.
     */
    public void trySyncBookReviews(String order, String bookId, String reviewId, String limit) {
        sendLoadingBroadcast(ApiMethod.GET_REVIEWS_FOR_BOOK.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("order", order);
        extras.putString("bookId", bookId);
        extras.putString("reviewId", reviewId);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_REVIEWS_FOR_BOOK, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirror of trySyncBookReviews, with commentId in place of reviewId and GET_COMMENTS_FOR_BOOK
     * as the method.
     */
    public void trySyncBookComments(String order, String bookId, String commentId, String limit) {
        sendLoadingBroadcast(ApiMethod.GET_COMMENTS_FOR_BOOK.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("order", order);
        extras.putString("bookId", bookId);
        extras.putString("commentId", commentId);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_COMMENTS_FOR_BOOK, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }


    /**
     * SERVICE: Get a Book
     */
    public void trySyncBook(String bookId) {
        // Only the bookId extra is sent with GET_BOOK.
        sendLoadingBroadcast(ApiMethod.GET_BOOK.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("bookId", bookId);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_BOOK, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ad settings for one book. trySyncListAdSettings uses the same AD_SETTINGS method and
     * broadcast description with null extras, so the bookId extra is the only difference.
     */
    public void trySyncBookAdSettings(String bookId) {
        sendLoadingBroadcast(ApiMethod.AD_SETTINGS.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("bookId", bookId);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.AD_SETTINGS, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ad settings without a book: null extras, and the same method and broadcast description as
     * the per-book call.
     */
    public void trySyncListAdSettings() {
        sendLoadingBroadcast(ApiMethod.AD_SETTINGS.getDescription(), "com.appsrise.syrelia.action.started");

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.AD_SETTINGS, null);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bookmarks of a single book, identified only by bookId.
     */
    public void trySyncBookmarksForBook(String bookId) {
        sendLoadingBroadcast(ApiMethod.BOOKMARKS_FOR_BOOK.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("bookId", bookId);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKMARKS_FOR_BOOK, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /*Service: Get list of Books with at least one bookmark*/
    public void trySyncBooksWithBookmarks(String offset, String limit) {
        // Both paging values are passed as strings, not ints, under offset and limit.
        sendLoadingBroadcast(ApiMethod.GET_BOOKMARKS.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("offset", offset);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_BOOKMARKS, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /*Service: Get list of Books with at least one Note*/
    public void trySyncBooksWithNotes(String offset, String limit) {
        // Uses GET_All_NOTES for the paged list, while the single-book variant
        // trySyncBookWithNotes uses GET_NOTES.
        sendLoadingBroadcast(ApiMethod.GET_All_NOTES.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("offset", offset);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_All_NOTES, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Notes of a single book; only bookId is sent.
     */
    public void trySyncBookWithNotes(String bookId) {
        sendLoadingBroadcast(ApiMethod.GET_NOTES.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("bookId", bookId);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_NOTES, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }



    /**
     * Purchase data for one book, tagged PURCHASEMENT and keyed by bookId.
     */
    public void trySyncGetPurchasements(String bookId) {
        sendLoadingBroadcast(ApiMethod.PURCHASEMENT.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("bookId", bookId);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.PURCHASEMENT, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes no arguments and passes null extras.
     */
    public void trySyncOfflineBooks() {
        sendLoadingBroadcast(ApiMethod.OFFLINE_BOOKS.getDescription(), "com.appsrise.syrelia.action.started");

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.OFFLINE_BOOKS, null);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches lists with null extras, using GET_LISTS.
     */
    public void trySyncLists() {
        sendLoadingBroadcast(ApiMethod.GET_LISTS.getDescription(), "com.appsrise.syrelia.action.started");

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_LISTS, null);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }


    /**
     * Public reading lists paged by offset and limit, with isNew sent under delete.
     */
    public void trySyncPublicReadingLists(String offset, String limit, boolean isNew) {
        sendLoadingBroadcast(ApiMethod.PUBLIC_READING_LISTS.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("offset", offset);
        extras.putString("limit", limit);
        extras.putBoolean("delete", isNew);


        Intent intent = ApiUtils.buildApiIntent(ApiMethod.PUBLIC_READING_LISTS, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }


    /**
     * The publisher_id parameter is stored under the camel-case key publisherId, the same key
     * trySyncSamePublisher uses.
     */
    public void trySyncPublisherBooks(String publisher_id, String offset, String limit) {
        sendLoadingBroadcast(ApiMethod.BOOKS_PUBLISHER.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("publisherId", publisher_id);
        extras.putString("offset", offset);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_PUBLISHER, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * bookmarkIds is cast to a raw ArrayList before it is stored, so callers must pass an
     * ArrayList or null. Any other List type throws ClassCastException here, outside the try, and
     * reaches the caller after the broadcast has already gone out.
     */
    public void trySyncRemoveBookmarks(String bookId, List<String> bookmarkIds) {
        sendLoadingBroadcast(ApiMethod.REMOVE_BOOKMARKS.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("bookId", bookId);
        extras.putStringArrayList("bookmarkIds", (ArrayList) bookmarkIds);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.REMOVE_BOOKMARKS, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as trySyncRemoveBookmarks, but for notes. noteIds must likewise be an ArrayList or null
     * because of the cast.
     */
    public void trySyncRemoveNotes(String bookId, List<String> noteIds) {
        sendLoadingBroadcast(ApiMethod.REMOVE_NOTES.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("bookId", bookId);
        extras.putStringArrayList("noteIds", (ArrayList) noteIds);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.REMOVE_NOTES, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports opened books without a loading broadcast. bookIds must be an ArrayList or null
     * because of the cast; a null list is stored as a null extra.
     */
    public void trySyncOpenBook(List<String> bookIds) {
        Bundle extras = new Bundle();
        extras.putStringArrayList("bookIds", (ArrayList) bookIds);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_OPEN, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Search paged by bookId. A null bookId marks the first page: the earlier search rows are
     * first deleted from the local books table, and then the request is sent.
     */
    public void trySyncSearch(String query, String order, String bookId, String limit) {
        sendLoadingBroadcast(ApiMethod.SEARCH.getDescription(), "com.appsrise.syrelia.action.started");

        String content;
        if (bookId == null) {
            // First page: clear previous search results
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(SyreliaContract.BooksContent.CONTENT_URI);
            // The delete matches rows whose content column equals this value. Both search
            // overloads use the same value, so either one clears results written for the other.
            content = "8";
            builder.withSelection("content=?", new String[]{content});

            // A one-item batch. applyBatch runs synchronously, so the delete finishes before the
            // new request is started below.
            ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            batch.add(builder.build());

            try {
                // A RemoteException or OperationApplicationException is logged, and the search
                // request is still sent. In that case the old rows remain next to whatever the new
                // request produces.
                Utils.getContext().getContentResolver().applyBatch("com.syrelia.app", batch);
            } catch (RemoteException | OperationApplicationException e) {
                LogUtils.LOGE(TAG, e.getMessage(), e);
            }
        }
        // For later pages (bookId not null), stored results are kept and bookId goes out with the
        // request.
        Bundle extras = new Bundle();

        extras.putString("query", query);
        extras.putString("order", order);
        extras.putString("bookId", bookId);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.SEARCH, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offset-paged search. Here a null offset marks the first page and triggers the same local
     * delete as the bookId variant. isNew is sent separately under delete, so the two are
     * independent: a first page with isNew false still clears the local rows.
     */
    public void trySyncSearch(String query, String order, String offset, String limit, String sort, boolean isNew) {
        sendLoadingBroadcast(ApiMethod.SEARCH_W_PAGINATION.getDescription(), "com.appsrise.syrelia.action.started");

        String content;
        if (offset == null) {
            // First page: clear previous search results
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(SyreliaContract.BooksContent.CONTENT_URI);
            content = "8";
            builder.withSelection("content=?", new String[]{content});

            ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            batch.add(builder.build());

            try {
                // A provider failure is logged under TAG and does not stop the request below.
                Utils.getContext().getContentResolver().applyBatch("com.syrelia.app", batch);
            } catch (RemoteException | OperationApplicationException e) {
                LogUtils.LOGE(TAG, e.getMessage(), e);
            }
        }
        // For the first page the offset extra is stored as null, not as "0".
        Bundle extras = new Bundle();

        extras.putString("query", query);
        extras.putString("limit", limit);
        extras.putString("sort", sort);
        extras.putString("order", order);
        extras.putString("offset", offset);
        extras.putBoolean("delete", isNew);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.SEARCH_W_PAGINATION, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one BooksLists row per book id, each pairing id_book with id_list, into the local
     * provider before starting the request. An empty list gives an empty batch and no local
     * change. A null list throws NullPointerException at the loop, after the started broadcast but
     * before any request is sent.
     */
    public void trySyncAddBooksToList(String listId, List<String> bookIds) {
        sendLoadingBroadcast(ApiMethod.ADD_BOOKS_TO_LIST.getDescription(), "com.appsrise.syrelia.action.started");

        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        for (String id : bookIds) {
            // Only the two link columns are set; every row in the batch gets the same listId.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SyreliaContract.BooksLists.CONTENT_URI);
            builder.withValue("id_book", id);
            builder.withValue("id_list", listId);
            batch.add(builder.build());
        }
        try {
            // A provider error is only logged. The request below is sent either way, and rows from
            // a successful insert are not undone if the request later fails.
            Utils.getContext().getContentResolver().applyBatch("com.syrelia.app", batch);
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }

        Bundle extras = new Bundle();
        extras.putString("listId", listId);
        // The same list that fed the insert loop, so it must be an ArrayList for this cast.
        extras.putStringArrayList("bookIds", (ArrayList) bookIds);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.ADD_BOOKS_TO_LIST, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a list with the title under name and the ids under bookIds. Unlike
     * trySyncAddBooksToList, nothing is written to the local provider here.
     */
    public void trySyncCreateList(String title, List<String> bookIds) {
        sendLoadingBroadcast(ApiMethod.CREATE_LIST.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("name", title);
        extras.putStringArrayList("bookIds", (ArrayList) bookIds);


        Intent intent = ApiUtils.buildApiIntent(ApiMethod.CREATE_LIST, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }


    /**
     * Books of one list, addressed by listId and paged by order, bookId and limit, like the
     * latest-books request.
     */
    public void trySyncListBooks(String listId, String order, String bookId, String limit) {
        sendLoadingBroadcast(ApiMethod.BOOKS_LIST.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("listId", listId);
        extras.putString("order", order);
        extras.putString("bookId", bookId);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_LIST, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * The extra position carries anchorPosition, and the extra index carries position. zoom is a
     * double and currentPage goes under progress, so the keys do not follow the parameter names.
     */
    public void trySyncAddBookmark(String bookId, int position, int anchorPosition, double zoom, String text, int currentPage) {
        sendLoadingBroadcast(ApiMethod.ADD_BOOKMARK.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("bookId", bookId);
        extras.putString("text", text);
        extras.putInt("position", anchorPosition);
        extras.putInt("index", position);
        extras.putDouble("zoom", zoom);
        extras.putInt("progress", currentPage);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.ADD_BOOKMARK, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Changes a bookmark's text, addressed only by bookmarkId.
     */
    public void trySyncEditBookmark(String bookmarkId, String text) {
        sendLoadingBroadcast(ApiMethod.EDIT_BOOKMARK.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("bookmarkId", bookmarkId);
        extras.putString("text", text);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.EDIT_BOOKMARK, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }


    /**
     * Changes a note's text, addressed only by noteId.
     */
    public void trySyncEditNote(String noteId, String text) {
        sendLoadingBroadcast(ApiMethod.EDIT_NOTE.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("noteId", noteId);
        extras.putString("text", text);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.EDIT_NOTE, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses snake_case keys (book_id, note_text, start_position, end_position), unlike the
     * camel-case bookId of the bookmark call. progress is a double and index an int.
     */
    public void trySyncAddNote(String bookId, String noteText, int startPosition, int endPosition, double progress, int index) {
        sendLoadingBroadcast(ApiMethod.ADD_NOTE.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putInt("start_position", startPosition);
        extras.putInt("end_position", endPosition);
        extras.putString("book_id", bookId);
        extras.putString("note_text", noteText);
        extras.putDouble("progress", progress);
        extras.putInt("index", index);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.ADD_NOTE, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Commented books paged by offset and limit.
     */
    public void trySyncCommentedBooks(String offset, String limit) {
        sendLoadingBroadcast(ApiMethod.GET_COMMENTED_BOOKS.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("offset", offset);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_COMMENTED_BOOKS, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reviewed books paged by offset and limit.
     */
    public void trySyncReviewedBooks(String offset, String limit) {
        sendLoadingBroadcast(ApiMethod.GET_REVIEWED_BOOKS.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        extras.putString("offset", offset);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_REVIEWED_BOOKS, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the call at error level under tag SYNC, then requests the home screen books with null
     * extras.
     */
    public void trySyncHomeBooks() {
        LogUtils.LOGE("SYNC", "trySyncHomeBooks");
        sendLoadingBroadcast(ApiMethod.BOOKS_HOMESCREEN.getDescription(), "com.appsrise.syrelia.action.started");

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_HOMESCREEN, null);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    /**
     * bookIds is added only when books is not null, so a null list yields a request carrying
     * listId alone. A non-null list must be an ArrayList because of the cast.
     */
    public void trySyncRemoveBooksFromList(String listId, List<String> books) {
        sendLoadingBroadcast(ApiMethod.REMOVE_LIST.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("listId", listId);
        if (books != null)
            extras.putStringArrayList("bookIds", (ArrayList) books);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.REMOVE_LIST, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes history entries. Unlike the list removal, a null mBookIds is not skipped but stored
     * as a null bookIds extra.
     */
    public void trySyncRemoveBooksFromHistoryList(List<String> mBookIds) {
        sendLoadingBroadcast(ApiMethod.REMOVE_HISTORY.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putStringArrayList("bookIds", (ArrayList) mBookIds);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.REMOVE_HISTORY, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames a list; the new name goes under name with the listId.
     */
    public void trySyncRenameBookList(String listId, String name) {
        sendLoadingBroadcast(ApiMethod.BOOKS_LIST_RENAME.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("listId", listId);
        extras.putString("name", name);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_LIST_RENAME, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The privacy flag is sent as an int: isPublic true becomes 1 and false becomes 0. The list id
     * uses the key list_id, not listId.
     */
    public void trySyncPrivacyBookList(String listId, boolean isPublic) {
        sendLoadingBroadcast(ApiMethod.BOOKS_LIST_PRIVACY.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("list_id", listId);
        extras.putInt("is_public", isPublic ? 1 : 0);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_LIST_PRIVACY, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    /**
     * Follow state is sent as 1 or 0 under is_followed, with the list under list_id.
     */
    public void trySyncFollowPublicList(String listId, boolean isFollowed) {
        sendLoadingBroadcast(ApiMethod.FOLLOW_PUBLIC_LIST.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("list_id", listId);
        extras.putInt("is_followed", isFollowed ? 1 : 0);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.FOLLOW_PUBLIC_LIST, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    /**
     * pages is converted to its decimal string and sent under nr_of_chars; for example, 42 becomes
     * "42".
     */
    public void trySyncPagesRead(String bookId, String userId, int pages) {
        sendLoadingBroadcast(ApiMethod.PAGES_READ.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("book_id", bookId);
        extras.putString("user_id", userId);
        extras.putString("nr_of_chars", String.valueOf(pages));

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.PAGES_READ, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (IllegalStateException isE) {
            isE.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(isE);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * progress is a double; index and position go under a_index and a_position.
     */
    public void trySyncBookProgress(String bookId, double progress, int index, int position) {
        sendLoadingBroadcast(ApiMethod.BOOK_PROGRESS.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("bookId", bookId);
        extras.putDouble("progress", progress);
        extras.putInt("a_index", index);
        extras.putInt("a_position", position);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOK_PROGRESS, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (IllegalStateException isE) {
            isE.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(isE);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies fifteen fields of the reading session: nine strings and six ints, tagged BOOKSESSION.
     * A null pagesRead throws NullPointerException at the first getter, after the broadcast and
     * before any request.
     */
    public void trySyncPagesRead(PagesRead pagesRead) {
        sendLoadingBroadcast(ApiMethod.BOOKSESSION.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("hash", pagesRead.getHash());
        extras.putString("book_id", pagesRead.getBookID());
        extras.putString("pages_read", pagesRead.getPagesRead());
        extras.putString("device_class", pagesRead.getDeviceClass());
        extras.putString("device_os", pagesRead.getDeviceOS());
        extras.putString("percent_start", pagesRead.getPercentStart());
        extras.putString("percent_end", pagesRead.getPercentEnd());
        extras.putString("datetime_start", pagesRead.getDatetimeStart());
        extras.putString("datetime_end", pagesRead.getDatetimeEnd());
        // From here on the values are ints (page bounds, page switches, banner and interstitial
        // counts); the fields above are all strings.
        extras.putInt("page_start", pagesRead.getPageStart());
        extras.putInt("page_end", pagesRead.getPageEnd());
        extras.putInt("pageswitches_forward", pagesRead.getPageswitchesFwd());
        extras.putInt("pageswitches_backwards", pagesRead.getPageswitchesBwd());
        extras.putInt("banners_shown", pagesRead.getBannersShown());
        extras.putInt("interstitials_shown", pagesRead.getInterstitials());

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKSESSION, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * SERVICE: Get AGB from server
     */
    public void trySyncAGB() {
        sendLoadingBroadcast(ApiMethod.GET_AGB.getDescription(), "com.appsrise.syrelia.action.started");

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_AGB, null);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * SERVICE: Can read
     */
    public void trySyncCanRead() {
        sendLoadingBroadcast(ApiMethod.CAN_READ.getDescription(), "com.appsrise.syrelia.action.started");

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.CAN_READ, null);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    /**
     * Series overview paged by offset and limit, with isNew sent under delete. The call is first
     * logged at error level under SYNC.
     */
    public void trySyncSeries(String offset, String limit, boolean isNew) {
        LogUtils.LOGE("SYNC", "trySyncSeries");
        sendLoadingBroadcast(ApiMethod.SERIES.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("offset", offset);
        extras.putString("limit", limit);
        extras.putBoolean("delete", isNew);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.SERIES, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as trySyncSeries, but tagged MY_RECOMMENDATIONS.
     */
    public void trySyncMyRecommendations(String offset, String limit, boolean isNew) {
        LogUtils.LOGE("SYNC", "trySyncMyRecommendations");
        sendLoadingBroadcast(ApiMethod.MY_RECOMMENDATIONS.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("offset", offset);
        extras.putString("limit", limit);
        extras.putBoolean("delete", isNew);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.MY_RECOMMENDATIONS, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    /**
     * History list paged by offset and limit, with no delete flag.
     */
    public void trySyncHistoryList(String offset, String limit) {
        LogUtils.LOGE("SYNC", "trySyncHistoryList");
        sendLoadingBroadcast(ApiMethod.GET_HISTORY.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("offset", offset);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_HISTORY, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reuses ApiMethod.SERIES and its broadcast description. Only the added seriesId and the
     * missing delete key separate it from trySyncSeries.
     */
    public void trySyncSeriesBooks(String seriesId, String offset, String limit) {
        sendLoadingBroadcast(ApiMethod.SERIES.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("seriesId", seriesId);
        extras.putString("offset", offset);
        extras.putString("limit", limit);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.SERIES, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Similar books for one bookId, tagged BOOKS_SIMILAR.
     */
    public void trySyncSimilarBooks(String bookId) {
        sendLoadingBroadcast(ApiMethod.BOOKS_SIMILAR.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("bookId", bookId);
        // GET_BOOK has the same description and bookId; without this its call id (and 500 ms throttle) would be shared.
        extras.putString("path", "similar");

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.BOOKS_SIMILAR, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }


    /**
     * Passes an empty Bundle rather than null, unlike the other methods that take no arguments.
     */
    public void trySyncFeaturedImages() {
        sendLoadingBroadcast(ApiMethod.HEROSPACES.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.HEROSPACES, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the push token under registrationId, together with the deviceId.
     */
    public void trySyncPushToken(String receivedToken, String deviceId) {
        sendLoadingBroadcast(ApiMethod.USER_PUSH.getDescription(), "com.appsrise.syrelia.action.started");

        Bundle extras = new Bundle();
        extras.putString("registrationId", receivedToken);
        extras.putString("deviceId", deviceId);

        Intent intent = ApiUtils.buildApiIntent(ApiMethod.USER_PUSH, extras);
        try {
            Utils.getContext().startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the method description under the extra com.appsrise.syrelia.extra.method and hands
     * it, with the action, to Utils.sendLoadingBroadcast. Every caller here passes the started
     * action, so this class sends no other loading state.
     */
    private void sendLoadingBroadcast(String method, String action) {
        Bundle extras = new Bundle();
        extras.putString("com.appsrise.syrelia.extra.method", method);
        Utils.sendLoadingBroadcast(action, extras);
    }

}
