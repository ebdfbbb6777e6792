/*
 * Mirrors a successful list edit into the local database, using the request parameters rather than
 * the reply body. Two update operations are built with the same selection and the same values, one
 * for Lists and one for PublicReadingLists, so a list stored in either table gets the same name
 * and flags. A reply with a false flag produces no operations and is not passed to handleErrors.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.os.Bundle;

import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class EditListHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(EditListHandler.class);
    /**
     * Parameters of the original edit request; they supply both the list id and the new values.
     */
    private Bundle mParams;
    private ApiMethod mMethod;

    public EditListHandler(Bundle params, ApiMethod method) {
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
                // The list id may come under either key
                String listId = mParams.getString("listId") == null ? mParams.getString("list_id") : mParams.getString("listId");

                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SyreliaContract.Lists.CONTENT_URI);
                ContentProviderOperation.Builder builderPublic = ContentProviderOperation.newUpdate(SyreliaContract.PublicReadingLists.CONTENT_URI);

                // Example: params holding list_id "42" and no listId give the selection id=42 on
                // both tables; rows with any other id are left unchanged.
                builder.withSelection("id=?", new String[]{listId});
                builderPublic.withSelection("id=?", new String[]{listId});

                // Only keys present in the request are written, so omitted fields keep their
                // stored values in both tables.
                if (mParams.containsKey("name")) {
                    builder.withValue("name", mParams.getString("name"));
                    builderPublic.withValue("name", mParams.getString("name"));
                }

                if (mParams.containsKey("is_public")) {
                    builder.withValue("is_public", mParams.getInt("is_public"));
                    builderPublic.withValue("is_public", mParams.getInt("is_public"));
                }

                if (mParams.containsKey("is_followed")) {
                    builder.withValue("is_followed", mParams.getInt("is_followed"));
                    builderPublic.withValue("is_followed", mParams.getInt("is_followed"));
                }

                batch.add(builder.build());
                batch.add(builderPublic.build());
            }
        } catch (final JSONException e) {
            LogUtils.LOGE(TAG, "JSONException", e);
        }
        return batch;
    }
}
