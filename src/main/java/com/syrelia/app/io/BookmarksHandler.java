/*
 * Turns a bookmark API response into content provider operations, choosing the work by the API
 * method given at construction. Removing bookmarks deletes rows and rewrites the book's bookmark
 * count, adding parses the returned bookmark, and editing updates its text. Removal and edit take
 * their ids and values from the request Bundle, not from the response. Any other method, or a
 * failed response, yields an empty batch.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.os.Bundle;

import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class BookmarksHandler extends SimpleJsonHandler {

    /**
     * Request parameters for remove and edit; when this is null, both add nothing to the batch.
     */
    private Bundle mParams;

    private ApiMethod mMethod;

    public BookmarksHandler(Bundle params, ApiMethod method) {
        mParams = params;
        mMethod = method;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            LogUtils.LOGE(TAG, "Response: " + json);
            JSONObject response = new JSONObject(json);
            Boolean success = response.getBoolean("success");
            if (success) {
                // mMethod must be non-null, since switching on a null enum throws
                // NullPointerException, which the JSONException handler does not catch.
                switch (mMethod) {
                    case REMOVE_BOOKMARKS:
                        handleRemoveBookmarks(batch);
                        break;
                    case ADD_BOOKMARK:
                        // For an add, the new bookmark comes back in the response body, and that
                        // body also supplies the book id.
                        JSONObject bookMarkObject = response.getJSONObject("response");
                        if (bookMarkObject != null) {
                            handleAddBookmark(batch, bookMarkObject);
                        }
                        break;
                    case EDIT_BOOKMARK:
                        handleUpdateBookmark(batch);
                        break;
                    default:
                        break;
                }
            } else {
                HandlerHelper.handleErrors(response);
            }
        } catch (JSONException jsonException) {
            LogUtils.LOGE(TAG, "JSONException", jsonException);
        }

        return batch;
    }

    private void handleRemoveBookmarks(ArrayList<ContentProviderOperation> batch) {
        if (mParams == null) {
            return;
        }

        // A bookmarkIds list must be present whenever the Bundle is, because the loop below
        // iterates it directly.
        ArrayList<String> bookmarkIds = mParams.getStringArrayList("bookmarkIds");
        String bookId = mParams.getString("bookId");

        String[] selectionArgs;
        Uri uri;
        ContentProviderOperation.Builder builder;
        // One delete per id, each matched on both book id and bookmark id, so a bookmark belonging
        // to another book is left alone.
        for (String bookmarkId : bookmarkIds) {
            selectionArgs = new String[]{bookId, bookmarkId};
            uri = SyreliaContract.Bookmarks.CONTENT_URI;
            builder = ContentProviderOperation.newDelete(uri);
            builder.withSelection("id_book=? AND id=?", selectionArgs);
            batch.add(builder.build());
        }

        uri = SyreliaContract.Books.CONTENT_URI;
        builder = ContentProviderOperation.newUpdate(uri);
        // The book update is added after all the deletes, so it runs last when the batch is
        // applied in order.
        builder.withSelection("id=?", new String[]{bookId});
        // The count is read from the database now, before the deletes in this batch are applied,
        // and then decreased by the number of removed ids. For example, 3 less 2 ids is stored as 1.
        int hasBookmarks = DatabaseHelper.getInst().getBookById(bookId).getBookmarksNo();
        hasBookmarks -= bookmarkIds.size();
        builder.withValue("has_bookmarks", hasBookmarks);
        batch.add(builder.build());
    }

    private void handleAddBookmark(ArrayList<ContentProviderOperation> batch, JSONObject bookmark) {
        String bookId = bookmark.getString("book_id");
        HandlerHelper.parseBookmark(batch, bookmark, bookId);
    }

    private void handleUpdateBookmark(ArrayList<ContentProviderOperation> batch) {
        if (mParams == null) {
            return;
        }

        // Only the text changes, and the row is matched by bookmark id alone; a missing "text" key
        // stores null.
        String bookmarkId = mParams.getString("bookmarkId");
        String text = mParams.getString("text");

        String[] selectionArgs = new String[]{bookmarkId};
        Uri uri = SyreliaContract.Bookmarks.CONTENT_URI;
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
        builder.withSelection("id=?", selectionArgs);
        builder.withValue("text", text);
        batch.add(builder.build());
    }
}
