/*
 * Posts user-created reviews, comments and purchase receipts to the server. Each public method
 * builds a Volley POST StringRequest whose anonymous subclass supplies a JSON body and a
 * User-Agent header, then hands it to ApiHelper.execute. A response with success true leads to
 * onSuccess, which broadcasts ACTION_POST inside this app and may finish the calling activity;
 * success false goes to HandlerHelper.handleErrors, and a Volley error shows a toast. The Activity
 * passed in stays referenced by the listeners until the response arrives.
 */
package com.syrelia.app.sync;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syrelia.app.io.HandlerHelper;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.utils.ApiUtils;
import com.syrelia.app.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.me.JSONObject;

public class PostDataHelper {
    public static final String ACTION_POST = "com.syrelia.app.sync.postdatahelper.POST_DATA";

    private static PostDataHelper postDataHelper;
    private PostDataHelper() {}

    /**
     * Created on first call and reused; the instance holds no fields, so every call behaves the
     * same.
     */
    public static PostDataHelper getInst() {
        if (postDataHelper == null) {
            postDataHelper = new PostDataHelper();
        }

        return postDataHelper;
    }

    /**
     * The bookId must be a decimal integer string, since getBody parses it and Integer.parseInt
     * throws NumberFormatException otherwise, at the point Volley builds the body.
     */
    public void createReview(final Activity act, final String bookId, final String title, final String desc, final int rating) {
        final StringRequest request = new StringRequest(Request.Method.POST, ApiUtils.buildUrl(ApiMethod.CREATE_REVIEW.getDescription()), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.LOGW("POST_REVIEW", response);

                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    onSuccess(act, ApiMethod.CREATE_REVIEW.getDescription(), true);
                    // The local link is written only after the server reports success; finish()
                    // above only schedules the activity's close, so this line still runs.
                    DatabaseHelper.getInst().linkReviewedBook(bookId, rating);
                } else {
                    HandlerHelper.handleErrors(json);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(act, "Failure 2");
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject requestResult = new JSONObject();
                requestResult.put("rating_value", rating);
                requestResult.put("review_text", desc);
                // Sent as a JSON number, not a string, so "42" becomes 42.
                requestResult.put("book_id", Integer.parseInt(bookId));
                requestResult.put("title", title);
                // getBytes() encodes the JSON text with the platform default charset.
                return requestResult.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                // Volley's base getHeaders returns an empty map that cannot be modified, so an
                // empty result is replaced with a new HashMap before the put below; a non-empty
                // map is reused and changed in place.
                if (headers == null || headers.values().size() == 0){
                    headers = new HashMap<>();
                }

                headers.put("User-Agent", SyncHelper.USER_AGENT);
                return headers;
            }
        };

        ApiHelper.getInst().execute(request);
    }

    private void onError(Activity act, String message) {
        Toast.makeText(act, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The type passed is the endpoint path, such as "reviews" or "user/subscribe", so receivers of
     * ACTION_POST get the path rather than the constant name.
     */
    private void onSuccess(Activity act, String type, boolean finish) {
        Intent intent = new Intent(ACTION_POST);
        intent.putExtra("method", type);
        // Setting the package limits delivery to receivers in the caller's own app.
        intent.setPackage(act.getPackageName());
        act.sendBroadcast(intent);

        // Reviews and comments pass true and close their screen; a purchase passes false and
        // leaves the activity open.
        if (finish) {
            act.finish();
        }
    }

    /**
     * Same flow as createReview without a rating or title, and with no local database change on
     * success.
     */
    public void createComment(final Activity act, final String bookId, final String desc) {
        final StringRequest request = new StringRequest(Request.Method.POST, ApiUtils.buildUrl(ApiMethod.CREATE_COMMENT.getDescription()), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.LOGW("POST_REVIEW", response);

                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    onSuccess(act, ApiMethod.CREATE_COMMENT.getDescription(), true);
                } else {
                    HandlerHelper.handleErrors(json);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(act, "Failure 2");
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject requestResult = new JSONObject();
                requestResult.put("comment_text", desc);
                requestResult.put("book_id", Integer.parseInt(bookId));
                return requestResult.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.values().size() == 0){
                    headers = new HashMap<>();
                }

                headers.put("User-Agent", SyncHelper.USER_AGENT);

                return headers;
            }
        };

        ApiHelper.getInst().execute(request);
    }

    public void validatePurchase(final Activity act, String productId, final String inAppPurchaseData, final String signature) {
        // productId is passed to ApiUtils.buildUrl as a second argument next to the subscribe
        // path.
        final StringRequest request = new StringRequest(Request.Method.POST, ApiUtils.buildUrl(ApiMethod.PURCHASEMENT.getDescription(), productId), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    // A confirmed purchase starts an offline-books sync, then broadcasts without
                    // closing the activity.
                    SyncServiceHelper.getInst().trySyncOfflineBooks();

                    onSuccess(act, ApiMethod.PURCHASEMENT.getDescription(), false);
                } else {
                    HandlerHelper.handleErrors(json);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(act, "Failure 2");
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject requestResult = new JSONObject();
                // The device_os value is a fixed literal; the receipt and signature are forwarded
                // unchanged.
                requestResult.put("device_os", "a");
                requestResult.put("receipt", inAppPurchaseData);
                requestResult.put("signature", signature);
                return requestResult.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.values().size() == 0){
                    headers = new HashMap<>();
                }

                headers.put("User-Agent", SyncHelper.USER_AGENT);

                return headers;
            }
        };

        ApiHelper.getInst().execute(request);
    }
}
