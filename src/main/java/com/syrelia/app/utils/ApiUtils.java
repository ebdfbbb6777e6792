package com.syrelia.app.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.syrelia.app.Config;
import com.syrelia.app.io.QueryCalls;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.SyncService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Helper for easy api logic
 */
public class ApiUtils {
    private static final String TAG = LogUtils.makeLogTag(ApiUtils.class);
    /**
     * This counter is shared by every request in the process. The first envelope gets id "1".
     */
    public static AtomicInteger id = new AtomicInteger(0);

    public static String getAbsoluteUrl() {
        return Config.BASE_URL;
    }


    /**
     * Wraps the method name, a string id and the optional params in one JSON object. Returns null
     * if building the JSON fails.
     */
    public static JSONObject computeParams(ApiMethod method, JSONObject params) {
        try {
            JSONObject json = new JSONObject();
            json.put("method",method.getDescription());
            json.put("id","" + id.incrementAndGet());
            if(params != null) {
                json.put("params",params);
            }

            return json;
        } catch (JSONException e) {
           return null;
        }
    }

    /**
     * Small helper method if call has been done lately
     * @param callFingerprint hash identifying the call
     * @param ttl time to live of the last call
     * @return whether the call should be done
     */
    public static boolean shouldTryCall(String callFingerprint, long ttl) {

        boolean shouldRetry = true;

        // When offline, the call is never attempted.
        if (!Utils.isOnline()) return false;

        ContentResolver resolver = Utils.getContext().getContentResolver();
        Cursor mCursor = null;

        LogUtils.LOGI(TAG, "CallFigerprint: "+callFingerprint+
                "  "+System.currentTimeMillis());

        // Try to find last call within current time frame
        mCursor = resolver.query(SyreliaContract.Calls.CONTENT_URI, QueryCalls.PROJECTION,
                "hash=?", new String[] {callFingerprint}, "calls._id ASC");


        // A null cursor or no stored rows for this hash means the call should be made.
        if (mCursor != null) {

            if (mCursor.getCount() == 0) {
                // No call at all, just return
                mCursor.close();

            } else {

                // Find out if ttl seconds have passed
                mCursor.moveToFirst();
                // QueryCalls.TIME is the stored time in milliseconds.
                long time = mCursor.getLong(QueryCalls.TIME);

                LogUtils.LOGI(TAG, "Got time: "+time);

                mCursor.close();

                // If the time now is greater then last time plus time to live (TTL), then try again
                shouldRetry = Utils.isTimeGreater(System.currentTimeMillis(), time + ttl);

            }
        }

        return shouldRetry;
    }

    public static void parseCall(String callMethod, String fingerPrint, ArrayList<ContentProviderOperation> batch) {

        // With an empty batch nothing is recorded, so a call is logged only alongside other
        // operations.
        if (batch.size() == 0) return;

        ContentProviderOperation.Builder builder;

        // Try to find the entry where method is called
        builder = ContentProviderOperation.newUpdate(SyreliaContract.Calls.CONTENT_URI);
        // Zeroing the time of every earlier row for this method makes their hashes count as
        // expired. The update comes before the insert, so the new row keeps its timestamp.
        builder.withValue("time", 0);
        builder.withSelection("method=?", new String[] {callMethod});
        batch.add(builder.build());

        // Add a new entry with timestamp
        builder = ContentProviderOperation.newInsert(SyreliaContract.Calls.CONTENT_URI);
        builder.withValue("hash", fingerPrint);
        builder.withValue("time", System.currentTimeMillis());
        builder.withValue("method", callMethod);
        batch.add(builder.build());
    }

    /**
     * Builds an URL from pieces and adds at the end the session token if present
     * @param mainuri resource path
     * @param pieces path segments to encode and append
     * @return the absolute url
     */
    public static String buildUrl (String mainuri, String...pieces) {
        // Null pieces are skipped. URLEncoder turns "/" into %2F and spaces into "+", so each
        // piece stays one path segment.
        StringBuilder url = new StringBuilder(mainuri);
        if ((pieces != null) && (pieces.length != 0)) {
            for (int i = 0; i < pieces.length; i++) {
                if(pieces[i] != null) {
                    try {
                        String encoded = URLEncoder.encode(pieces[i], "UTF-8");
                        url.append("/").append(encoded);
                    } catch (UnsupportedEncodingException e) {
                        LogUtils.LOGE(TAG, "UTF-8 Encoding is not supported");
                    }
                }
            }
        }

        // Only an exact match on the reset-password path is sent without a session token.
        if(!mainuri.equals(ApiMethod.RESET_PASSWORD.getDescription())){
            url.append("?session_token=")
                .append(UserUtils.getAuthToken());
        }

        return getAbsoluteUrl()+url.toString();
    }

    /**
     * Building post url
     * @param resource
     * @return the absolute url with the session token
     */
    public static String buildPostUrl (String resource) {
        StringBuilder url = new StringBuilder();

        url.append(resource);

        url.append("?session_token=")
                .append(UserUtils.getAuthToken());
        return getAbsoluteUrl()+url.toString();
    }

    /**
     * Builds the intent for an api call which Service can catch
     * @param callMethod
     * @param params call param bundle
     * @return
     */
    public static Intent buildApiIntent (ApiMethod callMethod, Bundle params) {
        Intent serv = new Intent(Utils.getContext(), SyncService.class);

        // Add params to hash
        StringBuilder add = new StringBuilder();

        if (params != null) {
            for (String key: params.keySet()) {
                // The fingerprint covers each param key and value, each prefixed by its length.
                String value = String.valueOf(params.get(key));
                add.append(key.length()).append(':').append(key)
                        .append(value.length()).append(':').append(value);
            }
        }
        serv.putExtra("com.appsrise.syrelia.android.extra.CALL_ID", Utils.md5(callMethod.getDescription() + add.toString()));
        serv.putExtra("com.appsrise.syrelia.android.extra.CALL_METHOD", callMethod);
        serv.putExtra("com.appsrise.syrelia.android.extra.CALL_PARAMS", params);

        return serv;
    }
}
