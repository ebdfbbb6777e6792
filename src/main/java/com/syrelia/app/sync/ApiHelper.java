/*
 * Sends Volley requests through one shared queue built on an OkHttpStack, giving each a retry
 * policy and queuing it only for auth-exempt endpoints or when a token is stored.
 */
package com.syrelia.app.sync;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.utils.cache.OkHttpStack;

public class ApiHelper {
    private static final int TIMEOUT_MS = 10000;

    private static ApiHelper mHelper;

    private RequestQueue mRequestQueue = null;

    private ApiHelper() {
        mRequestQueue = Volley.newRequestQueue(Utils.getContext(), new OkHttpStack());
    }

    /**
     * Created lazily on first call; later calls return the same instance, so all callers share one
     * request queue.
     */
    public static ApiHelper getInst() {
        if (mHelper == null) {
            mHelper = new ApiHelper();
        }
        return mHelper;
    }

    public void execute(Request<?> request) {
        LogUtils.LOGE("ApiHelper", request.getUrl() + " <==== URL");

        String targetUrl = request.getUrl();
        // Volley grows the timeout by twice its current value on each retry, so attempts wait 10
        // s, 30 s, 90 s and so on, for up to five retries after the first try.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 5, 2.0F));

        // Requests other than login, registration and password recovery need an auth token
        if (targetUrl.contains(ApiMethod.LOGIN.getDescription()) || targetUrl.contains(ApiMethod.LOGIN_FACEBOOK.getDescription())
                || targetUrl.contains(ApiMethod.REGISTER.getDescription()) || targetUrl.contains(ApiMethod.RESET_PASSWORD.getDescription())
                || !TextUtils.isEmpty(UserUtils.getAuthToken())) {
            // The exemption is a substring match on the URL, so any URL containing "users/login"
            // passes; a request that fails the check is never queued and neither of its listeners
            // runs.
            mRequestQueue.add(request);
        }
    }
}
