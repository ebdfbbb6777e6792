/*
 * Reports a successful account deletion to the app through an ACTION_DELETE_ACCOUNT broadcast
 * limited to this package. A failed reply goes to HandlerHelper.handleErrors. The returned batch
 * is always empty, so the local database is not touched here.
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

public class DeleteAccountHandler extends SimpleJsonHandler {

    public static final String ACTION_DELETE_ACCOUNT = "com.appsrise.syrelia.action.DELETE_ACCOUNT";

    public DeleteAccountHandler() {
        super();
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            JSONObject response = new JSONObject(json);
            if (response.getBoolean("success")) {
                Intent intent = new Intent(ACTION_DELETE_ACCOUNT);
                intent.setPackage(Utils.getContext().getPackageName());
                // Receivers run only on success; parse errors are logged below and send nothing.
                Utils.getContext().sendBroadcast(intent);
            } else {
                HandlerHelper.handleErrors(response);
            }
        } catch (final JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }

        return batch;
    }

}
