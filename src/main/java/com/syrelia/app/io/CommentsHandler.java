/*
 * Converts a successful comments reply into database operations. Each element of the "response"
 * array goes to HandlerHelper.parseComment, which appends to the shared batch using the
 * Utils.sdfHMS date format.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class CommentsHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(CommentsHandler.class);

    public CommentsHandler() {
        super();
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            JSONObject response = new JSONObject(json);
            if (response.getBoolean("success")) {
                JSONArray responseObject = response.getJSONArray("response");
                for ( int i = 0; i < responseObject.length(); i++) {
                    JSONObject comment = responseObject.getJSONObject(i);
                    HandlerHelper.parseComment(batch, comment, Utils.sdfHMS);
                }

            } else {
                // A false flag adds no operations; the reply goes to HandlerHelper.handleErrors
                // instead.
                HandlerHelper.handleErrors(response);
            }
        } catch (final JSONException e) {
            // Operations added for comments parsed before the failure stay in the batch and are
            // still returned.
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }

        return batch;
    }

}
