/*
 * Sends API calls over Volley as GET, POST, PUT or DELETE requests and stores each successful
 * response in the "com.syrelia.app" content provider. Every public call builds a request from an
 * ApiMethod's description and hands it to ApiHelper, then returns at once. The response listeners
 * share one path: the optional SimpleJsonHandler parses the body into provider operations,
 * ApiUtils.parseCall gets the same list, the list goes through one applyBatch call, and a
 * loading-ended broadcast follows. Only the GET path can also post an EventBus event and show
 * server-error messages; the other verbs just log failures.
 */
package com.syrelia.app.sync;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syrelia.app.io.SimpleJsonHandler;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.utils.ApiUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.me.JSONObject;

/**
 * Singleton that turns API calls into network requests and writes each parsed response into the
 * "com.syrelia.app" provider as a single batch.
 */
public class SyncHelper {
    private static final String TAG = LogUtils.makeLogTag(SyncHelper.class);
    /**
     * Sent as the User-Agent header on every request through the getHeaders overrides below,
     * joining a fixed app token with the device's http.agent system property.
     */
    public static final String USER_AGENT = "syrelia/3.2.1 " + System.getProperty("http.agent");
    /**
     * Created lazily by getInst and kept for the life of the process.
     */
    private static SyncHelper mSyncHelper;

    /**
     * Sentinel for the event argument: when it is passed, a successful GET never posts to the
     * EventBus.
     */
    public static final int NO_EVENT = -999;

    /**
     * Returns the same instance on every call after the first has created it.
     */
    public static SyncHelper getInst() {
        if (mSyncHelper == null) {
            mSyncHelper = new SyncHelper();
        }
        return mSyncHelper;
    }

    /**
     * Private so that instances come only from getInst.
     */
    private SyncHelper() {
    }

    /**
     * Passes NO_EVENT, so callers of this overload get storage and the broadcast but no EventBus
     * event.
     */
    public void sync(final String callFingerprint, final ApiMethod method,
                     final SimpleJsonHandler handler, String... params) {
        sync(callFingerprint, method, handler, NO_EVENT, params);
    }

    /**
     * Issues a GET whose URL is built from the method description plus the params; the listeners
     * run later, after ApiHelper has executed the request.
     */
    public void sync(final String callFingerprint, final ApiMethod method,
                     final SimpleJsonHandler handler, final int event, String... params) {
        StringRequest request = new StringRequest(
                Request.Method.GET,
                ApiUtils.buildUrl(method.getDescription(), params),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The batch starts empty, so with a null handler an empty batch is still
                        // applied and still broadcast with batch_size 0.
                        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                        if (handler != null) {
                            batch.addAll(handler.parse(response));
                        }
                        LogUtils.LOGI(TAG, "Batch size: " + batch.size());
                        // Called after the handler's operations are in the list, so anything it
                        // adds goes through the same applyBatch call.
                        ApiUtils.parseCall(method.getDescription(), callFingerprint, batch);
                        try {
                            //number of applied operation results
                            int newData = Utils.getContext().getContentResolver()
                                    .applyBatch("com.syrelia.app", batch).length;
                            // Runs only after applyBatch returns; if it throws, the catch skips
                            // both the broadcast and the event.
                            sendLoadingBroadcast(method.getDescription(), batch.size());
                            // An event is posted only when the caller asked for one and the apply
                            // produced results; for example, event 5 with 3 operations posts
                            // BaseEvent(5), while 0 operations posts nothing.
                            if (newData > 0 && event != NO_EVENT) {
                                EventBus.getDefault().post(new BaseEvent(event));
                            }
                        } catch (RemoteException | OperationApplicationException e) {
                            LogUtils.LOGE(TAG, "Exception", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors that carry a message are reported to the user; errors without a
                        // message that carry a network response take the generic path, and errors
                        // with neither are dropped.
                        if (error != null) {
                            if (!TextUtils.isEmpty(error.getMessage())) {
                                LogUtils.LOGE("SERVICE ERROR", error.getMessage() + "  ");
                                long lastDisplayed = UserUtils.getLastSlowNetworkDialog();
                                // Limits the message dialog to once per 60 seconds: if it was last
                                // shown at 1,000,000 ms, another shows only once the clock passes
                                // 1,060,000 ms.
                                if ((lastDisplayed + (60 * 1000)) < System.currentTimeMillis()) {
                                    // The timestamp is saved before the dialog is raised, so a
                                    // burst of failed requests produces a single dialog.
                                    UserUtils.setLastSlowNetworkDialog(System.currentTimeMillis());
                                    Utils.catchServerErrorWithMessage();
                                }
                            } else if (error.networkResponse != null) {
                                LogUtils.LOGE(TAG, "ErrorResponse", error.getCause());
                                Utils.catchServerError();
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> vals = super.getHeaders();
                // Volley's default headers are an immutable empty map, so an empty or null map is
                // replaced before put; a non-empty map from the superclass is changed in place.
                if (vals == null || vals.values().size() == 0) {
                    vals = new HashMap<>();
                }
                vals.put("User-Agent", USER_AGENT);
                return vals;
            }
        };
        // Hands the request to ApiHelper; this method returns before any response arrives.
        ApiHelper.getInst().execute(request);
    }

    /**
     * POSTs the Bundle as a JSON body to a URL built from the method description alone; unlike
     * sync, there is no event and no user-facing error.
     */
    public void post(final String callFingerprint, final ApiMethod method,
                     final SimpleJsonHandler handler, Bundle params) {
        PostStringRequest request = new PostStringRequest(
                ApiUtils.buildPostUrl(method.getDescription()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                        if (handler != null) {
                            batch.addAll(handler.parse(response));
                        }
                        LogUtils.LOGI(TAG, "Batch size: " + batch.size());
                        ApiUtils.parseCall(method.getDescription(), callFingerprint, batch);
                        try {
                            // The result array is ignored here, so an empty batch is still
                            // broadcast as finished.
                            Utils.getContext()
                                    .getContentResolver()
                                    .applyBatch("com.syrelia.app", batch);
                            sendLoadingBroadcast(method.getDescription(), batch.size());
                        } catch (RemoteException | OperationApplicationException e) {
                            LogUtils.LOGE(TAG, "Exception", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged, with no dialog and no broadcast.
                        LogUtils.LOGE(TAG, "ErrorResponse", error.getCause());
                    }
                }, params);
        ApiHelper.getInst().execute(request);
    }

    /**
     * This PUT builds its URL the same way as post does, without path or query params; the Bundle
     * becomes the JSON body.
     */
    public void put(final String callFingerprint, final ApiMethod method,
                    final SimpleJsonHandler handler, Bundle params) {
        PutStringRequest request = new PutStringRequest(
                ApiUtils.buildPostUrl(method.getDescription()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                        if (handler != null) {
                            batch.addAll(handler.parse(response));
                        }
                        LogUtils.LOGI(TAG, "Batch size: " + batch.size());
                        ApiUtils.parseCall(method.getDescription(), callFingerprint, batch);
                        try {
                            Utils.getContext()
                                    .getContentResolver()
                                    .applyBatch("com.syrelia.app", batch);
                            sendLoadingBroadcast(method.getDescription(), batch.size());
                        } catch (RemoteException | OperationApplicationException e) {
                            LogUtils.LOGE(TAG, "Exception", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.LOGE(TAG, "ErrorResponse", error.getCause());
                    }
                }, params);
        ApiHelper.getInst().execute(request);
    }

    /**
     * This PUT builds its URL from urlParams the same way as sync does, while the Bundle still
     * becomes the JSON body.
     */
    public void put(final String callFingerprint, final ApiMethod method,
                    final SimpleJsonHandler handler, Bundle params, String... urlParams) {
        PutStringRequest request = new PutStringRequest(
                ApiUtils.buildUrl(method.getDescription(), urlParams),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                        if (handler != null) {
                            batch.addAll(handler.parse(response));
                        }
                        LogUtils.LOGI(TAG, "Batch size: " + batch.size());
                        ApiUtils.parseCall(method.getDescription(), callFingerprint, batch);
                        try {
                            Utils.getContext()
                                    .getContentResolver()
                                    .applyBatch("com.syrelia.app", batch);
                            sendLoadingBroadcast(method.getDescription(), batch.size());
                        } catch (RemoteException | OperationApplicationException e) {
                            LogUtils.LOGE(TAG, "Exception", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.LOGE(TAG, "ErrorResponse", error.getCause());
                    }
                }, params);
        ApiHelper.getInst().execute(request);
    }

    /**
     * Sends a DELETE that carries a JSON body built from the Bundle, with its URL built from
     * urlParams as in sync.
     */
    public void delete(final String callFingerprint, final ApiMethod method,
                       final SimpleJsonHandler handler, Bundle params, String... urlParams) {
        DeleteStringRequest request = new DeleteStringRequest(
                ApiUtils.buildUrl(method.getDescription(), urlParams),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                        if (handler != null) {
                            batch.addAll(handler.parse(response));
                        }
                        LogUtils.LOGI(TAG, "Batch size: " + batch.size());
                        ApiUtils.parseCall(method.getDescription(), callFingerprint, batch);
                        try {
                            Utils.getContext()
                                    .getContentResolver()
                                    .applyBatch("com.syrelia.app", batch);
                            sendLoadingBroadcast(method.getDescription(), batch.size());
                        } catch (RemoteException | OperationApplicationException e) {
                            LogUtils.LOGE(TAG, "Exception", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.LOGE(TAG, "ErrorResponse", error.getCause());
                    }
                }, params);
        ApiHelper.getInst().execute(request);
    }

    /**
     * Maps an ApiMethod to an int code; some methods share a code (SEARCH and SEARCH_W_PAGINATION
     * both give 8, GET_NOTES and GET_All_NOTES both give 19), and any method not listed gives 0.
     */
    public static int getConstantForMethod(ApiMethod method) {
        switch (method) {
            case BOOKS_LIST:
                return 9;
            case SERIES:
                return 25;
            case BOOKS_AUTHOR:
                return 4;

            case SAME_GENRE:
                return 21;
            case BOOKS_GENRE:
                return 3;

            case SAME_PUBLISHER:
                return 22;
            case BOOKS_PUBLISHER:
                return 7;

            case SAME_AUTHOR:
                return 20;

            case GET_REVIEWED_BOOKS:
                return 11;
            case GET_COMMENTED_BOOKS:
                return 10;

            case GET_NOTES:
            case GET_All_NOTES:
                return 19;

            case BOOKMARKS_FOR_BOOK:
            case GET_BOOKMARKS:
                return 5;

            case BOOKS_LATEST:
                return 1;

            case BOOKS_LAST_RATED:
                return 2;

            case BOOKS_CURRENTLY_READ:
                return 18;

            case SEARCH_W_PAGINATION:
            case SEARCH:
                return 8;

            case BOOKS_MOST_READ:
                return 6;

            case CAN_READ:
                return 23;

            case GET_HISTORY:
                return 28;

            case OFFLINE_BOOKS:
                return 29;

            case MY_RECOMMENDATIONS:
                return 30;
            default:
                return 0;
        }
    }

    //region broadcast methods
    private void sendLoadingBroadcast(String method, int batch_size) {
        // The same action is sent for every verb; receivers tell calls apart by the method
        // description extra and see how many operations were applied through batch_size.
        Bundle extras = new Bundle();
        extras.putString("com.appsrise.syrelia.extra.method", method);
        extras.putInt("batch_size", batch_size);
        Utils.sendLoadingBroadcast("com.appsrise.syrelia.action.ended", extras);
    }
    //endregion

    private class PostStringRequest extends StringRequest {
        /**
         * The Bundle is kept by reference, so its contents are read only when Volley asks for the
         * body.
         */
        private Bundle mParams;

        public PostStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Bundle params) {
            super(Method.POST, url, listener, errorListener);
            mParams = params;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            JSONObject object = new JSONObject();
            for (String key : mParams.keySet()) {
                object.put(key, mParams.get(key));
            }
            LogUtils.LOGE(SyncHelper.TAG, "[Post Request Params]: " + object.toString());
            return object.toString().getBytes();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> vals = super.getHeaders();
            if (vals == null || vals.values().size() == 0) {
                vals = new HashMap<>();
            }
            vals.put("User-Agent", USER_AGENT);
            return vals;
        }
    }

    /**
     * Same body and header handling as PostStringRequest, but sent as DELETE so that a delete call
     * can carry JSON parameters.
     */
    private class DeleteStringRequest extends StringRequest {
        private Bundle mParams;

        public DeleteStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Bundle params) {
            super(Method.DELETE, url, listener, errorListener);
            mParams = params;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            JSONObject object = new JSONObject();
            for (String key : mParams.keySet()) {
                object.put(key, mParams.get(key));
            }
            LogUtils.LOGE(SyncHelper.TAG, "[Delete Request Params]: " + object.toString());
            return object.toString().getBytes();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> vals = super.getHeaders();
            if (vals == null || vals.values().size() == 0) {
                vals = new HashMap<>();
            }
            vals.put("User-Agent", USER_AGENT);
            return vals;
        }
    }

    /**
     * Same body and header handling as PostStringRequest, sent as PUT; both put overloads use it
     * and differ only in how the URL is built.
     */
    private class PutStringRequest extends StringRequest {
        private Bundle mParams;

        public PutStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Bundle params) {
            super(Method.PUT, url, listener, errorListener);
            mParams = params;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            JSONObject object = new JSONObject();
            for (String key : mParams.keySet()) {
                object.put(key, mParams.get(key));
            }
            LogUtils.LOGE(SyncHelper.TAG, "[Put Request Params]: " + object.toString());
            return object.toString().getBytes();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> vals = super.getHeaders();
            if (vals == null || vals.values().size() == 0) {
                vals = new HashMap<>();
            }
            vals.put("User-Agent", USER_AGENT);
            return vals;
        }
    }
}
