/*
 * Displays an EPUB in an inner TextView, one page of a section at a time or a whole section when
 * scrolling. Every navigation goes through goTo: it shows the text at once when it is available,
 * or queues a load on the shared loader thread, which opens the book, renders the section and
 * posts the result back. loadRequest lets only the latest request be shown. display and relayout
 * paginate with StaticLayout and show a page with highlight spans. A separate thread then counts
 * the book's pages, guarded by countRequest, and fireProgress reports progress to every listener.
 */
package com.syrelia.app.pageturner.view.bookview;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.syrelia.app.pageturner.dto.HighLight;
import com.syrelia.app.pageturner.dto.TocEntry;
import com.syrelia.app.pageturner.view.HighlightManager;
import com.syrelia.app.utils.Utils;

import net.nightwhistler.htmlspanner.FontFamily;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import roboguice.RoboGuice;

import static com.syrelia.app.utils.LogUtils.LOGE;
import static com.syrelia.app.utils.LogUtils.makeLogTag;

/**
 * Shows an EPUB one page at a time (a whole section when scrolling) in an inner TextView, which
 * holds exactly the text shown. Sections are read and rendered off the UI thread by the shared
 * TextLoader and cut into pages with StaticLayout for the view's size, margins, font, text size and
 * line spacing; a background pass cuts every section to number the pages. An index is a spine
 * index, a position a character offset in that section's rendered text.
 */
public class BookView extends FrameLayout {

    private static final String TAG = makeLogTag(BookView.class);
    /**
     * A single worker thread shared by the class, so section loads from all BookViews run one at a
     * time, in the order they were queued.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    @Inject
    private TextLoader textLoader;
    @Inject
    private HighlightManager highlightManager;

    private final List<BookViewListener> listeners = new ArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final TextView innerView;
    private TextSelectionCallback selectionCallback;

    private String fileName;
    private String bookIdOnServer;
    private Book book;
    private List<Resource> spine;
    /**
     * Each section's size from the EPUB, at least 1. totalSize is their sum. Together they weigh
     * sections for percentages.
     */
    private long[] sectionSizes;
    private long totalSize;

    /**
     * Where restore() opens the book, set through setIndex and setPosition before anything is
     * loaded.
     */
    private int targetIndex;
    private int targetPosition;
    /**
     * -1 while no section is shown.
     */
    private int index = -1;
    private Spannable sectionText;
    /**
     * Start offset of each page in sectionText. The first is always 0, because paginate adds it
     * and scrolling uses a single page at 0.
     */
    private List<Integer> pageOffsets;
    private int pageIndex;
    /**
     * Raised by every goTo and by clear. A loaded section is shown only if its request number
     * still matches, so a newer navigation wins over an older, slower load.
     */
    private int loadRequest;
    private boolean loading;

    /**
     * Volatile because the counting thread reads it to give up when a newer count or clear has
     * raised it.
     */
    private volatile int countRequest;
    private boolean counting;
    /**
     * Page start offsets of every section from the last finished count, null until then.
     * sectionLengths holds the matching text lengths.
     */
    private List<List<Integer>> bookPageOffsets;
    private int[] sectionLengths;
    /**
     * -1 while the pages are not counted.
     */
    private int totalPages = -1;

    private int textSize = 16;
    private int lineSpacing;
    private int horizontalMargin;
    private int verticalMargin;
    private boolean scrolling;

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        innerView = new TextView(context);
        // These settings make the TextView lay lines out the same way as the StaticLayout in
        // paginate, which uses no font padding. That way the page breaks computed there match the
        // lines actually shown.
        innerView.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 23) {
            innerView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            innerView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        }
        if (Build.VERSION.SDK_INT >= 28) {
            innerView.setFallbackLineSpacing(false);
        }
        innerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        addView(innerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes the app-wide TextLoader and HighlightManager, which the reader configures.
     */
    public void init() {
        // textLoader and highlightManager stay null until this runs, so it must come before
        // loading or showing anything.
        RoboGuice.getInjector(getContext()).injectMembers(this);
    }

    public void addListener(BookViewListener listener) {
        listeners.add(listener);
    }

    public void setTextSelectionCallback(TextSelectionCallback callback) {
        selectionCallback = callback;
    }

    /**
     * The callback runs the selection menu; the TextSelectionCallback hears when it opens and closes.
     */
    public void setCustomSelectionActionModeCallback(final ActionMode.Callback callback) {
        innerView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The wrapped callback decides whether the menu is shown; the selection callback
                // is told in either case.
                boolean show = callback.onCreateActionMode(mode, menu);
                if (selectionCallback != null) {
                    selectionCallback.onTextSelected();
                }
                return show;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(mode);
                if (selectionCallback != null) {
                    selectionCallback.onCABDismissed();
                }
            }
        });
    }

    /**
     * Also gets the touches on the text, which it takes from the text view only when they turned
     * the page, so selecting text keeps working.
     */
    @Override
    public void setOnTouchListener(final OnTouchListener listener) {
        super.setOnTouchListener(listener);
        innerView.setOnTouchListener(listener == null ? null : new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The load request and position are read before the listener runs. If either
                // changed, the touch turned the page or started a load, and the event is consumed.
                // Otherwise false is returned, so the TextView handles the touch and selection
                // keeps working.
                int request = loadRequest;
                int position = getProgressPosition();
                boolean used = listener.onTouch(BookView.this, event);
                return used && (request != loadRequest || position != getProgressPosition());
            }
        });
    }

    public TextView getInnerView() {
        return innerView;
    }

    public void setBookIdOnServer(String bookIdOnServer) {
        this.bookIdOnServer = bookIdOnServer;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public Book getBook() {
        return book;
    }

    /**
     * The sections shown: the spine's, or one title page for a book without a spine.
     */
    public List<Resource> getSpine() {
        // Before a book is open this is an empty list, not null.
        return spine == null ? Collections.<Resource>emptyList() : spine;
    }

    public List<TocEntry> getTableOfContents() {
        if (book == null) {
            return null;
        }
        List<TocEntry> entries = new ArrayList<>();
        // The tree is flattened depth first, so a chapter is followed by its subchapters before
        // the next chapter.
        for (TOCReference ref : tocReferences()) {
            String href = ref.getResource() == null ? null : ref.getResource().getHref();
            // A resource href "ch2.xhtml" with fragment "sec3" becomes "ch2.xhtml#sec3". An entry
            // without a resource gets a null href.
            if (href != null && ref.getFragmentId() != null) {
                href += "#" + ref.getFragmentId();
            }
            entries.add(new TocEntry(ref.getTitle(), href));
        }
        return entries;
    }

    private List<TOCReference> tocReferences() {
        List<TOCReference> result = new ArrayList<>();
        // Needs an open book; getTableOfContents checks for one before calling.
        collect(book.getTableOfContents().getTocReferences(), result);
        return result;
    }

    private static void collect(List<TOCReference> refs, List<TOCReference> result) {
        for (TOCReference ref : refs) {
            result.add(ref);
            collect(ref.getChildren(), result);
        }
    }

    // ---- appearance: each change lays the current section out again

    public void setTextSize(int textSize) {
        if (textSize != this.textSize) {
            this.textSize = textSize;
            // The position is read before the size changes, because in scrolling mode it comes
            // from the current layout. relayout then returns to the page holding that offset.
            int position = getProgressPosition();
            innerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            relayout(position);
        }
    }

    /**
     * Extra line spacing in percent of the line height.
     */
    public void setLineSpacing(int lineSpacing) {
        if (lineSpacing != this.lineSpacing) {
            this.lineSpacing = lineSpacing;
            int position = getProgressPosition();
            // The multiplier from spacing(): a line spacing of 20 gives 1.2.
            innerView.setLineSpacing(0, spacing());
            relayout(position);
        }
    }

    public void setFontFamily(FontFamily fontFamily) {
        Typeface typeface = fontFamily == null ? null : fontFamily.getDefaultTypeface();
        // Only a real change of typeface lays the section out again.
        if (!Objects.equals(typeface, innerView.getTypeface())) {
            int position = getProgressPosition();
            innerView.setTypeface(typeface);
            relayout(position);
        }
    }

    /**
     * In dp.
     */
    public void setHorizontalMargin(int margin) {
        if (margin != horizontalMargin) {
            horizontalMargin = margin;
            applyMargins();
        }
    }

    /**
     * In dp.
     */
    public void setVerticalMargin(int margin) {
        if (margin != verticalMargin) {
            verticalMargin = margin;
            applyMargins();
        }
    }

    private void applyMargins() {
        int position = getProgressPosition();
        // The inner view's padding draws the margins. pageWidth subtracts the same horizontal
        // padding, so paginated lines fit the shown width.
        innerView.setPadding(px(horizontalMargin), px(verticalMargin), px(horizontalMargin), px(verticalMargin));
        relayout(position);
    }

    public void setEnableScrolling(boolean scrolling) {
        if (scrolling != this.scrolling) {
            // The position is read before the mode flips, since it comes from the scroll offset in
            // scrolling mode and from the page offset otherwise.
            int position = getProgressPosition();
            this.scrolling = scrolling;
            // Resets the scroll so the section doesn't stay scrolled when paging takes over.
            innerView.scrollTo(0, 0);
            relayout(position);
        }
    }

    public void setTextColor(int color) {
        innerView.setTextColor(color);
    }

    public void setLinkColor(int color) {
        innerView.setLinkTextColor(color);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Deferred with post so that it runs after this size change, with the new width and height
        // in place.
        post(new Runnable() {
            @Override
            public void run() {
                relayout();
            }
        });
    }

    private int px(int dp) {
        // For example, 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private float spacing() {
        // A line spacing of 0 gives 1.0 and 50 gives 1.5.
        return 1 + lineSpacing / 100f;
    }

    private int pageWidth() {
        return getWidth() - 2 * px(horizontalMargin);
    }

    /**
     * The bottom margin is at least the reader's page-number strip laid over the foot of the page: two
     * lines at the text size, with font padding.
     */
    private int pageHeight() {
        Paint.FontMetricsInt font = innerView.getPaint().getFontMetricsInt();
        // The bottom reserves the larger of the margin and the strip. For example, at height 1920
        // with a 30 px margin and a font height of 60, the strip is 120, so the page height is
        // 1920 - 30 - 120 = 1770.
        return getHeight() - px(verticalMargin) - Math.max(px(verticalMargin), 2 * (font.bottom - font.top));
    }

    // ---- loading

    public void setIndex(int index) {
        // Only stored; nothing is loaded until restore or update runs.
        targetIndex = index;
    }

    public void setPosition(int position) {
        targetPosition = position;
    }

    /**
     * Opens the book at the index and position last set.
     */
    public void restore() {
        goTo(targetIndex, targetPosition, -1, false);
    }

    /**
     * Shows the current page again (with the current highlights), or starts loading the book.
     */
    public void update() {
        if (sectionText != null) {
            // Showing the page again rebuilds its spans from the HighlightManager's current list.
            showPage();
        } else if (!loading) {
            restore();
        }
    }

    public void navigateTo(int index, int position) {
        goTo(index, position, -1, false);
    }

    public void navigateToPercentage(int percentage) {
        if (sectionSizes == null) {
            return;
        }
        // Converts the percentage to a share of the total size, then walks the sections,
        // subtracting their sizes. With sizes 100, 300 and 600, 50% gives 500: after 100 and 300
        // there are 100 left in section 2, a fraction of 100/600, about 0.17. The last section
        // keeps any remainder, and Math.min caps the fraction at 1.
        double rest = percentage / 100.0 * totalSize;
        int section = 0;
        while (section < sectionSizes.length - 1 && rest >= sectionSizes[section]) {
            rest -= sectionSizes[section++];
        }
        goTo(section, 0, Math.min(1, rest / sectionSizes[section]), false);
    }

    public void pageDown() {
        if (sectionText == null) {
            return;
        }
        // The order is: scroll within the section, then the next page, then the start of the next
        // section. On the last page of the last section nothing happens.
        if (scrolling && innerView.canScrollVertically(1)) {
            scrollPage(1);
        } else if (!scrolling && pageIndex + 1 < pageOffsets.size()) {
            pageIndex++;
            showPage();
            fireProgress();
        } else if (index + 1 < spine.size()) {
            goTo(index + 1, 0, -1, false);
        }
    }

    public void pageUp() {
        if (sectionText == null) {
            return;
        }
        if (scrolling && innerView.canScrollVertically(-1)) {
            scrollPage(-1);
        } else if (!scrolling && pageIndex > 0) {
            pageIndex--;
            showPage();
            fireProgress();
        } else if (index > 0) {
            // lastPage is true, so paging back lands on the end of the previous section, not its
            // start.
            goTo(index - 1, 0, -1, true);
        }
    }

    private void scrollPage(int direction) {
        Layout layout = innerView.getLayout();
        // The scroll stops once the text's end reaches the bottom of the page area, and stays at 0
        // when the text is shorter than a page.
        int max = layout == null ? 0 : Math.max(0, layout.getHeight() - pageHeight());
        innerView.scrollTo(0, Math.max(0, Math.min(max, innerView.getScrollY() + direction * pageHeight())));
        fireProgress();
    }

    public boolean isAtStart() {
        // With nothing loaded, the view counts as both at the start and at the end.
        return sectionText == null || (index <= 0 && pageIndex == 0
                && !(scrolling && innerView.canScrollVertically(-1)));
    }

    public boolean isAtEnd() {
        return sectionText == null || (index >= spine.size() - 1 && pageIndex >= pageOffsets.size() - 1
                && !(scrolling && innerView.canScrollVertically(1)));
    }

    /**
     * Forgets the book, before another one is opened in this view.
     */
    public void clear() {
        // Raising both counters makes any load or count still running drop its result when it
        // posts back.
        loadRequest++;
        countRequest++;
        loading = false;
        counting = false;
        book = null;
        spine = null;
        sectionSizes = null;
        sectionText = null;
        pageOffsets = null;
        index = -1;
        bookPageOffsets = null;
        sectionLengths = null;
        totalPages = -1;
        innerView.setText("");
    }

    public void releaseResources() {
        clear();
        textLoader.closeCurrentBook();
    }

    /**
     * Shows section index at position (or at fraction of its text, or on its last page) at once when
     * its text is at hand, otherwise after loading it; only the latest request is shown.
     */
    private void goTo(int section, final int position, final double fraction, final boolean lastPage) {
        // Nothing happens without a file name, so setFileName must come first.
        if (fileName == null) {
            return;
        }
        // Each call takes a new number, and only the load holding the latest number shows its
        // text.
        final int request = ++loadRequest;
        if (book != null) {
            section = Math.max(0, Math.min(section, spine.size() - 1));
            // Only the current text or the loader's cache is used here; anything else is read on
            // the loader thread.
            Spannable text = section == index ? sectionText : textLoader.getCachedText(spine.get(section));
            if (text != null) {
                loading = false;
                // On this direct path parseEntryStart fires only when the section changes; on the
                // loading path it always fires.
                if (section != index) {
                    for (BookViewListener listener : listeners) {
                        listener.parseEntryStart(section);
                    }
                }
                display(section, text, position, fraction, lastPage);
                return;
            }
        }
        loading = true;
        for (BookViewListener listener : listeners) {
            // Before the book is open the section has not been clamped to the spine, so Math.max
            // keeps a negative index out of the call.
            listener.parseEntryStart(Math.max(0, section));
        }
        // The section and the file name are copied into finals for the background task. The file
        // is later compared with the view's current file name.
        final int wanted = section;
        final String file = fileName;
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                load(request, file, wanted, position, fraction, lastPage);
            }
        });
    }

    /**
     * Runs on the loader thread.
     */
    private void load(final int request, final String file, int section, final int position,
                      final double fraction, final boolean lastPage) {
        try {
            // Listener calls are posted to the UI thread; the loader thread never calls listeners
            // itself.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BookViewListener listener : listeners) {
                        listener.readingFile();
                    }
                }
            });
            // Every background load goes through initBook, even when the book is already open in
            // the view.
            final Book opened = textLoader.initBook(file);
            final List<Resource> sections = sectionsOf(opened);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The opened book is adopted only if none is open yet and the view still shows
                    // the same file. This step checks the file, not the request number.
                    if (book == null && file.equals(fileName)) {
                        open(opened, sections);
                    }
                    for (BookViewListener listener : listeners) {
                        listener.renderingText();
                    }
                }
            });
            // Clamped to the opened book's sections, because the view's spine may not have been
            // set when goTo ran.
            final int shown = Math.max(0, Math.min(section, sections.size() - 1));
            // The section is rendered here, off the UI thread.
            final Spannable text = textLoader.getText(sections.get(shown));
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the latest request displays its text; older results are dropped.
                    if (request == loadRequest) {
                        loading = false;
                        display(shown, text, position, fraction, lastPage);
                    }
                }
            });
        } catch (final Exception e) {
            LOGE(TAG, "Could not open " + file, e);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Errors from requests that have since been replaced are not reported.
                    if (request == loadRequest) {
                        loading = false;
                        for (BookViewListener listener : listeners) {
                            listener.errorOnBookOpening(e.toString());
                        }
                    }
                }
            });
        }
    }

    private static List<Resource> sectionsOf(Book book) {
        List<Resource> sections = new ArrayList<>();
        for (SpineReference ref : book.getSpine().getSpineReferences()) {
            if (ref.getResource() != null) {
                sections.add(ref.getResource());
            }
        }
        // A book without spine resources gets one generated title page, with the escaped title as
        // a heading and the first author (or "Unknown author"). This way the view always has at
        // least one section.
        if (sections.isEmpty()) {
            String author = "Unknown author";
            if (!book.getMetadata().getAuthors().isEmpty()) {
                Author first = book.getMetadata().getAuthors().get(0);
                author = first.getFirstname() + " " + first.getLastname();
            }
            String title = book.getTitle() == null ? "" : book.getTitle();
            String html = "<h1>" + TextUtils.htmlEncode(title) + "</h1><p>" + TextUtils.htmlEncode(author) + "</p>";
            sections.add(new Resource(html.getBytes(StandardCharsets.UTF_8), "title-page.xhtml"));
        }
        return sections;
    }

    private void open(Book opened, List<Resource> sections) {
        book = opened;
        spine = sections;
        sectionSizes = new long[sections.size()];
        totalSize = 0;
        for (int i = 0; i < sectionSizes.length; i++) {
            // Each size is at least 1 and there is always a section, so totalSize and each section
            // size are never zero when they are divided by.
            sectionSizes[i] = Math.max(1, sections.get(i).getSize());
            totalSize += sectionSizes[i];
        }
        for (BookViewListener listener : listeners) {
            listener.bookOpened(book);
        }
    }

    private void display(int section, Spannable text, int position, double fraction, boolean lastPage) {
        boolean newSection = section != index;
        index = section;
        // The text objects are compared by identity, so moving within the same section reuses the
        // existing pageOffsets.
        if (text != sectionText) {
            sectionText = text;
            paginateSection();
        }
        if (fraction >= 0) {
            // A fraction overrides the position: 0.25 of an 8000-character text gives 2000.
            position = (int) (fraction * text.length());
        }
        // pageFor picks the last page whose start is at or before the position.
        pageIndex = lastPage ? pageOffsets.size() - 1 : pageFor(pageOffsets, position);
        showPage();
        if (scrolling) {
            // In scrolling mode the whole section is one page, so the position is reached by
            // scrolling to its line.
            scrollToOffset(lastPage ? text.length() : position);
        }
        if (newSection) {
            String title = titleOf(section);
            for (BookViewListener listener : listeners) {
                listener.parseEntryComplete(section, title);
            }
        }
        fireProgress();
        // The first display after opening starts the page count, unless a count is already
        // running.
        if (bookPageOffsets == null && !counting) {
            calculatePageNumbers();
        }
    }

    private String titleOf(int section) {
        // The title comes from the first table-of-contents entry, in depth-first order, whose
        // resource has the section's href. It is null when no entry points to the section.
        String href = spine.get(section).getHref();
        for (TOCReference ref : tocReferences()) {
            if (ref.getResource() != null && href != null && href.equals(ref.getResource().getHref())) {
                return ref.getTitle();
            }
        }
        return null;
    }

    /**
     * Scrolls, once the text is laid out, to the line holding the offset.
     */
    private void scrollToOffset(final int offset) {
        // Posted to the inner view so that it runs after the text just set has been laid out.
        innerView.post(new Runnable() {
            @Override
            public void run() {
                Layout layout = innerView.getLayout();
                if (scrolling && layout != null) {
                    int max = Math.max(0, layout.getHeight() - pageHeight());
                    // Clamped so the scroll stops once the text's end reaches the bottom of the
                    // page area.
                    innerView.scrollTo(0, Math.min(max, layout.getLineTop(layout.getLineForOffset(offset))));
                }
            }
        });
    }

    /**
     * Lays the current section out again for the present settings, keeping the position.
     */
    private void relayout() {
        relayout(getProgressPosition());
    }

    private void relayout(int position) {
        if (sectionText == null) {
            return;
        }
        // New settings change every page, so after showing the page that holds the position, the
        // book-wide count is thrown away and started again.
        paginateSection();
        pageIndex = pageFor(pageOffsets, position);
        showPage();
        if (scrolling) {
            scrollToOffset(position);
        }
        // Raising countRequest first makes a count still running with the old sizes stop and drop
        // its result.
        countRequest++;
        counting = false;
        bookPageOffsets = null;
        totalPages = -1;
        calculatePageNumbers();
        fireProgress();
    }

    private void paginateSection() {
        TextPaint paint = innerView.getPaint();
        // Image bounds decide line heights, so images are fitted before paginating. fitImages
        // changes the bounds on the span drawables themselves.
        fitImages(sectionText, pageWidth(), pageHeight(), paint);
        // In scrolling mode the section is a single page starting at 0.
        pageOffsets = scrolling ? Collections.singletonList(0)
                : paginate(sectionText, paint, pageWidth(), pageHeight(), spacing());
    }

    /**
     * Page start offsets of the text laid out in pages of the given size.
     */
    private static List<Integer> paginate(CharSequence text, TextPaint paint, int width, int height, float spacing) {
        List<Integer> pages = new ArrayList<>();
        pages.add(0);
        // Before the view has a size, the whole text counts as one page.
        if (width <= 0 || height <= 0) {
            return pages;
        }
        // Same line spacing multiplier and no font padding as the inner view, so the breaks match
        // what is shown.
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, spacing, 0, false);
        int line = 0;
        while (true) {
            // A page covers height pixels from the top of its first line. If the line holding the
            // bottom edge sticks out, it moves to the next page. With 50-pixel lines and a height
            // of 120, the line from 100 to 150 sticks out, so the next page starts with it. The
            // condition last > line keeps a line taller than the page on its own page, so the loop
            // always advances.
            int bottom = layout.getLineTop(line) + height;
            int last = layout.getLineForVertical(bottom);
            if (layout.getLineBottom(last) > bottom && last > line) {
                last--;
            }
            // The loop ends when the page reaches the last line.
            if (last + 1 >= layout.getLineCount()) {
                return pages;
            }
            line = last + 1;
            int start = layout.getLineStart(line);
            // Trailing whitespace does not get a blank page of its own.
            if (isBlank(text, start)) {
                return pages;
            }
            pages.add(start);
        }
    }

    private static boolean isBlank(CharSequence text, int from) {
        for (int i = from; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shrinks images that are larger than a page.
     */
    private static void fitImages(Spanned text, int width, int height, Paint paint) {
        // One line of font spacing is kept free, and the scale keeps the aspect ratio. A 2000 by
        // 1000 image with width 1000 and room 1500 gets a scale of 0.5, giving 1000 by 500.
        // Math.min with 1 never enlarges an image, and Math.max with 1 keeps the bounds from
        // reaching zero.
        int room = height - (int) paint.getFontSpacing();
        if (width <= 0 || room <= 0) {
            return;
        }
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            Drawable drawable = span.getDrawable();
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            if (w > 0 && h > 0) {
                float scale = Math.min(1f, Math.min(width / (float) w, room / (float) h));
                drawable.setBounds(0, 0, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)));
            }
        }
    }

    private static int pageFor(List<Integer> offsets, int position) {
        int page = 0;
        // A linear scan: a position of 0 or less gives page 0, and a position past the last page
        // start gives the last page.
        while (page + 1 < offsets.size() && offsets.get(page + 1) <= position) {
            page++;
        }
        return page;
    }

    private void showPage() {
        int start = getStartOfCurrentPage();
        // The page ends where the next page starts, or at the section's end on the last page or
        // when scrolling.
        int end = scrolling || pageIndex + 1 >= pageOffsets.size() ? sectionText.length() : pageOffsets.get(pageIndex + 1);
        // The inner view holds only this page's characters, which is why its offsets must be
        // shifted by getStartOfCurrentPage.
        SpannableStringBuilder page = new SpannableStringBuilder(sectionText, start, end);
        for (HighLight highLight : highlightManager.getHighLights(fileName)) {
            // Highlight ranges are section offsets, so they are clipped to the page and shifted. A
            // highlight from 950 to 1100 on a page from 1000 to 2000 gives 0 to 100. Highlights of
            // other sections, or ones outside the page, are skipped.
            int from = Math.max(highLight.getStart(), start) - start;
            int to = Math.min(highLight.getEnd(), end) - start;
            if (highLight.getIndex() == index && from < to) {
                page.setSpan(new BackgroundColorSpan(highLight.getColor()), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        innerView.setText(page);
    }

    // ---- page numbers and progress

    /**
     * Lays every section out in the background to count the pages.
     */
    private void calculatePageNumbers() {
        // Sizes, sections, paint and spacing are captured on the UI thread, and the paint is
        // copied, because the view may change while the count runs.
        final int width = pageWidth();
        final int height = pageHeight();
        if (book == null || width <= 0 || height <= 0) {
            return;
        }
        final int request = ++countRequest;
        counting = true;
        final List<Resource> sections = spine;
        final TextPaint paint = new TextPaint(innerView.getPaint());
        final float spacing = spacing();
        final boolean onePagePerSection = scrolling;
        for (BookViewListener listener : listeners) {
            listener.onStartCalculatePageNumbers();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<List<Integer>> offsets = new ArrayList<>();
                final int[] lengths = new int[sections.size()];
                for (int i = 0; i < sections.size(); i++) {
                    // Checked before each section, so a newer count or clear stops this one early.
                    if (request != countRequest) {
                        return;
                    }
                    // A section that fails to render counts as one page with length 0.
                    List<Integer> pages = Collections.singletonList(0);
                    try {
                        // Cached text is used when there is any; otherwise the section is rendered
                        // again here.
                        Spannable text = textLoader.getCachedText(sections.get(i));
                        if (text == null) {
                            text = textLoader.renderText(sections.get(i));
                        }
                        lengths[i] = text.length();
                        if (!onePagePerSection) {
                            fitImages(text, width, height, paint);
                            pages = paginate(text, paint, width, height, spacing);
                        }
                    } catch (Exception e) {
                        LOGE(TAG, "Could not count the pages of section " + i, e);
                    }
                    offsets.add(pages);
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if a newer count or clear came while it was being
                        // posted.
                        if (request != countRequest) {
                            return;
                        }
                        counting = false;
                        bookPageOffsets = offsets;
                        sectionLengths = lengths;
                        totalPages = 0;
                        for (List<Integer> pages : offsets) {
                            // The total is the sum of every section's page count.
                            totalPages += pages.size();
                        }
                        for (BookViewListener listener : listeners) {
                            listener.onCalculatePageNumbersComplete();
                        }
                        Utils.sendTotalPagesBroadcast(totalPages);
                        // after the listeners have had the total
                        uiHandler.post(BookView.this::fireProgress);
                    }
                });
            }
        }, "PageCounter").start();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Offset of the first character shown, -1 when nothing is shown.
     */
    public int getProgressPosition() {
        if (sectionText == null) {
            return -1;
        }
        if (scrolling) {
            Layout layout = innerView.getLayout();
            // In scrolling mode the position is the start of the line at the top of the visible
            // area.
            return layout == null ? 0 : layout.getLineStart(layout.getLineForVertical(innerView.getScrollY()));
        }
        return pageOffsets.get(pageIndex);
    }

    /**
     * What to add to an offset in the inner view's text to get the section offset.
     */
    public int getStartOfCurrentPage() {
        // When scrolling, the inner view holds the whole section, so no shift is needed.
        return sectionText == null || scrolling ? 0 : pageOffsets.get(pageIndex);
    }

    /**
     * 1-based page number in the whole book, -1 while the pages are not counted.
     */
    public int getPageNumberFor(int index, int position) {
        // With sections of 3, 5 and 2 pages, a position on the second page of section 2 gives 3 +
        // 5 + 1 + 1 = 10.
        if (bookPageOffsets == null || index < 0 || index >= bookPageOffsets.size()) {
            return -1;
        }
        int page = 0;
        for (int i = 0; i < index; i++) {
            page += bookPageOffsets.get(i).size();
        }
        return page + pageFor(bookPageOffsets.get(index), position) + 1;
    }

    public int getTotalNumberOfPages() {
        return totalPages;
    }

    /**
     * Percentage of the book before the position, weighing each section by its size in the EPUB.
     */
    public double getPercentageFor(int index, int position) {
        if (sectionSizes == null || index < 0) {
            return 0;
        }
        index = Math.min(index, sectionSizes.length - 1);
        long before = 0;
        for (int i = 0; i < index; i++) {
            before += sectionSizes[i];
        }
        long length = index == this.index && sectionText != null ? sectionText.length()
                : sectionLengths != null ? sectionLengths[index] : sectionSizes[index];
        double inSection = length > 0 ? Math.min(1, Math.max(0, position) / (double) length) : 0;
        // With sizes 100, 300 and 600, position 500 in a 1000-character section 1 gives an
        // in-section share of 0.5, so (100 + 150) / 1000 = 25%.
        return 100.0 * (before + inSection * sectionSizes[index]) / totalSize;
    }

    public double getCurrentProgress() {
        return getPercentageFor(index, getProgressPosition());
    }

    private void fireProgress() {
        double progress = getCurrentProgress();
        // The last page starts before the end of the text, so its weighted progress stays below
        // 100; at the end, 100 is reported instead.
        int percentage = isAtEnd() ? 100 : (int) progress;
        int pageNumber = getPageNumberFor(index, getProgressPosition());
        for (BookViewListener listener : listeners) {
            listener.progressUpdate(progress, percentage, pageNumber, totalPages);
        }
    }

    // ---- selection, offsets relative to the inner view's text

    public int getSelectionStart() {
        return innerView.getSelectionStart();
    }

    public int getSelectionEnd() {
        return innerView.getSelectionEnd();
    }

    public String getSelectedText() {
        // The selection may run backwards, so the ends are ordered first. No selection, or an
        // empty one, gives an empty string. Offsets are in the current page's text.
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        return start < 0 || start == end ? "" : innerView.getText().subSequence(start, end).toString();
    }
}
