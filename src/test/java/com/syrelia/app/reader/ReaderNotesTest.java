/*
 * Tests bookmarks, notes and highlights in the reader, built on the ReaderSteps helpers. Most
 * tests change state through taps, dialogs or the side menu, then read the server's lists for book
 * 1 directly to see what was sent. Some seed a highlight or a reading position from a second
 * session of the same user, so the reader must load them on open. Offline steps turn the network
 * off and expect queued changes to reach the server once it is back.
 */
package com.syrelia.app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelia.app.R;
import com.syrelia.app.pageturner.activity.PageTurnerPrefsActivity;
import com.syrelia.app.pageturner.activity.ReadingActivity;
import com.syrelia.app.utils.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Bookmarks, notes and highlights, the side menu and the preferences in the reader: R7-R9, R11 of JOBS.md. */
@RunWith(RobolectricTestRunner.class)
public class ReaderNotesTest extends ReaderSteps {

    /**
     * The JSON key inside the response equals the path segment, so one name serves both; the lists
     * are always those of book 1.
     */
    private JSONArray serverList(String what) throws Exception {
        return host.call("GET", what + "/1?session_token=" + UserUtils.getAuthToken(), null)
                .getJSONObject("response").getJSONArray(what);
    }

    @Test
    public void addsAndRemovesABookmarkAndQueuesItOffline() throws Exception {
        open("1");
        // A tap at 0.9 of the width moves one page forward before the bookmark is set.
        tap(0.9f);
        host.click(R.id.bookmark);
        JSONArray marks = serverList("bookmarks");
        assertEquals(1, marks.length());
        // The index is the one the reader is at after the forward tap.
        assertEquals("1", marks.getJSONObject(0).getString("index"));
        assertEquals(View.VISIBLE, host.view(R.id.reader_bookmark_thumb).getVisibility());
        host.click(R.id.bookmark);
        assertEquals(0, serverList("bookmarks").length());
        assertEquals(View.GONE, host.view(R.id.reader_bookmark_thumb).getVisibility());
        // With the network off, the bookmark must not reach the server; the check after
        // reconnecting expects it to be sent then, with the index of the page reached by the
        // second tap.
        host.network(false);
        tap(0.9f);
        host.click(R.id.bookmark);
        assertEquals(0, serverList("bookmarks").length());
        host.network(true);
        marks = serverList("bookmarks");
        assertEquals(1, marks.length());
        assertEquals("2", marks.getJSONObject(0).getString("index"));
    }

    /** A tap on the text at offset. */
    private void tapText(int offset) {
        TextView inner = book().getInnerView();
        // Fractions of the view, since touch takes fractions. x is the left padding plus the
        // glyph's horizontal position, plus 3 px to land inside the glyph. y is the line's
        // baseline minus 3 px, so the tap lands on the letters rather than below them.
        float x = (inner.getTotalPaddingLeft() + inner.getLayout().getPrimaryHorizontal(offset) + 3) / inner.getWidth();
        float y = (inner.getTotalPaddingTop() + inner.getLayout().getLineBaseline(inner.getLayout().getLineForOffset(offset)) - 3f)
                / inner.getHeight();
        touch(inner, x, y, x, y);
    }

    /** The highlighted text on the page ("" without a highlight). */
    private String highlighted() {
        Spanned page = (Spanned) book().getInnerView().getText();
        BackgroundColorSpan[] spans = page.getSpans(0, page.length(), BackgroundColorSpan.class);
        // A page is expected to carry at most one highlight span.
        assertTrue(spans.length <= 1);
        return spans.length == 0 ? "" : page.subSequence(page.getSpanStart(spans[0]), page.getSpanEnd(spans[0])).toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // taps are placed on the text by its real layout
    public void notesTheSelectedTextAndHighlightsIt() throws Exception {
        // Larger type makes chapter two take two pages, so positions inside a chapter differ from
        // offsets on the page.
        bigType();
        open("1");
        tap(0.9f);
        // The server stores chapter positions, which are the page's start in the chapter plus the
        // offset on the page.
        int start = book().getStartOfCurrentPage();
        String page = book().getInnerView().getText().toString();
        // Selects from the page start to the first newline, that is, the first line.
        int from = 0, to = page.indexOf('\n');
        select(from, to).getMenu().performIdentifierAction(R.id.text_select_add, 0);
        host.settle();
        ((EditText) host.view(R.id.create_note_edittext)).setText("Why?");
        host.click(R.id.create_note_finish_button);
        assertTrue(host.current() instanceof ReadingActivity);
        JSONObject note = serverList("highlights").getJSONObject(0);
        assertEquals("Why?", note.getString("note_text"));
        assertEquals(start + from, note.getInt("start_position"));
        assertEquals(start + to, note.getInt("end_position"));
        assertEquals(page.substring(from, to), highlighted());
        // Offset 2 is inside the highlight. The tap opens an options dialog with three items, and
        // the check that follows shows that item 0 removes the highlight.
        tapText(from + 2);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, options.getListView().getCount());
        options.getListView().performItemClick(null, 0, 0);
        host.settle();
        assertEquals("", highlighted());
    }

    @Test
    public void sideMenuListsBookmarksAndNotesAndGoesToThem() throws Exception {
        bigType();
        // The note is seeded from a second session at positions 240 to 250 in chapter index 1.
        host.call("POST", "highlight?session_token=" + otherDevice(), "{\"book_id\":\"1\",\"index\":1,"
                + "\"start_position\":240,\"end_position\":250,\"progress\":60,\"note_text\":\"Nightfall\"}");
        open("1");
        tap(0.9f);
        host.click(R.id.bookmark);
        tap(0.1f);
        host.click(R.id.sidebar);
        ListView list = host.view(R.id.reading_sidemenu_listview);
        // Bookmarks are listed first, and only one exists. It was set at 1/0 after one forward
        // tap; the tap back returns to 0/0, so the jump to 1/0 is a real move.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        assertEquals("1/0", book().getIndex() + "/" + book().getProgressPosition());
        assertTrue(((ReadingActivity) host.current()).isSideMenuHidden());
        host.click(R.id.sidebar);
        host.click(R.id.reading_sidemenu_notes_button);
        list = host.view(R.id.reading_sidemenu_listview);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        // Position 240 falls on chapter one's second page, which begins at 229.
        assertEquals("1/229", book().getIndex() + "/" + book().getProgressPosition());
        host.click(R.id.sidebar);
        host.click(R.id.reading_sidemenu_notes_button);
        list = host.view(R.id.reading_sidemenu_listview);
        list.getChildAt(0).findViewById(R.id.item_book_marker).performClick();
        list.getChildAt(0).findViewById(R.id.image_edit).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.dialog_rename_edittext)).setText("At nightfall");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("At nightfall", serverList("highlights").getJSONObject(0).getString("note_text"));
        list.getChildAt(0).findViewById(R.id.image_delete).performClick();
        host.settle();
        // Deleting the note empties both the side list and the server's list.
        assertEquals(0, list.getCount());
        assertEquals(0, serverList("highlights").length());
    }

    @Test
    public void preferencesApplyWhenBackInTheBook() {
        ReadingActivity reader = open("1");
        // At the default type size the book has four pages.
        assertEquals("1 / 4", text(R.id.pageNumberView));
        shadowOf(reader).clickMenuItem(R.id.settings);
        host.settle();
        PageTurnerPrefsActivity prefs = host.current();
        ListView list = prefs.getListView();
        // Preferences are found by key rather than by position; the click toggles
        // show_page_numbers.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && "show_page_numbers".equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        back();
        // Going back gives a new ReadingActivity instance, and it shows no page number.
        assertNotEquals(reader, host.current());
        assertTrue(host.current() instanceof ReadingActivity);
        assertEquals("", text(R.id.pageNumberView));
    }

    @Test
    public void storedNoteShowsOverItsWordsOnThePageTheBookOpensAtAndAcrossThePageBreak() throws Exception {
        bigType();
        String other = otherDevice();
        host.call("POST", "highlight?session_token=" + other, "{\"book_id\":\"1\",\"index\":1,"
                + "\"start_position\":220,\"end_position\":242,\"progress\":60,\"note_text\":\"Nightfall\"}");
        // A saved position of index 1, offset 240, from the other session makes the book open on
        // the page that starts at 229.
        host.call("POST", "books/progress?session_token=" + other,
                "{\"bookId\":\"1\",\"progress\":60,\"a_index\":1,\"a_position\":240}");
        open("1");
        assertEquals("1/229", book().getIndex() + "/" + book().getProgressPosition());
        // The note spans 220 to 242, across the page break at 229. Only the part from the break on
        // shows here, and the tap back shows the part before it.
        assertEquals("\nBy nightfall", highlighted());
        tap(0.1f);
        assertEquals("olitely.\n", highlighted());
    }

    @Test
    public void bookmarkQueuedOfflineStaysWithItsBook() throws Exception {
        // Book 2 is opened and left first, so a bookmark queued later while reading book 1 must
        // not show up when book 2 opens again.
        open("2");
        back();
        open("1");
        host.network(false);
        tap(0.9f);
        host.click(R.id.bookmark);
        back();
        back();
        open("2");
        host.click(R.id.sidebar);
        assertEquals(0, ((ListView) host.view(R.id.reading_sidemenu_listview)).getCount());
        assertEquals(View.GONE, host.view(R.id.reader_bookmark_thumb).getVisibility());
        host.network(true);
        // After reconnecting, the queued bookmark reaches book 1's list on the server.
        assertEquals(1, serverList("bookmarks").length());
    }
}
