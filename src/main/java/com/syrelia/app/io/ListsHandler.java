/*
 * Parses replies about reading lists and their books into database operations; the constructor
 * picks the mode. A (content, order) handler loads a list with its books, and a (bookIds) handler
 * records a newly created list, then asks the sync helper to add those books. A (params, method)
 * handler applies removals from the request parameters, and the no-argument handler stores an
 * array of lists. HandlerHelper.deleteBooksContent is appended after parsing, except when a
 * removal is handled, because that path returns early.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.os.Bundle;

import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.books.BooksRepositoryImpl;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

import rx.schedulers.Schedulers;

public class ListsHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(ListsHandler.class);
    private int mContent = -1;
    /**
     * A null order makes the object path delete the list's existing book links before inserting
     * the new ones. With an order, the new links are added to those already stored.
     */
    private String mOrder;
    private Bundle mParams;
    private ApiMethod mMethod;
    /**
     * Book ids to attach once the server has created the list; only the one-argument constructor
     * sets them.
     */
    private List<String> mBookIds;

    public ListsHandler(int content, String order) {
        super();
        mContent = content;
        mOrder = order;
    }

    public ListsHandler(List<String> bookIds) {
        super();
        mBookIds = bookIds;
    }

    public ListsHandler() {
        super();
    }

    public ListsHandler(Bundle params, ApiMethod method) {
        super();
        mParams = params;
        mMethod = method;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            JSONObject response = new JSONObject(json);
            LogUtils.LOGE(TAG, "Response: " + json);
            if (response.getBoolean("success")) {
                Object object = new JSONObject(json).get("response");
                if (object instanceof JSONObject) {
                    // When a method is set the reply body is ignored: removals are built from
                    // mParams alone and the method returns before deleteBooksContent. A method
                    // other than the two removals yields an empty batch.
                    if (mMethod != null) {
                        if (mMethod.equals(ApiMethod.REMOVE_LIST)) {
                            handleRemoveListBooks(batch);
                        } else if (mMethod.equals(ApiMethod.REMOVE_HISTORY)) {
                            handleRemoveHistoryListBooks(batch);
                        }

                        return batch;
                    }

                    // Stays -1 when the reply has no "list"; books are then still parsed, but no
                    // link rows are inserted.
                    int localListId = -1;

                    if (((JSONObject) object).has("list")) {
                        JSONObject mainList = ((JSONObject) object).getJSONObject("list");
                        localListId = HandlerHelper.parseList(batch, mainList);
                    }

                    if (((JSONObject) object).has("books")) {
                        if (mOrder == null) {
                            // Example: local list id 7 with no order. This delete removes every
                            // BooksLists row with id_list 7, and each book in the reply is then
                            // linked to 7 again.
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(SyreliaContract.BooksLists.CONTENT_URI);
                            builder.withSelection("id_list=?", new String[]{localListId + ""});
                            batch.add(builder.build());
                        }

                        final JSONArray books = ((JSONObject) object).getJSONArray("books");

                        for (int i = 0; i < books.length(); i++) {
                            final int bookId = HandlerHelper.parseBook(batch, mContent, books.getJSONObject(i));

                            if (localListId != -1) {
                                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SyreliaContract.BooksLists.CONTENT_URI);
                                builder.withValue("id_book", bookId);
                                builder.withValue("id_list", localListId);
                                if (books.getJSONObject(i).has("date_string")) {
                                    builder.withValue("date_string", Integer.valueOf(books.getJSONObject(i).getString("date_string")));
                                }
                                batch.add(builder.build());
                            }

                        }
                    }

                    if (mBookIds != null) {
                        // In this mode the whole reply object is the new list. Its parsed id is
                        // needed before the follow-up request can add mBookIds to it.
                        int listId = HandlerHelper.parseList(batch, (JSONObject) object);

                        SyncServiceHelper.getInst().trySyncAddBooksToList(listId + "", mBookIds);
                    }

                    HandlerHelper.deleteBooksContent(batch, mOrder, mContent);
                    return batch;
                } else {
                    // Any response that is not an object is cast to an array here. Each element
                    // becomes list operations, and control falls through to the shared
                    // deleteBooksContent call after the try.
                    final JSONArray lists = (JSONArray) object;

                    for (int i = 0; i < lists.length(); i++) {
                        HandlerHelper.parseList(batch, lists.getJSONObject(i));
                    }
                }
            } else {
                HandlerHelper.handleErrors(response);
            }

        } catch (final JSONException e) {
            LogUtils.LOGE(TAG, "JSONException", e);
        }

        // Reached after the array branch, a false success flag or a JSON error, so
        // deleteBooksContent is appended in each of those cases too.
        HandlerHelper.deleteBooksContent(batch, mOrder, mContent);

        return batch;
    }

    /**
     * Deletes the given books from the Books table through the batch. Separately, it removes them
     * from history via the repository on the io scheduler; that call is subscribed here, so it
     * does not wait for the batch. When it completes, each book's progress row is replaced and the
     * home history event is posted.
     */
    private void handleRemoveHistoryListBooks(ArrayList<ContentProviderOperation> batch) {
        if (mParams == null) {
            return;
        }
        ArrayList<String> bookIds = mParams.getStringArrayList("bookIds");

        for (String bookId : bookIds) {
            String[] args = new String[]{bookId};
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newDelete(SyreliaContract.Books.CONTENT_URI);
            builder.withSelection("id=?", args);
            batch.add(builder.build());
        }
        BooksRepositoryImpl.getInstance(Utils.getContext())
                .deleteHistoryBooks(bookIds)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(new ErrorHandlingObserver<Void>("deleteHistoryBooks") {
                    @Override
                    public void onCompleted() {
                        // Reset the reading progress of the removed books
                        for (String bookId : bookIds) {
                            // Delete then insert leaves exactly one progress row per book, reset
                            // to 0.0 with -1 for the other two values.
                            DatabaseHelper.getInst().deleteBooksProgress(bookId);
                            DatabaseHelper.getInst().insertBooksProgress(bookId, 0.0, -1, -1);
                        }

                        EventBus.getDefault().post(new BaseEvent(BaseEvent.TYPE_HOME_HISTORY_LIST));
                    }
                });
    }

    /**
     * Removes the given books from a list, or the whole list when no "bookIds" are given. The list
     * id is read only from the "listId" key.
     */
    private void handleRemoveListBooks(ArrayList<ContentProviderOperation> batch) {
        if (mParams == null) {
            return;
        }

        ArrayList<String> bookIds = mParams.getStringArrayList("bookIds");
        String listId = mParams.getString("listId");

        if (bookIds != null) {
            int counter = 0;
            for (String bookId : bookIds) {
                String[] args = new String[]{bookId, listId};
                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(SyreliaContract.BooksLists.CONTENT_URI);
                builder.withSelection("id_book=? AND id_list=?", args);

                batch.add(builder.build());

                counter++;
            }

            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SyreliaContract.Lists.CONTENT_URI);
            builder.withSelection("id=?", new String[]{listId});
            // The current count is read from the database before the batch is applied. Example: a
            // list storing 10 books with 3 ids removed is updated to total_books 7.
            builder.withValue("total_books", DatabaseHelper.getInst().getListForId(listId).getBooksNr() - counter);
            batch.add(builder.build());
        } else {
            // Without book ids the whole list is removed
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(SyreliaContract.Lists.CONTENT_URI);
            builder.withSelection("id=?", new String[]{listId});
            batch.add(builder.build());

            // Deleting the list's link rows as well leaves no BooksLists entries pointing at the
            // removed list.
            ContentProviderOperation.Builder builderBooksLists = ContentProviderOperation.newDelete(SyreliaContract.BooksLists.CONTENT_URI);
            builderBooksLists.withSelection("id_list=?", new String[]{listId});
            batch.add(builderBooksLists.build());
        }
    }
}
