/*
 * Applies ad configuration from a JSON response to the AdUtils singleton rather than to the
 * database. It stores the ad group name, clears the existing ad settings, then adds one AdSetting
 * for each array entry. The returned batch stays empty.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.io.model.AdSetting;
import com.syrelia.app.utils.AdUtils;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class AdSettingsHandler extends SimpleJsonHandler {
    private static final String TAG = LogUtils.makeLogTag(AdSettingsHandler.class);

    public AdSettingsHandler() {
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            JSONObject response = new JSONObject(json);
            Boolean success = response.getBoolean("success");
            if (success) {
                JSONObject responseObject = response.getJSONObject("response");

                String name = responseObject.getString("name");
                // The group name is set before the array is read, so it is kept even if reading
                // "adsettings" then fails.
                AdUtils.getInst().setAdGroup(name);

                JSONArray settingsArray = responseObject.getJSONArray("adsettings");
                // Clearing happens only after the array has been read, so a missing "adsettings"
                // key leaves the old settings in place. An entry that fails mid-loop leaves the
                // entries before it already added.
                AdUtils.getInst().clearAds();
                for (int j = 0; j < settingsArray.length(); j++) {
                    parseAdSetting(settingsArray.getJSONObject(j), batch);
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

    /**
     * Each field is copied only when its key is present and not null, so absent keys keep the
     * AdSetting defaults. The setting is registered even if every key is missing.
     */
    private void parseAdSetting(JSONObject adItem, ArrayList<ContentProviderOperation> batch) {
        AdSetting adSetting = new AdSetting();

        if (!adItem.isNull("ad_key"))
            adSetting.setAdKey(adItem.getString("ad_key"));

        if (!adItem.isNull("pages_skip_firstread"))
            adSetting.setPagesSkipFirstRead(adItem.getInt("pages_skip_firstread"));

        if (!adItem.isNull("page_shift"))
            adSetting.setPageShift(adItem.getInt("page_shift"));
        if (!adItem.isNull("page_counter"))
            adSetting.setPageCounter(adItem.getInt("page_counter"));
        if (!adItem.isNull("keep_pages"))
            adSetting.setKeepPages(adItem.getInt("keep_pages"));

        if (!adItem.isNull("appear_delay"))
            adSetting.setAppearDelay(adItem.getInt("appear_delay"));

        AdUtils.getInst().addAdSetting(adSetting);
    }
}
