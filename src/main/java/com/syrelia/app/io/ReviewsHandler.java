/*
 * Turns a successful reviews reply into content provider operations. Each element of the
 * "response" array is passed to HandlerHelper.parseReview, which adds its own operations to the
 * shared list. Failed replies go to handleErrors.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class ReviewsHandler  extends SimpleJsonHandler {
    private static final String TAG = LogUtils.makeLogTag(ReviewsHandler.class);

    @Override
    public ArrayList<ContentProviderOperation> parse(String response) {
        ArrayList<ContentProviderOperation> reviewsList = Lists.newArrayList();
        try{
            JSONObject responseJd = new JSONObject(response);
            if(responseJd.getBoolean("success")){
                JSONArray reviewsJds = responseJd.getJSONArray("response");

                for(int i = 0; i < reviewsJds.length(); ++i){
                    JSONObject reviewJd = reviewsJds.getJSONObject(i);
                    // Every review uses the same shared sdfHMS formatter, and parseReview appends
                    // to reviewsList in array order.
                    HandlerHelper.parseReview(reviewsList, reviewJd, Utils.sdfHMS);
                }
             } else {
                //error
                HandlerHelper.handleErrors(responseJd);
            }
        } catch (JSONException e) {
            // Only JSONException is caught. Reviews parsed before the failing element stay in the
            // returned list, so a partial batch can be returned.
            LogUtils.LOGE(TAG, "JSONException", e);
        }
        return reviewsList;
    }
}
