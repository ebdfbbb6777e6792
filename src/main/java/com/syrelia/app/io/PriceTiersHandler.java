/*
 * Turns a successful price-tiers reply into provider operations. Each element of the response
 * array goes to HandlerHelper.parsePriceTier, which appends to the shared batch.
 * HandlerHelper.deletePriceTiers is then called on that same batch. A failed reply goes to
 * HandlerHelper.handleErrors and leaves the batch empty.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class PriceTiersHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(PriceTiersHandler.class);

    public PriceTiersHandler() {
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            final JSONObject rootNode = new JSONObject(json);
            LogUtils.LOGE(TAG, "Response: " + json);
            if (rootNode.getBoolean("success")) {
                parseArray(batch, new JSONObject(json).getJSONArray("response"));
                // This runs after every tier has been appended, so it sees the complete batch. If
                // parsing throws first, this call is skipped.
                HandlerHelper.deletePriceTiers(batch, true);
            } else {
                // Looks there were some errors...
                HandlerHelper.handleErrors(rootNode);
            }
        } catch (JSONException e) {
            // Json could not be parsed
            LogUtils.LOGE(TAG, "JSONException", e);
        }

        return batch;
    }

    /**
     * A JSONException from any element stops the loop and is caught in parse. Operations appended
     * for earlier elements stay in the batch that parse returns.
     */
    private void parseArray(ArrayList<ContentProviderOperation> batch, JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject priceTierJson = jsonArray.getJSONObject(i);
            HandlerHelper.parsePriceTier(batch, priceTierJson);
        }
    }
}
