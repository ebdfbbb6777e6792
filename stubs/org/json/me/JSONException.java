// Small working replacement of the vendored json.org JSONException: unchecked, as the app's parsers expect.
package org.json.me;

public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
