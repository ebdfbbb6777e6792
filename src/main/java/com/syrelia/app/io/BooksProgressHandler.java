/*
 * Handles the server's answer to a reading-progress upload by working directly on the database
 * through DatabaseHelper, using values from the request Bundle. It returns an empty batch in every
 * case.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.os.Bundle;

import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class BooksProgressHandler extends SimpleJsonHandler {
    private static final String TAG = LogUtils.makeLogTag(BooksProgressHandler.class);

    /**
     * Must hold bookId, progress, a_index and a_position; missing numeric keys read as 0, and a
     * null Bundle fails on a successful response.
     */
    private Bundle mParams = null;

    public BooksProgressHandler(Bundle b) {
        mParams = b;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            JSONObject response = new JSONObject(json);

            LogUtils.LOGE(TAG, "Response: " + json);
            // On failure nothing is done here, not even error handling, so the stored progress
            // entry for the book stays.
            Boolean success = response.getBoolean("success");
            if (success) {
                // apply the accepted progress locally and drop the pending progress entry
                DatabaseHelper.getInst().updateBookProgress(mParams.getString(
                        "bookId"),
                        mParams.getDouble("progress"),
                        mParams.getInt("a_index"),
                        mParams.getInt("a_position"));

                DatabaseHelper.getInst().deleteBooksProgress(mParams.getString("bookId"));
            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONException", e);
        }
        return batch;
    }
}
