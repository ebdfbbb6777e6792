// Small working replacement of htmlspanner's FontFamily: a font name with the Typeface that draws it.
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;

public class FontFamily {

    private final String name;
    private final Typeface defaultTypeface;

    public FontFamily(String name, Typeface defaultTypeface) {
        this.name = name;
        this.defaultTypeface = defaultTypeface;
    }

    public String getName() {
        return name;
    }

    public Typeface getDefaultTypeface() {
        return defaultTypeface;
    }
}
