/*
 * Handles a user details reply. On success it gives the "response" object to
 * HandlerHelper.parseUserDetails, then broadcasts ACTION_USER within the app. On failure it passes
 * the reply to handleErrors.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.content.Intent;

import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class UserHandler extends SimpleJsonHandler {
    public  static final String ACTION_USER ="com.appsrise.syrelia.action.USER";

    public UserHandler() {
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String response) {
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        try {
            JSONObject responseJd = new JSONObject(response);
            if(responseJd.getBoolean("success")){
                JSONObject user = responseJd.getJSONObject("response");
                // Runs before the broadcast, so receivers of ACTION_USER are notified only after
                // parseUserDetails has returned. A JSONException from it skips the broadcast.
                HandlerHelper.parseUserDetails(user);
                Intent intent = new Intent(ACTION_USER);
                intent.setPackage(Utils.getContext().getPackageName());
                Utils.getContext().sendBroadcast(intent);
            } else {
                HandlerHelper.handleErrors(responseJd);
            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }
        // Always returns an empty list. The user details are handled by parseUserDetails, not
        // through operations.
        return operations;
    }


}
