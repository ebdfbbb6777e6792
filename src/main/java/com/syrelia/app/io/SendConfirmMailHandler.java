/*
 * Handles a confirmation mail reply by broadcasting ACTION_SEND_CONFIRM_MAIL within the app on
 * success, or by passing the reply to handleErrors on failure.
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

public class SendConfirmMailHandler extends SimpleJsonHandler {

    public SendConfirmMailHandler() {
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String response) {
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        try {
            JSONObject responseJd = new JSONObject(response);
            if(responseJd.getBoolean("success")){
                Intent intent = new Intent(ACTION_SEND_CONFIRM_MAIL);
                intent.setPackage(Utils.getContext().getPackageName());
                Utils.getContext().sendBroadcast(intent);
            } else {
                HandlerHelper.handleErrors(responseJd);
            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }
        // Always returns an empty list, since nothing in this handler adds operations. Callers get
        // a list, never null.
        return operations;
    }

    public  static final String ACTION_SEND_CONFIRM_MAIL ="com.appsrise.syrelia.action.SEND_CONFIRM_MAIL";
}
