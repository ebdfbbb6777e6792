/*
 * Reads the book ad frequency from a successful settings reply and stores it through
 * UserUtils.setListAdFrequency. The returned batch is always empty because nothing goes to the
 * database.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;

import java.util.ArrayList;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class ListAdSettingsHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(AdSettingsHandler.class);

    public ListAdSettingsHandler() {
        super();
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            JSONObject response = new JSONObject(json);
            if (response.getBoolean("success")) {

                JSONObject settingsObject = response.getJSONObject("response");

                // The value comes from "book_ad_counter" inside the nested "response" object. If
                // reading it fails, the catch below is reached and the stored frequency is left
                // unchanged.
                int listAdFrequency = settingsObject.getInt("book_ad_counter");
                UserUtils.setListAdFrequency(listAdFrequency);
                LogUtils.LOGE(TAG, "[ListAdSettingsHandler]: ad frequency: " + listAdFrequency);
            } else {
                HandlerHelper.handleErrors(response);
            }
        } catch (final JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Exception", e);
        }

        return batch;
    }

}
