package com.syrelia.app.pageturner;

public class TextUtil {

    private static final int MAX_LENGTH = 60;

    /**
     * Short display form of a selection or note: whitespace collapsed and, when longer than
     * MAX_LENGTH, cut at the last word boundary before it with "…" added. Null gives "".
     */
    public static String shortenText(String text) {
        if (text == null) {
            return "";
        }
        String result = text.trim().replaceAll("\\s+", " ");
        if (result.length() <= MAX_LENGTH) {
            return result;
        }
        int cut = result.lastIndexOf(' ', MAX_LENGTH);
        return result.substring(0, cut > 0 ? cut : MAX_LENGTH) + "…";
    }
}
