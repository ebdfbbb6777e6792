/*
 * Parses an EPUB file into a Book and renders each section's HTML to Spannable text with
 * HtmlSpanner, keeping at most five rendered sections keyed by href. Call initBook for the file
 * first: renderText finds images through getCurrentBook, and with no book open every image becomes
 * a transparent placeholder. The instance lock guards the book, file name and cache, but rendering
 * runs outside it, so two threads may render the same section and the later put wins. The font and
 * style setters only affect later renders, so text already cached keeps the old look until
 * invalidateCachedText.
 */
package com.syrelia.app.pageturner.view.bookview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.nightwhistler.htmlspanner.FontFamily;
import net.nightwhistler.htmlspanner.HtmlSpanner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

import static com.syrelia.app.utils.LogUtils.LOGE;
import static com.syrelia.app.utils.LogUtils.makeLogTag;

/**
 * Opens one EPUB at a time and renders its sections to Spannable text, keeping the last few
 * sections of the open book. Shared app-wide, so the reader's settings reach every BookView.
 */
@Singleton
public class TextLoader {

    private static final String TAG = makeLogTag(TextLoader.class);
    private static final int CACHE_SIZE = 5;
    /**
     * Longest side in pixels a decoded image may keep; larger images are downsampled by a power of
     * two.
     */
    private static final int MAX_IMAGE_SIZE = 2048;

    private final HtmlSpanner htmlSpanner = new HtmlSpanner();
    /**
     * Access-ordered, so a get also counts as use and the least recently read section is the one
     * evicted.
     */
    private final Map<String, Spannable> cache = new LinkedHashMap<String, Spannable>(CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Spannable> eldest) {
            // Runs after each put, so adding a sixth section drops exactly the eldest one.
            return size() > CACHE_SIZE;
        }
    };

    private String currentFile;
    private Book currentBook;

    @Inject
    public TextLoader() {
    }

    /**
     * Returns the book in the file, reading it only when another file (or none) is open.
     */
    public synchronized Book initBook(String fileName) throws IOException {
        if (currentBook == null || !fileName.equals(currentFile)) {
            // Clears the cache so sections of the previous book are never served under the same
            // hrefs; if reading then fails, no book stays open.
            closeCurrentBook();
            try (InputStream in = new FileInputStream(fileName)) {
                currentBook = new EpubReader().readEpub(in);
            }
            currentFile = fileName;
        }
        return currentBook;
    }

    public synchronized Spannable getCachedText(Resource resource) {
        return cache.get(resource.getHref());
    }

    /**
     * The section's text, from the cache or rendered and cached.
     */
    public Spannable getText(Resource resource) throws IOException {
        // Lookup and store each take the lock on their own, leaving the slow render unlocked.
        Spannable text = getCachedText(resource);
        if (text == null) {
            text = renderText(resource);
            synchronized (this) {
                cache.put(resource.getHref(), text);
            }
        }
        return text;
    }

    /**
     * Renders the section without touching the cache.
     */
    public Spannable renderText(final Resource resource) throws IOException {
        String encoding = resource.getInputEncoding() != null ? resource.getInputEncoding() : "UTF-8";
        String html = new String(resource.getData(), encoding);
        // Read once per render, so every image in the section resolves against the same book, or
        // against none.
        final Book book = getCurrentBook();
        return htmlSpanner.fromHtml(html, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                return loadImage(book, resource.getHref(), source);
            }
        });
    }

    private Drawable loadImage(Book book, String sectionHref, String source) {
        Drawable drawable = null;
        try {
            Resource image = book == null ? null : book.getResources().getByHref(resolve(sectionHref, source));
            if (image != null) {
                byte[] data = image.getData();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass only fills outWidth and outHeight, without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                // For an image 5000 pixels wide, 5000/1 and 5000/2 = 2500 exceed 2048 but 5000/4 =
                // 1250 does not, so it decodes at a sample size of 4.
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE) {
                    options.inSampleSize *= 2;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap != null) {
                    drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGE(TAG, "Could not load image " + source, e);
        }
        if (drawable == null) {
            drawable = new ColorDrawable(Color.TRANSPARENT);
        }
        // A ColorDrawable reports an intrinsic size of -1, so the placeholder gets 1x1 bounds.
        drawable.setBounds(0, 0, Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()));
        return drawable;
    }

    /**
     * The book href of src as written in the section at sectionHref: "../img/a.png" in
     * "text/ch1.xhtml" is "img/a.png".
     */
    static String resolve(String sectionHref, String src) {
        // Drops any query or fragment, then decodes percent escapes: "a%20b.png#x" becomes "a
        // b.png".
        String path = Uri.decode(src.replaceAll("[#?].*$", ""));
        Deque<String> parts = new ArrayDeque<>();
        int slash = sectionHref == null ? -1 : sectionHref.lastIndexOf('/');
        // A leading slash means the book root; otherwise the path joins the section's folder,
        // which is everything up to its last slash, or the root when there is none.
        String base = path.startsWith("/") ? "" : (slash < 0 ? "" : sectionHref.substring(0, slash + 1));
        for (String part : (base + path).split("/")) {
            // ".." drops the last folder and does nothing at the root, so "../../a.png" from
            // "ch1.xhtml" gives "a.png"; empty and "." parts are skipped.
            if ("..".equals(part)) {
                parts.pollLast();
            } else if (!part.isEmpty() && !".".equals(part)) {
                parts.addLast(part);
            }
        }
        return TextUtils.join("/", parts);
    }

    public synchronized Book getCurrentBook() {
        return currentBook;
    }

    public void setFontFamily(FontFamily fontFamily) {
        htmlSpanner.setDefaultFont(fontFamily);
    }

    public void setSerifFontFamily(FontFamily fontFamily) {
        htmlSpanner.setSerifFont(fontFamily);
    }

    public void setSansSerifFontFamily(FontFamily fontFamily) {
        htmlSpanner.setSansSerifFont(fontFamily);
    }

    public void setStripWhiteSpace(boolean stripWhiteSpace) {
        htmlSpanner.setStripExtraWhiteSpace(stripWhiteSpace);
    }

    public void setAllowStyling(boolean allowStyling) {
        htmlSpanner.setAllowStyling(allowStyling);
    }

    public void setUseColoursFromCSS(boolean useColoursFromCSS) {
        htmlSpanner.setUseColoursFromStyle(useColoursFromCSS);
    }

    /**
     * Makes sections render again with the current settings, while the book stays open.
     */
    public synchronized void invalidateCachedText() {
        cache.clear();
    }

    public synchronized void closeCurrentBook() {
        cache.clear();
        currentBook = null;
        currentFile = null;
    }
}
