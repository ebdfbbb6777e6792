/*
 * Checks the server's reply to a push-token upload. A successful reply needs no local change, a
 * failed one goes to HandlerHelper.handleErrors, and the returned batch is always empty.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class PushTokenHandler extends SimpleJsonHandler {

    public PushTokenHandler() {
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {

        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            final JSONObject rootNode = new JSONObject(json);
            LogUtils.LOGE(TAG, "Response: " + json);
            // A missing success key throws JSONException, which is only logged below.
            if (!rootNode.getBoolean("success")) {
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
