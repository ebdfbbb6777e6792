/*
 * Covers reading lists end to end: adding a book to a list, managing own and followed lists,
 * paging a list's books, removing books, privacy, following, offline download, shared list links
 * and error paths. The h2000dp qualifier gives a tall screen, so more rows are laid out as child
 * views, which is where row and titles search. Each test logs in through start and drives the UI
 * with local helpers that find rows by title, swipe them open or tap touch-only views. Results are
 * then checked on screen, on the server through api with the current session token, and often in
 * the local database through DatabaseHelper.
 */
package com.syrelia.app.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.ui.fragments.HomeFragment;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.ui.tablet.ReadingListsActivity;
import com.syrelia.app.utils.UserUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.function.Predicate;

/** Jobs D1-D8: reading lists, as Ben (own lists "Cosy crimes" 4, 5, 6, 12 and "Stories for bedtime" 13, 14). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ReadingListsTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Logs in the test user and launches the home screen; every test calls this first.
     */
    private void start() {
        host.login("ben@syrelia.example", "bookworm");
        host.launch();
    }

    /** Taps a drawer group: 6 my reading lists, 7 public reading lists. */
    private void drawer(int group) {
        ExpandableListView drawer = host.view(R.id.left_drawer);
        // Turns the group index into a flat list position, which shifts when groups above it are
        // expanded.
        int pos = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // Passes the child view at that position, offset by the first visible position, as
        // performItemClick expects.
        drawer.performItemClick(drawer.getChildAt(pos - drawer.getFirstVisiblePosition()), pos, group);
        host.settle();
    }

    private ListView list() {
        // Some screens use the swipe list and others a plain list; the swipe list is used when
        // present.
        return host.view(host.view(R.id.swipe_listview) != null ? R.id.swipe_listview : R.id.listview);
    }

    /** The titles of the rows on screen, each followed by '|'. */
    private String titles() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView t = list().getChildAt(i).findViewById(R.id.text_title);
            // Only titles that are shown count, and the trailing '|' lets a test compare the whole
            // sequence as one string.
            if (t != null && t.isShown()) b.append(t.getText()).append('|');
        }
        return b.toString();
    }

    private View row(String title) {
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView t = list().getChildAt(i).findViewById(R.id.text_title);
            // Searches only the laid-out children, so a row scrolled off screen is not found.
            if (t != null && title.contentEquals(t.getText())) return list().getChildAt(i);
        }
        // The failure message lists the titles that were on screen.
        throw new AssertionError(title + " not in " + titles());
    }

    private void tapRow(String title) {
        View row = row(title);
        // The position comes from the row's view, which accounts for any header rows above it.
        list().performItemClick(row, list().getPositionForView(row), 0);
        host.settle();
    }

    /** Swipes the row open and taps one of the buttons behind it. */
    private void swipe(String title, int button) {
        ((SwipeListView) list()).openAnimate(list().getPositionForView(row(title)));
        // Settling lets the open animation finish before the button behind the row is clicked.
        host.settle();
        // The row is looked up again because the list may have rebound its children while opening.
        row(title).findViewById(button).performClick();
        host.settle();
    }

    /** A link opened with the app: the launcher activity gets it. */
    private void link(String query) {
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK; the
        // class name sends the link to the login activity.
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.syrelia.example/?" + query))
                .setClassName(host.app, "com.syrelia.app.ui.tablet.LoginActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A finger's tap (ButtonItem reacts to touches only). */
    private void tap(int id) {
        View v = host.view(id);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and point count as a tap for views that react only to
        // touches.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        host.settle();
    }

    private void check(int id) {
        // performClick toggles a checkbox, and settling lets the resulting server call and screen
        // update finish.
        host.view(id).performClick();
        host.settle();
    }

    /** The first view in the tree that matches. */
    private static View find(View v, Predicate<View> match) {
        // Depth-first search that checks a view before its children; returns null when nothing in
        // the tree matches.
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void answer(int which) {
        dialog().getButton(which).performClick();
        host.settle();
    }

    /** Asks the server directly, as another device of the logged-in user; returns "response". */
    private Object api(String method, String path, String body) {
        try {
            // Appends the session token to the path and returns only the reply's "response" field.
            return host.call(method, path + "?session_token=" + UserUtils.getAuthToken(), body).get("response");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The server's list as Ben sees it, or null when it is not among his own and followed lists. */
    private JSONObject serverList(String name) throws Exception {
        // Matches the exact name; the first list with that name wins.
        JSONArray lists = (JSONArray) api("GET", "books/list/lists", null);
        for (int i = 0; i < lists.length(); i++) {
            if (lists.getJSONObject(i).getString("name").equals(name)) return lists.getJSONObject(i);
        }
        return null;
    }

    private String serverBooks(String listId) throws Exception {
        // Reads the list's books with 20 in the path and joins their ids with spaces, for example
        // "4 5 6 12".
        JSONArray books = ((JSONObject) api("GET", "books/list/get/" + listId + "/20", null)).getJSONArray("books");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < books.length(); i++) b.append(books.getJSONObject(i).getString("id")).append(' ');
        return b.toString().trim();
    }

    private void pick(String listName) {
        GridView grid = host.view(R.id.reading_list);
        // Searches the adapter items rather than the child views, then clicks the child found by
        // subtracting the first visible position; an absent name fails the test.
        for (int i = 0; i < grid.getCount(); i++) {
            if (listName.equals(((ReadingList) grid.getItemAtPosition(i)).getName())) {
                grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError(listName);
    }

    @Test
    public void d1AddsABookToOneOfMyListsOrToANewList() throws Exception {
        start();
        // Opens book 1 directly by intent, without going through the home screen.
        host.start(new Intent(host.app, BookActivity.class).putExtra("bookId", "1"));
        tap(R.id.action_add_to_list);
        assertTrue(host.current() instanceof ReadingListsActivity);
        // Only the user's two own lists are offered.
        assertEquals(2, ((GridView) host.view(R.id.reading_list)).getCount());
        pick("Cosy crimes");
        host.click(R.id.add_to_list);
        assertTrue(host.current() instanceof BookActivity);
        // The book is appended after the list's four existing books.
        assertEquals("4 5 6 12 1", serverBooks("3"));

        tap(R.id.action_add_to_list);
        // Starting a new list puts an editable entry first in the grid, where the name is typed.
        host.click(R.id.text_add_list);
        GridView grid = host.view(R.id.reading_list);
        ((EditText) grid.getChildAt(0).findViewById(R.id.edit_title)).setText("Sea stories");
        host.click(R.id.add_to_list);
        assertTrue(host.current() instanceof BookActivity);
        // The id of the list created on the server is read back to check its books and the local
        // count of one.
        JSONObject created = serverList("Sea stories");
        assertEquals("1", serverBooks(created.getString("id")));
        assertEquals(1, DatabaseHelper.getInst().getListForId(created.getString("id")).getBooksNr());
    }

    @Test
    public void d2MyListsShowOwnAndFollowedListsAndAreManagedThere() throws Exception {
        start();
        // Follows list 1 on the server, as another device would, before the screen loads.
        api("POST", "books/list/following", "{\"list_id\":\"1\",\"is_followed\":1}");
        drawer(6);
        // The followed list comes first, before the two own lists.
        assertEquals("Rainy weekend reads|Cosy crimes|Stories for bedtime|", titles());
        assertEquals("Syrelia Editors", ((TextView) row("Rainy weekend reads").findViewById(R.id.text_username)).getText().toString());
        // A followed list belongs to another user, so its rename button is hidden.
        assertEquals(View.GONE, row("Rainy weekend reads").findViewById(R.id.item_reading_rename_button).getVisibility());

        swipe("Cosy crimes", R.id.item_reading_rename_button);
        ((EditText) dialog().findViewById(R.id.dialog_rename_list_edittext)).setText("Cosy mysteries");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rainy weekend reads|Cosy mysteries|Stories for bedtime|", titles());
        // Renaming keeps the list's id 3.
        assertEquals("3", serverList("Cosy mysteries").getString("id"));

        swipe("Stories for bedtime", R.id.item_reading_share_button);
        // The share text ends with "/4", the id of "Stories for bedtime".
        Intent shared = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/4"));

        swipe("Rainy weekend reads", R.id.item_reading_delete_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cosy mysteries|Stories for bedtime|", titles());
        // Deleting a followed list removes it from the user's lists on the server as well.
        assertNull(serverList("Rainy weekend reads"));

        swipe("Cosy mysteries", R.id.item_reading_delete_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        swipe("Stories for bedtime", R.id.item_reading_delete_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", titles());
        // With both own lists deleted and the followed list gone, the server has no lists for the
        // user.
        assertEquals(0, ((JSONArray) api("GET", "books/list/lists", null)).length());

        // The empty-state button opens the new-list dialog; its EditText is then found by type in
        // the dialog's view tree.
        check(R.id.empty_button);
        ((EditText) find(dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText("Summer");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Summer|", titles());
        // A new list starts with zero books.
        assertEquals("0", serverList("Summer").getString("total_books"));
        // an empty list is not shared: a notice instead
        swipe("Summer", R.id.item_reading_share_button);
        // The outgoing intents still hold only the earlier share.
        assertEquals(1, host.outside.size());
    }

    /** Opens "Cosy crimes" from my lists. */
    private void openCosyCrimes() {
        drawer(6);
        tapRow("Cosy crimes");
        assertTrue(host.current() instanceof ListContainerActivity);
    }

    /**
     * The titles of list 3's four books, in list order, as titles() joins them.
     */
    private static final String COSY = "A Quiet Hour in Wexcombe|The Ledger of Small Lies|Frost on the Signal Box|The Cartwright's Daughter|";

    @Test
    public void d3OpensAListWithItsBooksPaged() throws Exception {
        // Adds 20 books to the server; they are put into list 3 below, giving 24 books, more than
        // the 20-row first page.
        host.server.addBooks(20);
        start();
        // another device adds the 20 new books to "Cosy crimes": 24 books, more than a page
        JSONArray added = (JSONArray) api("GET", "books/latest/20", null);
        // The ids of the 20 latest books go into a single add request.
        JSONArray ids = new JSONArray();
        for (int i = 0; i < added.length(); i++) ids.put(added.getJSONObject(i).getString("id"));
        api("POST", "books/list/add", "{\"listId\":\"3\",\"bookIds\":" + ids + "}");
        openCosyCrimes();
        assertEquals("A list by Bookworm Ben", ((TextView) host.view(R.id.user_name)).getText().toString());
        assertTrue(titles().startsWith(COSY));
        // Header rows are subtracted: 20 of the 24 books are loaded.
        assertEquals(20, list().getCount() - list().getHeaderViewsCount());
        // scrolled to the end: the next page
        list().setSelection(list().getCount() - 1);
        host.settle();
        // Scrolling to the end loads the second page, so all 24 books are listed.
        assertEquals(24, list().getCount() - list().getHeaderViewsCount());
        // The last row is the 20th added book.
        assertEquals(added.getJSONObject(19).getString("title"), ((Book) list().getItemAtPosition(list().getCount() - 1)).getTitle());
    }

    @Test
    public void d4RemovesABookFromMyList() throws Exception {
        start();
        openCosyCrimes();
        // Removes "The Ledger of Small Lies" (book 5) from the list, leaving 4 6 12 on the server.
        swipe("The Ledger of Small Lies", R.id.item_grid_removefromlist);
        assertEquals("A Quiet Hour in Wexcombe|Frost on the Signal Box|The Cartwright's Daughter|", titles());
        assertEquals("4 6 12", serverBooks("3"));
        // Going back to my lists must show the new count on the list's row.
        host.current().onBackPressed();
        host.settle();
        // the count the app keeps matches the server's
        assertEquals("3", serverList("Cosy crimes").getString("total_books"));
        // The local database count and the row text both match the server's three.
        assertEquals(3, DatabaseHelper.getInst().getListForId("3").getBooksNr());
        assertTrue(((TextView) row("Cosy crimes").findViewById(R.id.text_books_number)).getText().toString().startsWith("3"));
    }

    @Test
    public void d5MakesMyListPrivateAndPublicAgain() throws Exception {
        start();
        openCosyCrimes();
        CheckBox open = host.view(R.id.reading_list_public_checkbox);
        assertTrue(open.isChecked());
        // Unchecking makes the list private on the server and in the local copy; checking it again
        // makes it public.
        check(R.id.reading_list_public_checkbox);
        assertFalse(open.isChecked());
        assertEquals(0, serverList("Cosy crimes").getInt("is_public"));
        assertFalse(DatabaseHelper.getInst().getListForId("3").isPublic());
        check(R.id.reading_list_public_checkbox);
        assertEquals(1, serverList("Cosy crimes").getInt("is_public"));
    }

    @Test
    public void d6FollowsAndUnfollowsAnotherUsersList() throws Exception {
        start();
        // Drawer group 7 shows public reading lists.
        drawer(7);
        // Clicks the row's inner layout, which opens the list.
        row("Rainy weekend reads").findViewById(R.id.relative_layout).performClick();
        host.settle();
        assertTrue(host.current() instanceof ListContainerActivity);
        // For another user's list the privacy control is hidden and the follow control is shown.
        assertEquals(View.GONE, host.view(R.id.reading_list_public_layout).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.reading_list_follow_layout).getVisibility());
        check(R.id.reading_list_follow_checkbox);
        assertEquals(1, serverList("Rainy weekend reads").getInt("is_followed"));
        assertTrue(DatabaseHelper.getInst().getListForId("1").isFollowed());
        check(R.id.reading_list_follow_checkbox);
        // Unfollowing removes the list from the user's lists, so serverList returns null.
        assertNull(serverList("Rainy weekend reads"));
        assertFalse(DatabaseHelper.getInst().getListForId("1").isFollowed());
    }

    @Test
    public void d7DownloadsEveryBookOfAList() {
        start();
        openCosyCrimes();
        // Checking the offline box starts the download of every book in the list.
        check(R.id.reading_list_offline_checkbox);
        String[] ids = {"4", "5", "6", "12"};
        // Waits until all four books have an offline path.
        host.until(() -> {
            for (String id : ids) if (DatabaseHelper.getInst().getBookById(id).getOfflinePath() == null) return false;
            return true;
        });
        for (String id : ids) {
            File file = new File(DatabaseHelper.getInst().getBookById(id).getOfflinePath());
            // Each file's length must equal the book's size field, parsed as a number of bytes.
            assertEquals(Long.parseLong(DatabaseHelper.getInst().getBookById(id).getSize()), file.length());
        }
    }

    @Test
    public void d8OpensASharedListLink() {
        start();
        link("listId=1");
        // the screen is built once the list has been stored (content observer, then a loader)
        host.until(() -> host.current() instanceof ListContainerActivity && list() != null);
        // The three books of list 1, in list order.
        assertEquals("Letters to the Lighthouse|A Quiet Hour in Wexcombe|Orbit of the Patient Moon|", titles());
        assertEquals(View.VISIBLE, host.view(R.id.reading_list_follow_layout).getVisibility());
        // Back from a list opened by a link lands on the home screen, showing the home fragment.
        host.current().onBackPressed();
        host.settle();
        MainActivity main = host.current();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void sharingAPrivateListAsksToMakeItPublicFirst() throws Exception {
        start();
        // Makes list 4 private through the server before the screen loads.
        api("PUT", "books/list/privacy", "{\"list_id\":\"4\",\"is_public\":0}");
        drawer(6);
        swipe("Stories for bedtime", R.id.item_reading_share_button);
        // Declining keeps the list private, and nothing is shared.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.outside.isEmpty());
        assertEquals(0, serverList("Stories for bedtime").getInt("is_public"));
        swipe("Stories for bedtime", R.id.item_reading_share_button);
        // Accepting makes the list public, and then it is shared.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, serverList("Stories for bedtime").getInt("is_public"));
        Intent shared = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/4"));
    }

    @Test
    public void pickingAListAfterStartingANewOneAddsToThePickedListOnly() throws Exception {
        start();
        host.start(new Intent(host.app, BookActivity.class).putExtra("bookId", "1"));
        tap(R.id.action_add_to_list);
        // Starting a new list adds a third entry to the grid.
        host.click(R.id.text_add_list);
        assertEquals(3, ((GridView) host.view(R.id.reading_list)).getCount());
        pick("Stories for bedtime");
        // Picking an existing list drops the unsaved new entry.
        assertEquals(2, ((GridView) host.view(R.id.reading_list)).getCount());
        host.click(R.id.add_to_list);
        // The book is added to list 4 only: list 3 is unchanged and no third list is created.
        assertEquals("13 14 1", serverBooks("4"));
        assertEquals("4 5 6 12", serverBooks("3"));
        assertEquals(2, ((JSONArray) api("GET", "books/list/lists", null)).length());
    }

    @Test
    public void aLinkToAListThatDoesNotExistShowsTheServersMessage() {
        start();
        link("listId=999");
        // the alert is shown for a few seconds
        host.until(() -> find(host.current().getWindow().getDecorView(),
                v -> v instanceof TextView && "This reading list does not exist.".contentEquals(((TextView) v).getText())) != null);
        // Waiting for the server's message text in the window comes first; the screen still
        // current is the list screen.
        assertTrue(host.current() instanceof ListContainerActivity);
    }

}
