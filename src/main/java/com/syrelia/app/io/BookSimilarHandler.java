/*
 * Parses a similar-books response into content provider operations. Same-series and same-author
 * books go through parseBook with content codes 27 and 26, and similar booklists go through a
 * separate helper. Series details and a fully empty result are reported on the EventBus, not in
 * the batch. The count field is zeroed only in the constructors, so it keeps adding up if one
 * instance parses more than once.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class BookSimilarHandler extends SimpleJsonHandler {
    private static final String TAG = LogUtils.makeLogTag(BooksHandler.class);

    private String mBookId = null;
    private String mOrder = null;
    private boolean mDeleteBooks = false;
    /**
     * Counts how many of the three lists came back present but empty; a list whose key is missing
     * or null does not count.
     */
    private int count;


    public BookSimilarHandler(String bookId, String order, boolean deleteBooks) {
        this.mBookId = bookId;
        this.mOrder = order;
        this.mDeleteBooks = deleteBooks;
        count = 0;
    }

    public BookSimilarHandler() {
        mDeleteBooks = false;
        count = 0;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            JSONObject response = new JSONObject(json);

            LogUtils.LOGE(TAG, "Response: " + json);
            Boolean success = response.getBoolean("success");
            if (success) {
                // A JSON null response skips all parsing and events. The raw text is parsed a
                // second time just for this check.
                if (!(new JSONObject(json).get("response") == JSONObject.NULL)) {
                    JSONObject responseObject = (JSONObject) response.get("response");
                    if (!responseObject.isNull("same_series") && responseObject.has("same_series")) {
                        JSONArray booksArray = (JSONArray) responseObject.get("same_series");
                        parseArray(batch, 27, booksArray);
                        LogUtils.LOGE(TAG, "same_series: " + booksArray.length());
                        if (booksArray.length() == 0) {
                            count++;
                        }
                    }
                    if (!responseObject.isNull("same_author") && responseObject.has("same_author")) {
                        JSONArray authorsArray = responseObject.getJSONArray("same_author");
                        parseArray(batch, 26, authorsArray);
                        LogUtils.LOGE(TAG, "authorsArray: " + authorsArray.length());
                        if (authorsArray.length() == 0) {
                            count++;
                        }
                    }
                    if (!responseObject.isNull("booklists") && responseObject.has("booklists")) {
                        JSONArray booklistsArray = responseObject.getJSONArray("booklists");
                        parseListArray(batch, booklistsArray);
                        LogUtils.LOGE(TAG, "booklists: " + booklistsArray.length());
                        if (booklistsArray.length() == 0) {
                            count++;
                        }
                    }
                    if (!responseObject.isNull("series") && responseObject.has("series")) {
                        JSONObject seriesObject = (JSONObject) responseObject.get("series");
                        // The series object is posted as is on the default EventBus, whether or
                        // not any books were found.
                        BaseEvent event = new BaseEvent(BaseEvent.TYPE_SIMILAR_SERIES_INFO, seriesObject);
                        EventBus.getDefault().post(event);
                    }
                    // The empty event fires only when all three lists were present and empty. For
                    // example, empty series and author lists with booklists missing leave count at
                    // 2, and nothing is posted.
                    if (count == 3) {
                        BaseEvent event = new BaseEvent(BaseEvent.TYPE_SIMILAR_EMPTY, null);
                        EventBus.getDefault().post(event);
                    }
                }
            } else {
                HandlerHelper.handleErrors(response);
            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }

        return batch;
    }

    /**
     * Each element must be an object. An element that is not ends the loop with an exception, and
     * books parsed before it stay in the batch.
     */
    private void parseArray(ArrayList<ContentProviderOperation> batch, int content, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            HandlerHelper.parseBook(batch, content, array.getJSONObject(i));
        }
    }

    private void parseListArray(ArrayList<ContentProviderOperation> batch, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            HandlerHelper.parseBooklistSimilar(batch, array.getJSONObject(i));
        }
    }
}
