// Small working replacement of the vendored json.org JSONTokener: the character reading CookieList and HTTPTokener use.
package org.json.me;

public class JSONTokener {

    private final String source;
    private int index;

    public JSONTokener(String source) {
        this.source = source;
    }

    /** Whether characters are left. */
    public boolean more() {
        return index < source.length();
    }

    /** The next character, or 0 at the end. */
    public char next() {
        return more() ? source.charAt(index++) : 0;
    }

    /** The next character, which must be c. */
    public char next(char c) {
        char n = next();
        if (n != c) {
            throw syntaxError("Expected '" + c + "' and instead saw '" + n + "'");
        }
        return n;
    }

    /** The trimmed text up to (not including) the delimiter or the end of the line or input. */
    public String nextTo(char delimiter) {
        int start = index;
        while (more()) {
            char c = source.charAt(index);
            if (c == delimiter || c == '\n' || c == '\r') {
                break;
            }
            index++;
        }
        return source.substring(start, index).trim();
    }

    public JSONException syntaxError(String message) {
        return new JSONException(message + " at character " + index);
    }

    @Override
    public String toString() {
        return " at character " + index + " of " + source;
    }
}
