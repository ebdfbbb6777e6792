// Small working replacement of the vendored json.org JSONArray: wraps Android's org.json.JSONArray and throws the
// unchecked org.json.me.JSONException.
package org.json.me;

public class JSONArray {

    final org.json.JSONArray json;

    /**
     * Package-private and wrapping only; json.org's JSONArray has public constructors, one parsing
     * JSON text.
     */
    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public Object get(int index) {
        try {
            return JSONObject.wrap(json.get(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(int index) {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int length() {
        return json.length();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
