package com.syrelia.app.utils;

import org.json.me.JSONObject;

/**
 * A flat JSON object of string parameters, used as a request body: toString gives
 * {"key":"value",...}.
 */
public class JsonQuery {

    private final JSONObject mJson;

    private JsonQuery(JSONObject json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }

    public static class Builder {

        private final JSONObject mJson = new JSONObject();

        public Builder addParams(String key, String value) {
            mJson.put(key, value);
            return this;
        }

        public JsonQuery build() {
            return new JsonQuery(mJson);
        }
    }
}
