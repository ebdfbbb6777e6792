/*
 * Serves search suggestions by fetching matches from the remote search endpoint and returning them
 * as a MatrixCursor whose column names are the ones Android's search framework reads. query sends
 * a Volley GET and blocks on a RequestFuture until it completes, so it must not be called on the
 * main thread, where Volley delivers its responses. insert, update, delete and getType throw
 * UnsupportedOperationException.
 */
package com.syrelia.app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.syrelia.app.Config;
import com.syrelia.app.sync.ApiHelper;
import com.syrelia.app.utils.UserUtils;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestionProvider extends ContentProvider {

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Construct a new cursor.
        String[] columnNames = {"_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data"};
        // _id and suggest_intent_data both receive the book id, and suggest_text_2 holds the
        // joined author names.
        MatrixCursor cursor = new MatrixCursor(columnNames);

        // The search text is path segment 1, so a URI with fewer than two segments gets the empty
        // cursor.
        if (uri.getPathSegments().size() > 1) {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            // Uri.encode escapes the search text for the URL path, e.g. "war peace" becomes
            // "war%20peace".
            String url = Config.BASE_URL + "search/" + Uri.encode(uri.getPathSegments().get(1)) + "?session_token=" + UserUtils.getAuthToken();
            // The future is both the success and the error listener, so future.get() either
            // returns the JSON body or throws ExecutionException.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), future, future);

            ApiHelper.getInst().execute(jsObjRequest);

            try {
                // get() waits with no timeout; a body without a "response" array throws
                // JSONException, and rows added before that stay in the cursor.
                JSONArray books = (future.get()).getJSONArray("response");

                if (books != null) {
                    for (int i = 0; i < books.length(); i++) {
                        String[] rowAdd = {books.getJSONObject(i).getString("id"), books.getJSONObject(i).getString("title"), "", books.getJSONObject(i).getString("id")};
                        for (int j = 0; j < books.getJSONObject(i).getJSONArray("authors").length(); j++) {
                            // Each name is followed by ", ", so authors A and B give "A, B, " at
                            // this point.
                            rowAdd[2] += books.getJSONObject(i).getJSONArray("authors").getJSONObject(j).getString("name") + ", ";
                        }
                        // Drop the trailing separator after the last author
                        if (rowAdd[2].endsWith(", ")) {
                            // "A, B, " becomes "A, B"; a book with no authors keeps the empty
                            // string.
                            rowAdd[2] = rowAdd[2].substring(0, rowAdd[2].length() - 2);
                        }
                        cursor.addRow(rowAdd);
                    }
                }


            } catch (InterruptedException | ExecutionException e) {

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
