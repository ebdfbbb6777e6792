/*
 * Completes a login. On success, the user details are parsed and the auth token and user id from
 * the "response" object are saved through UserUtils. A package-limited ACTION_LOGIN broadcast
 * follows.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.content.Intent;

import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;

import org.json.me.JSONObject;

public class LoginHandler extends SimpleJsonHandler {

    public static final String ACTION_LOGIN = "com.appsrise.syrelia.action.LOGIN";

    public LoginHandler() {
        super();
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        try {
            JSONObject response = new JSONObject(json);
            if (response.getBoolean("success")) {

                JSONObject jsonResponse = response.getJSONObject("response");

                HandlerHelper.parseUserDetails(jsonResponse);
                String userId = jsonResponse.getString("userId");

                // Both values are stored before the broadcast, so receivers can read them when
                // they react to it.
                UserUtils.setAuthToken(jsonResponse.getString("token"));
                UserUtils.setUserId(userId);

                Intent intent = new Intent(ACTION_LOGIN);
                intent.setPackage(Utils.getContext().getPackageName());
                Utils.getContext().sendBroadcast(intent);
            } else {
                HandlerHelper.handleErrors(response);
            }
        } catch (final Exception e) {
            LogUtils.LOGE(TAG, "Exception", e);
        }

        // Always returns null rather than an empty list, so callers get no batch from this
        // handler.
        return null;
    }

}
