/*
 * Builds database operations for one series and its books from a reply. It can delete the series'
 * existing book links first, then add series rows, book rows and one link row per book. It reports
 * the server's book total through a local broadcast. The constructor arguments decide which series
 * id the links use and whether old links are cleared.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class SeriesListHandler extends SimpleJsonHandler {
    private static final String TAG = LogUtils.makeLogTag(SeriesListHandler.class);
    public static final String ACTION_TOTAL_BOOKS = "com.syrelia.app.TOTAL_BOOKS";
    /**
     * Content value passed on to HandlerHelper.parseBook and deleteBooksContent for every book.
     */
    private int mContent;
    /**
     * Series id written into every BooksSeries link row and used to select the rows to delete.
     */
    private String mSeriesId;
    /**
     * When true, queues a delete of this series' BooksSeries rows and is passed on to
     * deleteBooksContent.
     */
    private boolean mDeleteBooks;

    public SeriesListHandler(final int content, final String seriesId, final boolean deleteBooks) {
        mContent = content;
        mSeriesId = seriesId;
        mDeleteBooks = deleteBooks;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String response) {
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        try {
            JSONObject  jsonObject = new JSONObject(response);
            LogUtils.LOGE(TAG, "Response: "+ response);
            if(jsonObject.getBoolean("success")){
                JSONObject jsonResponse = new JSONObject(response);
                Object obj = jsonResponse.get("response");
                // Skips all series and book parsing when "response" is JSON null or not an object.
                // The total count below is still checked.
                if(obj instanceof JSONObject && obj != JSONObject.NULL) {
                    if (((JSONObject) obj).has("series")) {
                        JSONObject series = (JSONObject) ((JSONObject) obj).get("series");
                        // The delete is only queued when the reply has a "series" key. It goes
                        // before the link inserts added by parseArray, so in a batch applied in
                        // order the new links replace the old ones rather than being wiped.
                        if (mDeleteBooks) {
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newDelete(SyreliaContract.BooksSeries.CONTENT_URI);
                            builder.withSelection("id_series" + "=?", new String[]{mSeriesId});
                            operations.add(builder.build());
                        }
                        if(series != null) {
                            HandlerHelper.parseSeries(operations, series);
                        }
                    }
                    if (((JSONObject)obj).has("books")) {
                        JSONArray books = (JSONArray) ((JSONObject)obj).get("books");

                        if(books != null) {
                            parseArray(operations, books);
                            // Runs after every book and link insert has been queued, so whatever
                            // it appends comes after them in the batch.
                            HandlerHelper.deleteBooksContent(operations, "", mContent, mDeleteBooks);

                        }
                    }
                 }

                // Prefers total_books over total_records. For
                // {"total_books":"12","total_records":"40"}, the extra "total_books" is "12". With
                // only total_records it is "40". The value is always sent as a string.
                if(jsonObject.has("total_books") || jsonObject.has("total_records")){
                    Intent intent = new Intent(ACTION_TOTAL_BOOKS);
                    intent.putExtra("total_books", jsonObject.has("total_books") ?
                            jsonObject.getString("total_books") : jsonObject.getString("total_records"));
                    intent.setPackage(Utils.getContext().getPackageName());
                    // Goes through LocalBroadcastManager, so only receivers registered with that
                    // manager get it. Receivers registered with the Context, as other handlers
                    // use, do not.
                    LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(intent);
                }
            } else {
                HandlerHelper.handleErrors(jsonObject);
            }
        } catch (JSONException e) {
            // Operations queued before the error are kept and returned, so a partial batch is
            // possible.
            LogUtils.LOGE(TAG, "JSONException", e);
        }
        return operations;
    }



    /**
     * For each book, first adds the book's own operations through parseBook, then a BooksSeries
     * insert linking the returned book id to mSeriesId. Each book's operations come right before
     * its link row.
     */
    private void parseArray(ArrayList<ContentProviderOperation> operations, JSONArray books) {
        for(int i = 0; i < books.length(); ++i){
            JSONObject bookJd = books.getJSONObject(i);
            int id_book = HandlerHelper.parseBook(operations, mContent, bookJd);
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(SyreliaContract.BooksSeries.CONTENT_URI);
            builder.withValue("id_book", id_book);
            builder.withValue("id_series", mSeriesId);
            operations.add(builder.build());
        }
    }

}
