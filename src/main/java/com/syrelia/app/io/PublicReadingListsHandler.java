/*
 * Builds provider operations from a successful public-reading-lists reply. The batch may start
 * with a delete on the PublicReadingLists content URI, followed by whatever
 * HandlerHelper.parsePublicReadingList appends for each element of the response array. A failed
 * reply goes to HandlerHelper.handleErrors. JSON that cannot be parsed is logged, and an empty or
 * partial batch is returned.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class PublicReadingListsHandler extends SimpleJsonHandler {

    /**
     * When true, the batch starts with a delete on the whole PublicReadingLists URI with no
     * selection.
     */
    private boolean mDelete;

    public PublicReadingListsHandler(int type, boolean delete) {
        mDelete = delete;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            final JSONObject rootNode = new JSONObject(json);
            LogUtils.LOGE(TAG, "Response: " + json);
            if (rootNode.getBoolean("success")) {
                if (mDelete) {
                    // Delete old entries
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newDelete(SyreliaContract.PublicReadingLists.CONTENT_URI);
                    // Inserting at index 0 keeps the delete first. ContentResolver.applyBatch runs
                    // operations in list order, so the operations added after it are not removed
                    // by it.
                    batch.add(0, builder.build());
                }

                // Fill content provider operations list
                final JSONArray response = rootNode.getJSONArray("response");
                for (int i = 0; i < response.length(); i++) {
                    final JSONObject booklistJson = response.getJSONObject(i);
                    HandlerHelper.parsePublicReadingList(batch, booklistJson);
                }
            } else {
                HandlerHelper.handleErrors(rootNode);
            }
        } catch (JSONException e) {
            // Json could not be parsed
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }
        return batch;
    }
}
