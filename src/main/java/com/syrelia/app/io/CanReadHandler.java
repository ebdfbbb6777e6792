/*
 * Turns a permission-style reply into a broadcast inside the app. A true "success" flag sends
 * ACTION_CAN_READ and any other value sends ACTION_CAN_NOT_READ. No database work is produced.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.content.Intent;

import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;

import org.json.me.JSONObject;

public class CanReadHandler extends SimpleJsonHandler {

    public static final String ACTION_CAN_READ = "com.appsrise.syrelia.action.CANREAD";
    public static final String ACTION_CAN_NOT_READ = "com.appsrise.syrelia.action.CANNOTREAD";

    public CanReadHandler() {
        super();
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        try {
            JSONObject response = new JSONObject(json);
            if (response.getBoolean("success")) {
                Intent intent = new Intent(ACTION_CAN_READ);
                // Limiting the intent to this app's package means only this app's receivers get
                // the broadcast.
                intent.setPackage(Utils.getContext().getPackageName());
                Utils.getContext().sendBroadcast(intent);
            } else {
                Intent intent = new Intent(ACTION_CAN_NOT_READ);
                intent.setPackage(Utils.getContext().getPackageName());
                Utils.getContext().sendBroadcast(intent);
            }
        } catch (final Exception e) {
            // Malformed JSON lands here, so neither broadcast is sent.
            LogUtils.LOGE(TAG, "Exception", e);
        }
        // The empty list signals to the caller that there is nothing to apply to the database.
        return new ArrayList<>();
    }

}
