/*
 * Converts a successful purchase reply into an in-app broadcast instead of database operations, so
 * the returned batch is always empty. The message, ok_label and cancel_label strings of the
 * response object become the extras of an ACTION_PURCHASEMENT intent. That intent is sent through
 * LocalBroadcastManager for a registered receiver to act on. A failed reply goes to
 * HandlerHelper.handleErrors.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class PurchasementHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(PurchasementHandler.class);

    private static final String MESSAGE = "message";
    private static final String OK_LABEL = "ok_label";
    private static final String CANCEL_LABEL = "cancel_label";


    /**
     * The action that receivers must register for with LocalBroadcastManager to get the purchase
     * extras.
     */
    public static final String ACTION_PURCHASEMENT = "com.syrelia.app.PURCHASEMENT";

    public PurchasementHandler() {
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            final JSONObject rootNode = new JSONObject(json);
            if (rootNode.getBoolean("success")) {
                final JSONObject response = (JSONObject) rootNode.get("response");
                Intent intent = new Intent(ACTION_PURCHASEMENT);
                // The message value is delivered under the purchasement_url key. If any of the
                // three keys is missing, getString throws before sendBroadcast, so no intent with
                // partial extras is ever sent.
                intent.putExtra("purchasement_url", response.getString(MESSAGE));
                intent.putExtra("purchasement_ok_label", response.getString(OK_LABEL));
                intent.putExtra("purchasement_cancel_label", response.getString(CANCEL_LABEL));

                /* Keep the broadcasts within this application*/
                intent.setPackage(Utils.getContext().getPackageName());

                LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(intent);
            } else {
                // Looks there were some errors...
                HandlerHelper.handleErrors(rootNode);
            }
        } catch (JSONException e) {
            // Json could not be parsed
            LogUtils.LOGE(TAG, "JSONException", e);
        }

        return batch;
    }
}
