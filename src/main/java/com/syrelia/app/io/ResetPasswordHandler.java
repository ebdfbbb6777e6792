/*
 * Handles a password reset reply by broadcasting ACTION_RESET_PASSWORD within the app on success,
 * or by passing the reply to HandlerHelper.handleErrors on failure. It has no database work and
 * returns null.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.content.Intent;

import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;

import org.json.me.JSONObject;

public class ResetPasswordHandler extends SimpleJsonHandler {
    public static final String ACTION_RESET_PASSWORD = "com.appsrise.syrelia.action.RESET_PASSWORD";

    public ResetPasswordHandler() {
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.getBoolean("success")){
                Intent intent = new Intent(ACTION_RESET_PASSWORD);
                intent.setPackage(Utils.getContext().getPackageName());
                Utils.getContext().sendBroadcast(intent);

            } else {
                HandlerHelper.handleErrors(jsonObject);
            }
        } catch (Exception  e) {
            // Because the catch covers every Exception, parse errors and broadcast failures alike
            // end here with only a log entry.
            LogUtils.LOGE(TAG, "Exception", e);

        }

        return null;
    }
}
