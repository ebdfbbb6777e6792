/*
 * Turns a JSON topics response into content-provider operations that replace the Topics table: one
 * delete of all rows, then one insert per array element. With three topics in "response" the list
 * holds four operations. Any JSON or other exception empties the list, so callers get either the
 * full replacement or nothing.
 */
package com.syrelia.app;

import android.content.ContentProviderOperation;

import com.syrelia.app.io.HandlerHelper;
import com.syrelia.app.io.SimpleJsonHandler;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class TopicsHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(TopicsHandler.class);

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {

        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();

        try {
            JSONObject object = new JSONObject(json);
            // A missing "success" key throws JSONException, which is caught below and leaves an
            // empty list.
            if (object.getBoolean("success")) {
                // The delete is added first so that, when the batch is applied in order, old rows
                // are removed before the new ones are inserted.
                operations.add(ContentProviderOperation.newDelete(SyreliaContract.Topics.CONTENT_URI).build());

                JSONArray jsonArray = object.getJSONArray("response");
                for (int i = 0; i < jsonArray.length(); i++) {

                    parseTopic(operations, jsonArray.getJSONObject(i));
                }
            } else {
                // On failure no operations are added, so nothing in the table changes.
                HandlerHelper.handleErrors(object);
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONException", e);
            operations.clear();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Exception", e);
            operations.clear();
        }
        // When success is false the list is empty. On a parse error it is cleared, so the
        // delete is never returned without its inserts.
        return operations;
    }

    /**
     * Adds one insert for a single topic object. getString throws when any of the six keys is
     * missing, and that exception reaches parse, which then clears every operation, including
     * those for earlier topics.
     */
    private void parseTopic(ArrayList<ContentProviderOperation> operations, JSONObject item) throws JSONException {

        ContentProviderOperation.Builder builderOperation =
                ContentProviderOperation.newInsert(SyreliaContract.Topics.CONTENT_URI);

        builderOperation.withValue("id", item.getString("id"));
        builderOperation.withValue("name", item.getString("name"));
        builderOperation.withValue("hero_image", item.getString("hero_image"));
        builderOperation.withValue("icon_image", item.getString("icon_image"));
        builderOperation.withValue("cover_image", item.getString("cover_image"));
        // Position is stored as the string form of the JSON value, like every other column here.
        builderOperation.withValue("position", item.getString("position"));
        operations.add(builderOperation.build());
    }

}
