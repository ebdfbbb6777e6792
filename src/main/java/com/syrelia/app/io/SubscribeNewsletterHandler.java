/*
 * Handles a newsletter subscription reply. It first reads the first "code" from both the
 * "response" and "error" arrays. Three known codes count as handled and trigger an in-app
 * broadcast that carries the server's success flag. Any other reply with success false goes to
 * handleErrors.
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

public class SubscribeNewsletterHandler extends SimpleJsonHandler {
    public static final String ACTION_SUBSCRIBE_NEWSLETTER = "com.appsrise.syrelia.action.SUBSCRIBE_NEWSLETTER";

    public static final String KEY_SUBSCRIBE_NEWSLETTER_SUCCESS = "com.appsrise.syrelia.key.SUBSCRIBE_NEWSLETTER_SUCCESS";

    @Override
    public ArrayList<ContentProviderOperation> parse(String response) {
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        try {
            JSONObject jsonObject = new JSONObject(response);

            // Both codes start empty so the equals checks below are safe when an array or key is
            // missing.
            String response_code = "", error_code = "";
            try {
                // Takes only the first element's code. A missing array, an empty array or a
                // missing key leaves response_code empty.
                response_code = jsonObject.getJSONArray("response").getJSONObject(0).getString("code");
            } catch (JSONException e) {
                //do nothing
            }

            try {
                error_code = jsonObject.getJSONArray("error").getJSONObject(0).getString("code");
            } catch (JSONException e) {
                //do nothing
            }
            //error code not catched, if the error is this don't fire error
            if (
                    response_code.equals("msg_newsletter_subscribed_already") ||
                    response_code.equals("msg_newsletter_subscribed") ||
                    error_code.equals("msg_newsletter_subscribed_waiting_for_confirmation")) {
                //these are not server errors
                Intent intent = new Intent(SubscribeNewsletterHandler.ACTION_SUBSCRIBE_NEWSLETTER);
                intent.putExtra(SubscribeNewsletterHandler.KEY_SUBSCRIBE_NEWSLETTER_SUCCESS, jsonObject.getBoolean("success"));
                intent.setPackage(Utils.getContext().getPackageName());
                Utils.getContext().sendBroadcast(intent);
            }
            else if(!jsonObject.getBoolean("success")){
                HandlerHelper.handleErrors(jsonObject);
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }
        // Always empty. Nothing here adds operations.
        return operations;
    }
}
