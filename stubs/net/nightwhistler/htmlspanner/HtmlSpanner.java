// Small working replacement of htmlspanner's HtmlSpanner: turns an (X)HTML document into a Spannable through
// android.text.Html (body only, without <head>, <style> and <script>), with the switches the reader sets: inline
// styles, colours from styles, extra blank lines, and the serif / sans-serif / other fonts for the faces Html marks.
package net.nightwhistler.htmlspanner;

import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlSpanner {

    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");
    private static final Pattern HIDDEN = Pattern.compile("(?is)<(head|style|script)\\b[^>]*>.*?</\\1\\s*>");
    private static final Pattern STYLE_ATTRIBUTE = Pattern.compile("(?i)\\sstyle\\s*=\\s*(\"[^\"]*\"|'[^']*')");

    private boolean stripExtraWhiteSpace;
    private boolean allowStyling = true;
    private boolean useColoursFromStyle = true;
    private FontFamily defaultFont;
    private FontFamily serifFont;
    private FontFamily sansSerifFont;

    public void setStripExtraWhiteSpace(boolean stripExtraWhiteSpace) {
        this.stripExtraWhiteSpace = stripExtraWhiteSpace;
    }

    public void setAllowStyling(boolean allowStyling) {
        this.allowStyling = allowStyling;
    }

    public void setUseColoursFromStyle(boolean useColoursFromStyle) {
        this.useColoursFromStyle = useColoursFromStyle;
    }

    public void setDefaultFont(FontFamily font) {
        defaultFont = font;
    }

    public void setSerifFont(FontFamily font) {
        serifFont = font;
    }

    public void setSansSerifFont(FontFamily font) {
        sansSerifFont = font;
    }

    /**
     * Renders the document; images come from the getter (which may be null).
     */
    public Spannable fromHtml(String html, Html.ImageGetter imageGetter) {
        Matcher body = BODY.matcher(html);
        if (body.find()) {
            html = body.group(1);
        }
        html = HIDDEN.matcher(html).replaceAll("");
        if (!allowStyling) {
            html = STYLE_ATTRIBUTE.matcher(html).replaceAll("");
        }
        // Rendering goes through android.text.Html, so only the tags and inline styles it knows
        // take effect, unlike the library's own tag handlers.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, imageGetter, null));
        if (!useColoursFromStyle) {
            removeSpans(text, ForegroundColorSpan.class);
            removeSpans(text, BackgroundColorSpan.class);
        }
        // TypefaceSpan(Typeface) exists only from API 28, so below that the chosen fonts are never
        // applied, unlike the library, which sets its fonts on any version.
        if (Build.VERSION.SDK_INT >= 28) {
            for (TypefaceSpan span : text.getSpans(0, text.length(), TypefaceSpan.class)) {
                FontFamily font = fontFor(span.getFamily());
                if (font != null && font.getDefaultTypeface() != null) {
                    replace(text, span, new TypefaceSpan(font.getDefaultTypeface()));
                }
            }
        }
        if (stripExtraWhiteSpace) {
            stripBlankLines(text);
        }
        return text;
    }

    private FontFamily fontFor(String family) {
        if (family == null || "monospace".equalsIgnoreCase(family)) {
            return null;
        }
        if (family.toLowerCase().startsWith("sans")) {
            return sansSerifFont;
        }
        return "serif".equalsIgnoreCase(family) ? serifFont : defaultFont;
    }

    private static void replace(SpannableStringBuilder text, Object old, Object span) {
        int start = text.getSpanStart(old);
        int end = text.getSpanEnd(old);
        int flags = text.getSpanFlags(old);
        text.removeSpan(old);
        text.setSpan(span, start, end, flags);
    }

    private static void removeSpans(SpannableStringBuilder text, Class<?> type) {
        for (Object span : text.getSpans(0, text.length(), type)) {
            text.removeSpan(span);
        }
    }

    /**
     * Keeps at most one empty line between paragraphs and none at the start or end.
     */
    private static void stripBlankLines(SpannableStringBuilder text) {
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == '\n' && (i == text.length() - 1
                    || (i >= 2 && text.charAt(i - 1) == '\n' && text.charAt(i - 2) == '\n'))) {
                text.delete(i, i + 1);
            }
        }
        while (text.length() > 0 && Character.isWhitespace(text.charAt(0))) {
            text.delete(0, 1);
        }
    }
}
