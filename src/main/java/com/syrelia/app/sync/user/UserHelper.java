/*
 * Builds Volley POST StringRequests for password reset, credential login, access-token login and
 * registration. Each sends a JSON body from JsonQuery.Builder to a URL from ApiUtils.buildUrl with
 * a User-Agent header, and ApiHelper executes it. Successful responses go to the matching parser
 * handler. Password reset passes error bodies to HandlerHelper; the other three requests pass null
 * as their error listener.
 */
package com.syrelia.app.sync.user;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syrelia.app.io.HandlerHelper;
import com.syrelia.app.io.LoginHandler;
import com.syrelia.app.io.RegisterHandler;
import com.syrelia.app.io.ResetPasswordHandler;
import com.syrelia.app.sync.ApiHelper;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.SyncHelper;
import com.syrelia.app.utils.ApiUtils;
import com.syrelia.app.utils.JsonQuery;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.me.JSONObject;

/**
 * Generic helper for making user-related requests.
 */
public class UserHelper {
    private static final String TAG = LogUtils.makeLogTag(UserHelper.class);

    /**
     * Private constructor: the class only offers static methods.
     */
    private UserHelper() {
    }

    public static void resetPassword(final String email) {
        LogUtils.LOGI(TAG, "Reset password started");
        final StringRequest request = new StringRequest(Request.Method.POST, ApiUtils.buildUrl(ApiMethod.RESET_PASSWORD.getDescription()), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.LOGE("reset", "[RESPONSE]: " + response);
                ResetPasswordHandler handler = new ResetPasswordHandler();
                handler.parse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors without an HTTP response, such as a failed connection, carry no body and
                // are ignored.
                if (error.networkResponse == null) {
                    return;
                }
                HandlerHelper.handleErrors(new JSONObject(error.networkResponse.data));
            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                JsonQuery.Builder builder = new JsonQuery.Builder();
                builder.addParams("email", email);
                return builder.build().toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley's base getHeaders returns an immutable empty map, so a new HashMap is
                // made before the User-Agent header is added.
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.values().size() == 0) {
                    headers = new HashMap<String, String>();
                }
                headers.put("User-Agent", SyncHelper.USER_AGENT);

                return headers;
            }
        };
        ApiHelper.getInst().execute(request);
    }

    public static void login(final String username, final String password) {
        StringRequest request = new StringRequest(Request.Method.POST, ApiUtils.buildUrl(ApiMethod.LOGIN.getDescription()), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LoginHandler loginHandler = new LoginHandler();
                loginHandler.parse(response);
            }
        }, null) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The username is logged each time Volley builds the body.
                LogUtils.LOGI(TAG, "[LOGIN][Username]: " + username);
                JsonQuery.Builder builder = new JsonQuery.Builder();
                builder.addParams("user", username);
                builder.addParams("psw", password);
                return builder.build().toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null
                        || headers.values().size() == 0) {
                    headers = new HashMap<String, String>();
                }
                headers.put("User-Agent", SyncHelper.USER_AGENT);
                return headers;
            }
        };
        // The request is sent only while no auth token is stored; otherwise it is built and then
        // dropped.
        if(TextUtils.isEmpty(UserUtils.getAuthToken())){
            ApiHelper.getInst().execute(request);
        }
    }

    public static void loginWithFacebook(final String fbAccessToken, boolean isNewsletter) {
        LogUtils.LOGI(TAG, "Facebook login started!");
        StringRequest request = new StringRequest(Request.Method.POST, ApiUtils.buildUrl(ApiMethod.LOGIN.getDescription()), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LoginHandler loginHandler = new LoginHandler();
                loginHandler.parse(response);
            }
        }, null) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                JsonQuery.Builder builder = new JsonQuery.Builder();
                builder.addParams("accessToken", fbAccessToken);
                // The newsletter flag is sent as "1" or "0", and terms_confirmed is always "true".
                builder.addParams("newsletter", isNewsletter ? "1" : "0");
                builder.addParams("terms_confirmed", "true");
                return builder.build().toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null
                        || headers.values().size() == 0) {
                    headers = new HashMap<String, String>();
                }
                headers.put("User-Agent", SyncHelper.USER_AGENT);
                return headers;
            }
        };
        ApiHelper.getInst().execute(request);
    }

    public static void register(final String email,
                                final String password, final boolean subcribeToNewsletter) {
        LogUtils.LOGI(TAG, "Register started");
        StringRequest request = new StringRequest(Request.Method.POST, ApiUtils.buildUrl(ApiMethod.REGISTER.getDescription()), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.LOGE("RegisterResponse", response);
                RegisterHandler registerHandler = new RegisterHandler();
                registerHandler.parse(response);
            }
        }, null) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                JsonQuery.Builder builder = new JsonQuery.Builder();
                builder.addParams("user", email);
                builder.addParams("psw", password);
                builder.addParams("newsletter", subcribeToNewsletter ? "1" : "0");
                return builder.build().toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.values().size() == 0) {
                    headers = new HashMap<String, String>();
                }
                headers.put("User-Agent", SyncHelper.USER_AGENT);

                return headers;
            }
        };
        // Registration responses are kept out of Volley's cache.
        request.setShouldCache(false);
        ApiHelper.getInst().execute(request);
    }
}
