/*
 * Handles a JSON response by writing its text payload to the private app file agb.html, replacing
 * any earlier copy. No provider operations are produced, so the returned batch is always empty. A
 * response without success is passed to the shared error helper.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class AGBHandler extends SimpleJsonHandler {
    private static final String TAG = LogUtils.makeLogTag(AGBHandler.class);

    public AGBHandler() {
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            JSONObject response = new JSONObject(json);
            // Any exception while reading the response ends in the catch blocks below, and the
            // empty batch is still returned.
            Boolean success = response.getBoolean("success");
            if (success) {
                JSONObject responseObject = response.getJSONObject("response");
                String txt = responseObject.getString("text");

                FileOutputStream outputStream = null;
                try {
                    // The text is encoded with the platform default charset. A write failure is
                    // only printed, and the finally block closes the stream if the write threw
                    // before the close.
                    outputStream = Utils.getContext().openFileOutput("agb.html", Context.MODE_PRIVATE);
                    outputStream.write(txt.getBytes());
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                HandlerHelper.handleErrors(response);
            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Exception", e);
        }
        return batch;
    }
}
