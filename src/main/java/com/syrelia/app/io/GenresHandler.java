/*
 * Replaces the local genre table with the server's list. On success the batch starts with a delete
 * of every genre row, followed by one insert per array element built in parseGenre.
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

public class GenresHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(GenresHandler.class);

    public GenresHandler() {
        super();
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            JSONObject object = new JSONObject(json);
            if (object.getBoolean("success")) {
                // The delete has to come first in the batch so the inserts that follow land in an
                // empty table.
                batch.add(ContentProviderOperation.newDelete(SyreliaContract.Genres.CONTENT_URI).build());

                final JSONArray genres = object.getJSONArray("response");

                for (int i = 0; i < genres.length(); i++) {
                    parseGenre(batch, genres.getJSONObject(i));
                }
            } else {
                HandlerHelper.handleErrors(object);
            }

        } catch (final JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
            // Clearing the batch on any failure keeps a lone delete, or a partial set of inserts,
            // from being applied, so the stored genres survive a bad reply.
            batch.clear();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Exception", e);
            batch.clear();
        }

        return batch;
    }

    private void parseGenre(final ArrayList<ContentProviderOperation> batch,
                            final JSONObject json) {

        final ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SyreliaContract.Genres.CONTENT_URI);
        // All four columns are read with getString, so total_books and the id are passed on as
        // text.
        builder.withValue("id", json.getString("id"));
        builder.withValue("name", json.getString("name"));
        builder.withValue("total_books", json.getString("total_books"));
        builder.withValue("icon", json.getString("icon"));

        batch.add(builder.build());
    }

}
