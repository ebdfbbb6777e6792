/*
 * Tests of the bookmarks and notes screens opened from the drawer. Each test logs in, adds entries
 * through SyncServiceHelper as the reader would, and opens the list with open, which also expands
 * the first book; rows are then found by their packed position. Results are checked in the rows'
 * texts, in the local content provider, and in the server's own answers fetched by get with the
 * stored token. Offline cases switch the host's network off, expect deletions to wait in the
 * BookmarksToAdd table, and use host.until to wait until that queue is empty once back online.
 */
package com.syrelia.app.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.utils.UserUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Jobs E1-E6: my bookmarks and notes by book, opening the reader at them, renaming and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksNotesTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void bookmarksByBookOpenTheReaderAtTheBookmark() throws Exception {
        login();
        // a bookmark made in the reader: book 3, spine index 4, position 120, page 42
        SyncServiceHelper.getInst().trySyncAddBookmark("3", 4, 120, 0.3, "Ferry at dawn", 42);
        ExpandableListView list = open(R.id.bookmarks);
        assertEquals("The Glass Ferry", text(group(list, 0), R.id.text_title));
        // The singular form is checked here; the deletion test checks the plural, 2 bookmarks.
        assertEquals("1 bookmark", text(group(list, 0), R.id.bookmark_no));
        assertEquals("Ferry at dawn", text(child(list, 0, 0), R.id.bookmark_text));
        // The progress shown is the last argument, 42, as 42% or 42.0%; the regex accepts either.
        assertTrue(text(child(list, 0, 0), R.id.bookmark_progress).matches("42(\\.0)?%"));
        assertReaderOpensAt(list, "3", 4, 120);
    }

    @Test
    public void renamedBookmarkReachesTheServerAndTheList() {
        login();
        SyncServiceHelper.getInst().trySyncAddBookmark("3", 4, 120, 0.3, "Ferry at dawn", 42);
        ExpandableListView list = open(R.id.bookmarks);
        // an empty name is refused and nothing is sent
        android.app.Dialog dialog = edit(list, "");
        assertEquals(host.app.getString(R.string.please_fill_the_fields), ShadowToast.getTextOfLatestToast());
        // The dialog stays open after the refusal, so the same dialog is filled in again and
        // submitted.
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.bookmarkTitleEditText)).setText("Ferry at dusk");
        dialog.findViewById(R.id.submitButton).performClick();
        host.settle();

        // The new name must reach the server's list, the row on screen and the local Bookmarks
        // table, so the rename is checked in all three places.
        assertTrue(get("books/with-bookmarks/0/20").contains("Ferry at dusk"));
        assertEquals("Ferry at dusk", text(child(list, 0, 0), R.id.bookmark_text));
        try (Cursor c = host.app.getContentResolver().query(SyreliaContract.Bookmarks.CONTENT_URI,
                new String[]{"text"}, null, null, null)) {
            // moveToFirst is asserted so that an empty table fails here rather than at getString.
            assertTrue(c.moveToFirst());
            assertEquals("Ferry at dusk", c.getString(0));
        }
    }

    @Test
    public void deletedBookmarkLeavesTheServerAndTheList() {
        login();
        SyncServiceHelper.getInst().trySyncAddBookmark("3", 4, 120, 0.3, "Ferry at dawn", 42);
        SyncServiceHelper.getInst().trySyncAddBookmark("3", 6, 80, 0.3, "The storm", 60);
        ExpandableListView list = open(R.id.bookmarks);
        // Two bookmarks of one book fall into one group, counted in the plural.
        assertEquals("2 bookmarks", text(group(list, 0), R.id.bookmark_no));
        // Each call deletes the first child of group 0, so two calls remove both; once the last
        // one goes, the book's group goes too.
        delete(list);
        assertEquals("1 bookmark", text(group(list, 0), R.id.bookmark_no));
        delete(list);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        // Once the book has no bookmarks, the server's answer must hold no bookmarks key at all.
        assertFalse(get("books/with-bookmarks/0/20").contains("\"bookmarks\""));
    }

    @Test
    public void bookmarksDeletedOfflineAreQueuedAndSentOnceOnline() {
        login();
        SyncServiceHelper.getInst().trySyncAddBookmark("3", 4, 120, 0.3, "Ferry at dawn", 42);
        SyncServiceHelper.getInst().trySyncAddBookmark("3", 6, 80, 0.3, "The storm", 60);
        ExpandableListView list = open(R.id.bookmarks);
        host.network(false);
        // offline a bookmark does not open: the no-internet alert shows
        list.performItemClick(child(list, 0, 0), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // No started activity shows that the reader was not opened.
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        delete(list);
        delete(list);
        // until polls the queue count, since the queueing need not be finished when delete
        // returns; both deletions must wait there.
        host.until(() -> count(SyreliaContract.BookmarksToAdd.CONTENT_URI) == 2);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        // The server still holds the bookmark, so the list has emptied on the device before the
        // server knows.
        assertTrue(get("books/with-bookmarks/0/20").contains("Ferry at dawn"));

        // back online the queue is sent
        host.network(true);
        // Back online, the queue must empty first; the next wait then repeats the HTTP request
        // until the server's list has lost its bookmarks.
        host.until(() -> count(SyreliaContract.BookmarksToAdd.CONTENT_URI) == 0);
        host.until(() -> !get("books/with-bookmarks/0/20").contains("\"bookmarks\""));
        assertEquals(0, count(SyreliaContract.Bookmarks.CONTENT_URI));
        // Picking the entry again and looking up the list view anew checks a freshly opened list,
        // not the one already on screen.
        pick(R.id.bookmarks);
        assertEquals(0, host.<ExpandableListView>view(R.id.expandable).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aBookmarkDeletedOfflineStaysOffItsOwnBookWhenTheListReloads() {
        login();
        SyncServiceHelper.getInst().trySyncAddBookmark("5", 4, 50, 0.3, "The ledger", 20);
        host.settle();
        SyncServiceHelper.getInst().trySyncAddBookmark("3", 4, 120, 0.3, "Ferry at dawn", 42);
        host.settle();
        SyncServiceHelper.getInst().trySyncAddBookmark("3", 6, 80, 0.3, "The storm", 60);
        ExpandableListView list = open(R.id.bookmarks);
        // The Glass Ferry, with two bookmarks, is group 0, so the offline deletion removes one of
        // its two.
        assertEquals("The Glass Ferry", text(group(list, 0), R.id.text_title));
        host.network(false);
        delete(list);
        host.until(() -> count(SyreliaContract.BookmarksToAdd.CONTENT_URI) == 1);

        // the user leaves the app and comes back: the bookmarks load again, offline
        host.leaveAndReturn();
        // After the reload both books must be listed with one bookmark each: The Glass Ferry 2 − 1
        // queued deletion = 1, and the other book keeps its own 1, so the deleted bookmark must
        // not come back.
        host.until(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("1 bookmark", text(group(list, 0), R.id.bookmark_no));
        assertEquals("1 bookmark", text(group(list, 1), R.id.bookmark_no));
    }

    @Test
    public void notesByBookOpenTheReaderAtTheNote() throws Exception {
        login();
        // a note made in the reader: book 5, characters 30-75 of spine index 2, at 12.5 %
        SyncServiceHelper.getInst().trySyncAddNote("5", "Who keeps the ledger?", 30, 75, 12.5, 2);
        ExpandableListView list = open(R.id.notes);
        assertEquals("The Ledger of Small Lies", text(group(list, 0), R.id.text_title));
        assertEquals("1 note", text(group(list, 0), R.id.bookmark_no));
        assertEquals("Who keeps the ledger?", text(child(list, 0, 0), R.id.bookmark_text));
        // The reader must open at spine index 2 and position 30, the note's first character.
        assertReaderOpensAt(list, "5", 2, 30);
    }

    @Test
    public void editedNoteReachesTheServer() {
        login();
        SyncServiceHelper.getInst().trySyncAddNote("5", "Who keeps the ledger?", 30, 75, 12.5, 2);
        ExpandableListView list = open(R.id.notes);
        edit(list, "The clerk keeps it");
        // Notes are read back from the server's allhighlights list, not from the bookmark list.
        assertTrue(get("allhighlights/0/20").contains("The clerk keeps it"));
        assertEquals("The clerk keeps it", text(child(list, 0, 0), R.id.bookmark_text));
    }

    @Test
    public void deletedNoteLeavesTheServerAndTheList() {
        login();
        SyncServiceHelper.getInst().trySyncAddNote("5", "Who keeps the ledger?", 30, 75, 12.5, 2);
        ExpandableListView list = open(R.id.notes);
        delete(list);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertFalse(get("allhighlights/0/20").contains("ledger?"));
        assertEquals(0, count(SyreliaContract.Notes.CONTENT_URI));
    }

    @Test
    public void deletingTheOnlyNoteOfTheLastBookTakesItOffTheScreen() {
        login();
        SyncServiceHelper.getInst().trySyncAddNote("5", "Who keeps the ledger?", 30, 75, 12.5, 2);
        host.settle();
        SyncServiceHelper.getInst().trySyncAddNote("3", "Ferry at dawn", 10, 40, 5.0, 1);
        ExpandableListView list = open(R.id.notes);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Group 1 is expanded by a tap on its count view, as open does for group 0.
        group(list, 1).findViewById(R.id.bookmark_no).performClick();
        host.settle();
        delete(list, 1);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("The Glass Ferry", text(group(list, 0), R.id.text_title));
        // With one group left, no row exists for group 1 any more, so group finds none.
        assertEquals(null, group(list, 1));
    }

    private void login() {
        host.login("ben@syrelia.example", "bookworm");
        // Besides whatever host.login waits for, this waits until MainActivity is the current
        // screen.
        host.until(() -> host.current() instanceof MainActivity);
    }

    /** Picks a drawer entry, waits for its list to fill and expands the first book. */
    private ExpandableListView open(int entry) {
        // Settling first lets the adds made just before open is called finish before the drawer is
        // used.
        host.settle();
        pick(entry);
        ExpandableListView list = host.view(R.id.expandable);
        // The list may still be empty right after the pick, so until polls for a first group.
        host.until(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        // A tap on the count view expands the book, which creates the child rows that child looks
        // up.
        group(list, 0).findViewById(R.id.bookmark_no).performClick();
        host.settle();
        return list;
    }

    private void pick(int entry) {
        ExpandableListView menu = host.view(R.id.left_drawer);
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            // Each drawer group holds its menu id as its group object, so comparing with equals
            // finds the entry wherever it sits; if no group matches, nothing is clicked.
            if (menu.getExpandableListAdapter().getGroup(g).equals(entry)) {
                int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                // The view passed is the on-screen row, found by subtracting the first visible
                // position; the group index is passed as the id.
                menu.performItemClick(menu.getChildAt(flat - menu.getFirstVisiblePosition()), flat, g);
            }
        }
        host.settle();
    }

    private static View group(ExpandableListView list, int group) {
        return row(list, ExpandableListView.getPackedPositionForGroup(group));
    }

    private static View child(ExpandableListView list, int group, int child) {
        return row(list, ExpandableListView.getPackedPositionForChild(group, child));
    }

    private static View row(ExpandableListView list, long packed) {
        // A packed position becomes a flat list position, then an index among the laid-out rows:
        // flat 3 with first visible 0 is child 3; a row outside the visible range gives null.
        return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The book is on the device: a tap on the first entry opens the reader at it. */
    private void assertReaderOpensAt(ExpandableListView list, String bookId, int index, int position) throws Exception {
        // The book is placed as an empty file, named by its id, in the app's external Downloads
        // folder, the file the reader intent's data must point to.
        File books = host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        books.mkdirs();
        new File(books, bookId).createNewFile();
        list.performItemClick(child(list, 0, 0), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // The started intent is only recorded by the shadow application, not run, so the reader is
        // checked by its class name.
        Intent reader = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.syrelia.app.pageturner.activity.ReadingActivity", reader.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(books, bookId)), reader.getData());
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(index, reader.getIntExtra("index", -1));
        assertEquals(position, reader.getIntExtra("position", -1));
    }

    /** Slides the first entry open, taps edit and submits the text; returns the dialog. */
    private android.app.Dialog edit(ExpandableListView list, String text) {
        child(list, 0, 0).findViewById(R.id.item_book_marker).performClick();
        child(list, 0, 0).findViewById(R.id.image_edit).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(dialog.findViewById(R.id.noteTitleEditText) != null
                ? R.id.noteTitleEditText : R.id.bookmarkTitleEditText)).setText(text);
        dialog.findViewById(R.id.submitButton).performClick();
        host.settle();
        return dialog;
    }

    /** Slides the first entry open and taps its delete button. */
    private void delete(ExpandableListView list) {
        delete(list, 0);
    }

    /** Slides the first entry of the book open and taps its delete button. */
    private void delete(ExpandableListView list, int group) {
        child(list, group, 0).findViewById(R.id.item_book_marker).performClick();
        child(list, group, 0).findViewById(R.id.image_delete).performClick();
        host.settle();
    }

    /**
     * Counts every row behind the given URI, with no projection or filter.
     */
    private int count(Uri uri) {
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** What the server answers the logged-in user. */
    private String get(String path) {
        // The token goes in as a query parameter, so with no token the text null is sent. A failed
        // request is rethrown unchecked, so get can be called inside the conditions passed to
        // until.
        try (InputStream in = new URL(host.server.baseUrl() + path + "?session_token=" + UserUtils.getAuthToken()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
