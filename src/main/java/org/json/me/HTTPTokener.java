/*
 * Reads one token from an HTTP header string after skipping whitespace; a token in double or
 * single quotes runs to the matching quote and may hold spaces, otherwise it ends at whitespace or
 * the end of input.
 */
package org.json.me;

public class HTTPTokener extends JSONTokener{
    public HTTPTokener(String string){
        super(string);
    }

    public String nextToken() throws JSONException{
        StringBuffer  sb;
        char     c;
        char     q;

        sb = new StringBuffer();
        do {
            c = next();
        } while (Character.isWhitespace(c));
        if (c == '"' || c == '\'') {
            q = c;
            for (;;) {
                c = next();
                // Any control character, including the end of input, means the quote was never
                // closed.
                if (c < ' ') {
                    throw syntaxError("Unterminated string.");
                }
                if (c == q) {
                    return sb.toString();
                }
                sb.append(c);
            }
        }
        for (;;) {
            if (c == 0 || Character.isWhitespace(c)) {
                return sb.toString();
            }
            sb.append(c);
            c = next();
        }
    }
}
