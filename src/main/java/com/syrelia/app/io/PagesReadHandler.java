/*
 * Handles the server reply to a pages-read upload by updating the local database directly, so the
 * returned batch is always empty. If the reply succeeds and its response object has status
 * "added", DatabaseHelper marks the record with the returned hash. A failed reply goes to
 * HandlerHelper.handleErrors, and JSON that cannot be parsed is only logged.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class PagesReadHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(PagesReadHandler.class);

    public PagesReadHandler() {
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            final JSONObject rootNode = new JSONObject(json);
            LogUtils.LOGE(TAG, "Response: " + json);
            // A missing or non-boolean success key throws JSONException, which the catch below
            // logs before the empty batch is returned.
            if (rootNode.getBoolean("success")) {
                final Object responseNode = new JSONObject(json).get("response");
                // A JSON null response, or any status other than "added", leaves the database
                // untouched.
                if (responseNode != JSONObject.NULL) {
                    final JSONObject response = (JSONObject) responseNode;
                    final String status = response.getString("status");
                    if (status.equals("added")) {
                        final String hash = response.getString("hash");
                        DatabaseHelper.getInst().updatePagesReadStatus(hash, status);
                    }
                }
            } else {
                // Looks there were some errors...
                HandlerHelper.handleErrors(rootNode);
            }
        } catch (JSONException e) {
            // Json could not be parsed
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }

        return batch;
    }
}
