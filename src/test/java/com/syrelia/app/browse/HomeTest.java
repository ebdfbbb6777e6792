/*
 * Checks the home screen and the lists it leads to against the test server. Home's rows fill
 * asynchronously, so tests either wait with host.until or swap the RxJava io scheduler for an
 * immediate one during login. Reading history is seeded through the server API by read(), which
 * signs in once per test and keeps the session token in a field that the history-removal test
 * reuses to query the server afterwards. Other tests open a row's full list, page a long drawer
 * list by scrolling to its end, and swipe a history row open to remove it.
 */
package com.syrelia.app.browse;

import static com.syrelia.app.browse.Browse.drawer;
import static com.syrelia.app.browse.Browse.tap;
import static com.syrelia.app.browse.Browse.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.DetailsActivity;

import com.fortysevendeg.swipelistview.SwipeListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Host host = new Host();
    /**
     * Session token for server calls made outside the app; null until read() or a test sets it,
     * and new for each test because JUnit builds a new instance per test method.
     */
    private String token;

    @After
    public void tearDown() {
        host.stop();
    }

    private int rows(int id) {
        // Counts adapter items rather than laid-out child views, so rows out of sight count too.
        return ((AdapterView<?>) host.view(id)).getAdapter().getCount();
    }

    private String first(int id) {
        Object item = ((AdapterView<?>) host.view(id)).getAdapter().getItem(0);
        // Some lists hold Book items, compared by title; any other item is compared through its
        // string form.
        return item instanceof Book ? ((Book) item).getTitle() : String.valueOf(item);
    }

    /** Ben reads the book on another device, so the server has it in his reading history. */
    private void read(String bookId) throws Exception {
        // Signs in only on the first call, so two read() calls in one test share one session.
        if (token == null) token = Browse.session(host, "ben@syrelia.example", "bookworm");
        // The progress and position values are fixed; what the tests need is that the book enters
        // the server's reading history for this user.
        Browse.call(host, "books/progress?session_token=" + token,
                new JSONObject().put("bookId", bookId).put("progress", 12.5).put("a_index", 1).put("a_position", 40));
    }

    @Test
    public void homeFillsEveryRowFromTheServer() throws Exception {
        // Seeded before login so the history row has a book to load.
        read("9");
        host.login("ben@syrelia.example", "bookworm");
        int[] all = {R.id.list_whats_new, R.id.list_last_rated, R.id.list_most_read, R.id.list_currently_read,
                R.id.list_series, R.id.list_topics, R.id.list_public_reading_lists, R.id.list_history,
                R.id.list_my_recommendations};
        // Waits until all nine rows and the carousel hold at least one item; checking right after
        // login could see rows still loading.
        host.until(() -> java.util.Arrays.stream(all).allMatch(id -> rows(id) > 0)
                && ((ViewPager) host.view(R.id.pager)).getAdapter().getCount() > 0);
        assertEquals(4, ((ViewPager) host.view(R.id.pager)).getAdapter().getCount());
        assertEquals(10, rows(R.id.list_whats_new));
        assertEquals("Midnight at the Hotel Arden", first(R.id.list_whats_new));
        assertEquals(5, rows(R.id.list_last_rated));
        assertEquals("A Quiet Hour in Wexcombe", first(R.id.list_most_read));
        assertEquals("A Quiet Hour in Wexcombe", first(R.id.list_currently_read));
        assertEquals(2, rows(R.id.list_series));
        assertEquals(3, rows(R.id.list_topics));
        assertEquals(4, rows(R.id.list_public_reading_lists));
        assertEquals(View.VISIBLE, host.view(R.id.list_history).getVisibility());
        assertEquals("Orbit of the Patient Moon", first(R.id.list_history));
        assertEquals(12, rows(R.id.list_my_recommendations));
    }

    /** With the io work done at once, as by a quick io thread, before the main thread goes on with the server's answer. */
    @Test
    public void theCarouselHasAPageForEachFeaturedImageOfTheServer() throws Exception {
        // Only io work started during login runs at once; reset in finally restores the default
        // hooks even if login throws, so later tests are unaffected.
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.immediate());
        try {
            host.login("ben@syrelia.example", "bookworm");
        } finally {
            RxJavaHooks.reset();
        }
        token = Browse.session(host, "ben@syrelia.example", "bookworm");
        // The expected page count is read from the server's own answer rather than fixed.
        assertEquals(Browse.call(host, "herospaces?session_token=" + token, null).getJSONArray("response").length(),
                ((ViewPager) host.view(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void seeAllOfARowShowsTheWholeListAndOpensABook() {
        host.login("ben@syrelia.example", "bookworm");
        host.click(R.id.layout_whats_new);
        assertTrue(host.current() instanceof DetailsActivity);
        List<String> all = titles(host);
        // The full list holds 16 books against the 10 counted in the home row by the first test.
        assertEquals(16, all.size());
        assertEquals("Midnight at the Hotel Arden", all.get(0));
        tap(host, R.id.swipe_listview, 2);
        assertTrue(host.current() instanceof BookActivity);
        // Row 2 of the full list opens the book with id "10".
        assertEquals("10", host.current().getIntent().getStringExtra("bookId"));
    }

    @Test
    public void theDrawersTopListLoadsTheNextPageWhenScrolledToItsEnd() throws Exception {
        // Ten extra books push the drawer list past its first page of 20.
        host.server.addBooks(10);
        host.login("ben@syrelia.example", "bookworm");
        drawer(host, 1, 2);
        ListView list = host.view(R.id.swipe_listview);
        assertEquals(20, list.getCount());
        // Selecting row 19, the last one loaded, reaches the end of the list and loads the next
        // page: 20 + 6 = 26 titles.
        list.setSelection(19);
        host.settle();
        List<String> all = titles(host);
        assertEquals(26, all.size());
        // An added book, shown with a suffix in parentheses, comes first, ahead of the existing
        // book with the same title.
        assertEquals(List.of("A Quiet Hour in Wexcombe (1009)", "A Quiet Hour in Wexcombe"), all.subList(0, 2));
        assertEquals("The Bear Who Collected Buttons", all.get(25));
    }

    @Test
    public void removingABookFromTheHistoryTakesItOffTheServerAndTheList() throws Exception {
        read("9");
        read("4");
        host.login("ben@syrelia.example", "bookworm");
        drawer(host, 5, -1);
        assertEquals(List.of("A Quiet Hour in Wexcombe", "Orbit of the Patient Moon"), titles(host));
        SwipeListView list = host.view(R.id.swipe_listview);
        // Swiping row 1 open exposes its remove button; getChildAt(1) relies on the list showing
        // its first row at the top.
        list.openAnimate(1);
        list.getChildAt(1).findViewById(R.id.item_grid_removefromlist).performClick();
        host.settle();
        assertEquals(List.of("A Quiet Hour in Wexcombe"), titles(host));
        // token was set by the read() calls above; the server's history keeps only book "4", so
        // the removed row was book 9.
        JSONArray history = Browse.call(host, "user/reading-history?session_token=" + token, null).getJSONArray("response");
        assertEquals(1, history.length());
        assertEquals("4", history.getJSONObject(0).getString("id"));
    }
}
