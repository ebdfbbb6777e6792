/*
 * Reads a book served by the test server through ReadingActivity, using the ReaderSteps helpers.
 * The tests cover opening from the details screen, turning pages by tap, swipe and seek bar, and
 * display settings that lay the page out anew. They also cover sending the position and reading
 * sessions to the server, refusal when another session of the same user reads, sharing selected
 * text, and how chapters split into pages. Positions are compared as "index/offset", the chapter
 * index and the offset where the page starts in that chapter.
 */
package com.syrelia.app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;

import com.syrelia.app.R;
import com.syrelia.app.pageturner.activity.ReadingActivity;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.ui.tablet.BookActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reading a book from the server replacement: R1-R6, R10 of JOBS.md. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends ReaderSteps {

    @Test
    public void opensABookFromItsDetails() {
        ReadingActivity reader = open("1");
        assertEquals("The Salt Cartographer - The Blank Sheet", reader.getTitle().toString());
        assertTrue(book().getInnerView().getText().toString().startsWith("The Blank Sheet\n\nYsolde kept her inks"));
        assertEquals("1 / 4", text(R.id.pageNumberView));
        assertEquals("33%", text(R.id.percentageField));
        TextView inner = book().getInnerView();
        // When the action bar is visible, the text's top must sit below it.
        assertTrue(!reader.getActionBar().isShowing() || top(inner) + inner.getPaddingTop() >= reader.getActionBar().getHeight());
        File epub = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "1");
        // The book file is saved under the app's downloads directory, named by the book id, and
        // that path is recorded as the offline path.
        assertEquals(epub.getPath(), DatabaseHelper.getInst().getBookById("1").getOfflinePath());
    }

    @Test
    public void turnsPagesByTapSwipeAndSeekBar() {
        open("1");
        // A tap at the right edge and a leftward swipe each go forward one page; a tap at the left
        // edge and a rightward swipe each go back.
        tap(0.9f);
        assertEquals("2 / 4", text(R.id.pageNumberView));
        touch(book(), 0.8f, 0.5f, 0.2f, 0.5f);
        assertEquals("3 / 4", text(R.id.pageNumberView));
        assertEquals("100%", text(R.id.percentageField));
        tap(0.1f);
        assertEquals("2 / 4", text(R.id.pageNumberView));
        touch(book(), 0.2f, 0.5f, 0.8f, 0.5f);
        assertEquals("1 / 4", text(R.id.pageNumberView));
        // The center tap shows the controls. Dragging the title progress bar to 0.9 of its width
        // lands on page 3, chapter index 2.
        tap(0.5f);
        touch(host.view(R.id.titleProgress), 0.1f, 0.5f, 0.9f, 0.5f);
        assertEquals("3 / 4", text(R.id.pageNumberView));
        assertEquals(2, book().getIndex());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the page is filled by the real width of the text
    public void settingsLayThePageOutAnew() {
        ReadingActivity reader = open("1");
        tap(0.5f);
        host.click(R.id.radio_mode);
        host.click(R.id.radio_mode_night);
        assertEquals(Color.BLACK, ((ColorDrawable) host.view(R.id.fragment_reading).getBackground()).getColor());
        assertEquals(0xFFCCCCCC, book().getInnerView().getCurrentTextColor());
        host.click(R.id.radio_brightness);
        // A drag from the middle to 0.8 sets the window brightness between 0.6 and 1.
        touch(host.view(R.id.reader_brightness_seek), 0.5f, 0.5f, 0.8f, 0.5f);
        float brightness = reader.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0.6f && brightness < 1f);
        host.click(R.id.radio_font_size);
        touch(host.view(R.id.reader_font_size_seek), 0.3f, 0.5f, 1f, 0.5f);
        // A font size change recreates the activity, so the views are looked up again and the text
        // size is compared in pixels: 40 sp times scaledDensity.
        assertNotEquals(reader, host.current());
        assertEquals(40 * reader.getResources().getDisplayMetrics().scaledDensity, book().getInnerView().getTextSize(), 0.1f);
        TextView inner = book().getInnerView();
        // Offset of the last non-whitespace character. Its line's bottom must not reach the page
        // number view, so no text is hidden behind the footer.
        int last = inner.getText().toString().replaceAll("\\s+$", "").length() - 1;
        assertTrue(top(inner) + inner.getPaddingTop() + inner.getLayout().getLineBottom(inner.getLayout().getLineForOffset(last))
                <= top(host.view(R.id.pageNumberView)));
        int pages = book().getTotalNumberOfPages();
        // Night mode must survive the recreation.
        assertEquals(Color.BLACK, ((ColorDrawable) host.view(R.id.fragment_reading).getBackground()).getColor());
        tap(0.5f);
        host.click(R.id.radio_line_spacing);
        // Line spacing near its maximum must raise the multiplier above 1.5, and so the page count
        // above the one taken at the largest font.
        touch(host.view(R.id.reader_line_spacing_seek), 0.1f, 0.5f, 0.9f, 0.5f);
        assertTrue(book().getInnerView().getLineSpacingMultiplier() > 1.5f);
        assertTrue(book().getTotalNumberOfPages() > pages);
    }

    @Test
    public void keepsThePositionAndSendsItToTheServer() throws Exception {
        open("1");
        // Two forward taps reach chapter index 2. read() waits long enough for the page to count,
        // and going back sends the position.
        tap(0.9f);
        tap(0.9f);
        read();
        back();
        assertTrue(host.current() instanceof BookActivity);
        JSONObject progress = serverBook("1").getJSONObject("progress");
        assertEquals(2, progress.getInt("a_index"));
        open("1");
        // Reopening starts on the saved page.
        assertEquals("3 / 4", text(R.id.pageNumberView));
        assertEquals(2, book().getIndex());
    }

    @Test
    public void sendsPagesReadAndTheSessionOnce() throws Exception {
        open("1");
        read();
        tap(0.9f);
        read();
        back();
        back();
        List<Map<String, Object>> sessions = host.server.bookSessions();
        // Two backs end the reading session, and exactly one session with one forward page switch
        // must reach the server. The local pages-read table is empty once it has been sent.
        assertEquals(1, sessions.size());
        assertEquals("1", sessions.get(0).get("book_id"));
        assertEquals(1L, sessions.get(0).get("pageswitches_forward"));
        assertTrue(DatabaseHelper.getInst().getPagesRead().isEmpty());
        assertEquals("421", serverBook("1").getString("most_read"));
    }

    @Test
    public void refusedWhenTheUserReadsOnAnotherDevice() throws Exception {
        ReadingActivity reader = open("1");
        tap(0.9f);
        tap(0.9f);
        tap(0.1f);
        String other = otherDevice();
        // The second session may read now. The page turns that follow in this reader must bring up
        // the refusal dialog.
        assertTrue(host.call("GET", "canread?session_token=" + other, null).getBoolean("success"));
        tap(0.9f);
        tap(0.1f);
        tap(0.1f);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals("Close", refused.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Close ends the reader and returns to the book details.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(reader.isDestroyed());
        assertTrue(host.current() instanceof BookActivity);
    }

    @Test
    public void sharesTheSelectedText() {
        open("1");
        select(17, 23);
        assertTrue(host.view(R.id.reader_share).isShown());
        host.click(R.id.reader_share);
        Intent chooser = host.outside.get(host.outside.size() - 1);
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text adds the title, the author and the page position before the selected
        // word.
        assertEquals("The Salt Cartographer, Mara Linden\nPage 1 of 3 (33%)\n\nYsolde", shared);
        select(24, 28);
        assertTrue(host.view(R.id.reader_share).isShown());
    }

    @Test
    public void pagesHoldEachChapterOnceAndTurnBackToTheLastPageOfTheChapterBefore() {
        bigType();
        open("1");
        List<String> forward = new ArrayList<>();
        StringBuilder second = new StringBuilder();
        // The bound is read again on every pass. Each page's last non-whitespace line must fit in
        // the view's height minus its padding, so no text is cut off.
        for (int page = 1; page <= book().getTotalNumberOfPages(); page++) {
            assertEquals(page + " / 5", text(R.id.pageNumberView));
            TextView inner = book().getInnerView();
            int last = inner.getText().toString().replaceAll("\\s+$", "").length() - 1;
            assertTrue(inner.getLayout().getLineBottom(inner.getLayout().getLineForOffset(last))
                    <= inner.getHeight() - inner.getPaddingTop() - inner.getPaddingBottom());
            // Collects chapter index 1 across its pages; the full-text check below proves that
            // each part appears once, with nothing lost or repeated at the break.
            if (book().getIndex() == 1) second.append(inner.getText());
            forward.add(book().getIndex() + "/" + book().getProgressPosition());
            tap(0.9f);
        }
        assertEquals("[0/0, 1/0, 1/229, 2/0]", forward.toString());
        assertEquals("The Humming Road\n\nThe new road was made of packed salt, and it hummed under her boots like a plucked "
                + "string.\n\nTravellers stopped to stare at it. A tinker offered her three silver spoons for the map, and she "
                + "refused him politely.\n\nBy nightfall the road had reached a village that was not on any chart.", second.toString().trim());
        // Walks back from the last page. Each tap must return to the recorded start, so going back
        // from 2/0 lands on 1/229, the last page of the chapter before.
        for (int i = forward.size() - 2; i >= 0; i--) {
            tap(0.1f);
            assertEquals(forward.get(i), book().getIndex() + "/" + book().getProgressPosition());
        }
    }

    @Test
    public void opensAtThePositionSavedOnAnotherDevice() throws Exception {
        bigType();
        String other = otherDevice();
        host.call("POST", "books/progress?session_token=" + other,
                "{\"bookId\":\"1\",\"progress\":60,\"a_index\":1,\"a_position\":240}");
        open("1");
        // Saved offset 240 falls on the page that begins at 229, the third page at the larger
        // type.
        assertEquals("3 / 5", text(R.id.pageNumberView));
        assertEquals(1, book().getIndex());
        assertEquals(229, book().getProgressPosition());
        assertTrue(book().getInnerView().getText().toString().contains("By nightfall"));
    }
}
