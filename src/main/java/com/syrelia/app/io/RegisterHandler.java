/*
 * Handles a registration reply by broadcasting one of two actions on success, chosen by whether
 * the server also logged the user in. On failure it passes the reply to
 * HandlerHelper.handleErrors.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.content.Intent;

import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;

import org.json.me.JSONObject;

public class RegisterHandler extends SimpleJsonHandler {
    public static final String ACTION_REGISTERED = "com.appsrise.syrelia.action.REGISTERED";
    public static final String ACTION_REGISTERED_AUTO_LOGIN = "com.appsrise.syrelia.action.REGISTERED_AUTO_LOGIN";

    public RegisterHandler() {
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.getBoolean("success")){

                // A missing auto_login key counts as false, so a reply holding only "success":
                // true sends ACTION_REGISTERED.
                boolean automatically_logged_in = (jsonObject.has("auto_login") && jsonObject.getBoolean("auto_login"));
                Intent intent =
                        automatically_logged_in ? new Intent(ACTION_REGISTERED_AUTO_LOGIN) : new Intent(ACTION_REGISTERED);
                // Restricts delivery of the broadcast to receivers inside this app's own package.
                intent.setPackage(Utils.getContext().getPackageName());
                Utils.getContext().sendBroadcast(intent);

            } else {
                HandlerHelper.handleErrors(jsonObject);
            }
        } catch (Exception  e) {
            // Any failure, including a malformed reply or a missing "success" key, is only logged,
            // and no broadcast is sent.
            LogUtils.LOGE(TAG, "Exception", e);

        }

        // Returns null rather than a list, so callers must not iterate the result without a null
        // check.
        return null;
    }
}
