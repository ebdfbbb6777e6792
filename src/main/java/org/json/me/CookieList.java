package org.json.me;

import java.util.Iterator;

public class CookieList {
    /**
     * Convert a cookie list string (name=value pairs separated by
     * semicolons) into a JSONObject. Names and values are unescaped.
     * @param string A cookie list string
     * @return A JSONObject
     */
    public static JSONObject toJSONObject(String string)
            throws JSONException
    {
        JSONObject j;
        String p;
        String v;

        j = new JSONObject();
        JSONTokener h = new JSONTokener(string);
        while (h.more()) {
            p = h.nextTo('=');
            // Throws JSONException if the name is not followed by '='.
            h.next('=');
            v = Cookie.unescape(h.nextTo(';'));
            // Consumes the ';' separator, or the end of input after the last pair.
            h.next();
            // A repeated name replaces the earlier value.
            j.put(Cookie.unescape(p), v);
        }
        return j;
    }


    /**
     * Convert a JSONObject into a cookie list string. Null values are skipped.
     * @param j A JSONObject
     * @return A stringified cookie list.
     */
    public static String toString(JSONObject j)
            throws JSONException
    {
        Iterator  k;
        Object    p;
        StringBuffer  sb;
        boolean   separate = false;

        sb = new StringBuffer();

        for (k = j.keys(), p = null;  k.hasNext();)
        {
            p = k.next().toString();
            // For example, {a:"1", b:null, c:"2"} yields "a=1;c=2". The separate flag adds ';'
            // only between emitted pairs.
            if (!j.isNull(p.toString())) {
                if (separate)
                    sb.append(';');
                sb.append(Cookie.escape(p.toString()));
                sb.append("=");
                sb.append(Cookie.escape(j.getString(p.toString())));
                separate = true;
            }
        }
        return sb.toString();
    }
}
