// Small working replacement of the vendored json.org JSONObject: wraps Android's org.json.JSONObject, which does the
// parsing and writing (getString gives numbers and booleans as text), and throws the unchecked org.json.me.JSONException.
package org.json.me;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class JSONObject {

    /** The JSON null value; it is not a JSONObject. */
    public static final Object NULL = org.json.JSONObject.NULL;

    final org.json.JSONObject json;

    public JSONObject() {
        json = new org.json.JSONObject();
    }

    public JSONObject(String source) {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** Parses UTF-8 JSON bytes, e.g. the body of an error response. */
    public JSONObject(byte[] source) {
        this(new String(source, StandardCharsets.UTF_8));
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /** Turns Android's org.json values into this package's types. */
    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    public Object get(String key) {
        try {
            return wrap(json.get(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String key) {
        try {
            return json.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean getBoolean(String key) {
        try {
            return json.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int getInt(String key) {
        try {
            return json.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public long getLong(String key) {
        try {
            return json.getLong(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public double getDouble(String key) {
        try {
            return json.getDouble(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(String key) {
        try {
            return new JSONObject(json.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String key) {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean isNull(String key) {
        return json.isNull(key);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    public int length() {
        return json.length();
    }

    /** Stores the value (a null value removes the key); JSONObject/JSONArray values are stored as JSON. */
    public JSONObject put(String key, Object value) {
        try {
            json.put(key, value instanceof JSONObject ? ((JSONObject) value).json
                    : value instanceof JSONArray ? ((JSONArray) value).json : value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    /** Compact JSON text. */
    @Override
    public String toString() {
        return json.toString();
    }
}
