/*
 * Drives a logged-in app through a lost and a restored connection under Robolectric and checks the
 * drawer's Home-row offline mark against each state. While offline, the test stores a reading
 * position in the local database and queues a bookmark through the bookmarks repository. Once the
 * connection is back, it reads the server's copies through Api.get, which appends the current
 * session token. Each test owns its own Host, which tearDown stops.
 */
package com.syrelia.app.offline;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListView;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.data.repositories.bookmarks.BookmarksRepositoryImpl;
import com.syrelia.app.io.model.Bookmark;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** F8 a connectivity change refreshes the drawer and sends the reading progress and bookmarks kept offline. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh Host.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /** The "offline" mark on the drawer's first row (Home). */
    private int homeRowOfflineMark() {
        ExpandableListView drawer = host.view(R.id.left_drawer);
        // Row 0 of the drawer is Home; getChildAt counts only rows currently laid out, so the
        // drawer must already have drawn its first row.
        return drawer.getChildAt(0).findViewById(R.id.offline_mode).getVisibility();
    }

    @Test
    public void theDrawerFollowsTheConnectionAndWhatWasKeptOfflineIsSentWhenBackOnline() throws Exception {
        host.login("ben@syrelia.example", "bookworm");
        host.until(() -> host.current() instanceof MainActivity);
        assertEquals(View.GONE, homeRowOfflineMark());

        host.network(false);
        host.until(() -> homeRowOfflineMark() == View.VISIBLE);
        // offline, the reader keeps the reading position and a new bookmark for later
        DatabaseHelper.getInst().insertBooksProgress("3", 42.0, 2, 10);
        Bookmark bookmark = new Bookmark();
        bookmark.setId(Utils.md5("The ferry at dawn"));
        bookmark.setBookId("3");
        bookmark.setIndex(2);
        bookmark.setPosition(10);
        bookmark.setProgress(42.0);
        bookmark.setZoom(0.3);
        bookmark.setText("The ferry at dawn");
        // toBlocking().last() blocks until the repository's observable completes, so the bookmark
        // is queued before the network is switched back on.
        BookmarksRepositoryImpl.getInstance(host.app).addBookmarkToCreate(bookmark).toBlocking().last();

        host.network(true);
        host.until(() -> homeRowOfflineMark() == View.GONE);
        host.until(() -> {
            try {
                // The lambda cannot throw the checked exceptions of Api.get, so any failure is
                // rethrown unchecked and ends the test rather than counting as not yet.
                JSONArray marks = Api.get(host, "bookmarks/3").getJSONObject("response").getJSONArray("bookmarks");
                return marks.length() == 1 && "The ferry at dawn".equals(marks.getJSONObject(0).getString("text"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Progress is read only after the bookmark has arrived, and it must carry the 42.0 and
        // index 2 inserted while offline.
        JSONObject progress = Api.get(host, "books/3").getJSONObject("response").getJSONObject("progress");
        assertEquals(42.0, progress.getDouble("progress"), 0.001);
        assertEquals(2, progress.getInt("a_index"));
    }
}
