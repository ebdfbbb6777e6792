/*
 * Exercises the offline-books list, which is built from the server's subscriptions. Setup covers
 * seeded subscriptions with future or past expiry, the network type at login, the drawer entry
 * that opens the list and the rows of its SwipeListView. Downloads are judged by files named after
 * the book id in the app's external Downloads directory, and by the DownloadReceiver finish
 * broadcasts that Robolectric records. Other tests relaunch offline and expect the same list,
 * check which row shows the ad view, and cover a failed download and a download after a cancel.
 */
package com.syrelia.app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.sync.download.DownloadReceiver;
import com.syrelia.app.sync.download.DownloadServiceHelper;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.utils.UserUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** F2 my offline books (the server's subscriptions), F3 their download and F9 the ads in such a list. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBooksTest {
    private static final String BEN = "ben@syrelia.example";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms; the L suffix makes the product a long, so multiples such
     * as 40 * DAY cannot overflow an int.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Host host = new Host();
    /**
     * Taken once per test instance, so every seeded expiry is measured from the same moment.
     */
    private final long now = System.currentTimeMillis();

    @After
    public void tearDown() {
        host.stop();
    }

    private void loginToMain() {
        host.login(BEN, "bookworm");
        host.until(() -> host.current() instanceof MainActivity);
    }

    private File epub(String bookId) {
        // File.length() is 0 for a file that does not exist, so the length > 0 checks also prove
        // the file exists.
        return new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), bookId);
    }

    /** Picks "Offline books" (group 13) in the drawer. */
    private void openOfflineBooks() {
        ExpandableListView drawer = host.view(R.id.left_drawer);
        // A view for group 13 is built from the adapter just for this click; position and id are
        // both passed as 13.
        drawer.performItemClick(drawer.getExpandableListAdapter().getGroupView(13, false, null, drawer), 13, 13);
        host.settle();
    }

    /** The titles in the rows of the list on the screen. */
    private List<String> titles() {
        SwipeListView list = host.view(R.id.swipe_listview);
        ListAdapter rows = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built through the adapter with no recycled view, so rows below the
            // visible area are included too.
            titles.add(((TextView) rows.getView(i, null, list).findViewById(R.id.text_title)).getText().toString());
        }
        return titles;
    }

    private List<Integer> downloadsFinished(String bookId) {
        // Only finish broadcasts for this book are kept, one entry per broadcast; -1 marks a
        // broadcast that had no status extra.
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> DownloadReceiver.ACTION_FINISHED.equals(i.getAction())
                        && bookId.equals(i.getStringExtra(DownloadReceiver.EXTRA_ITEM_ID)))
                .map(i -> i.getIntExtra(DownloadReceiver.EXTRA_STATUS, -1)).collect(Collectors.toList());
    }

    @Test
    public void myOfflineBooksAreDownloadedAndListedByExpiryWithoutExpiredOnesAlsoWhenStartedOffline() {
        host.server.seedSubscription(BEN, "2", now + 10 * DAY);
        host.server.seedSubscription(BEN, "5", now + 40 * DAY);
        // Expired a day ago, so the book must be neither downloaded nor listed.
        host.server.seedSubscription(BEN, "7", now - DAY);
        host.network(true); // Wi-Fi: not metered, so the start-up upkeep downloads the books
        loginToMain();
        host.until(() -> epub("2").length() > 0 && epub("5").length() > 0);
        assertFalse(epub("7").exists());
        openOfflineBooks();
        // Expected in expiry order: book 2, due in 10 days, comes before book 5, due in 40 days.
        List<String> expected = List.of("The Ledger of Small Lies", "Lanterns over Emberfall");
        assertEquals(expected, titles());

        host.network(false);
        // After a launch with the network off, the same titles must appear in the same order.
        host.launch();
        assertTrue(host.current() instanceof MainActivity);
        assertEquals(expected, titles());
        MainActivity main = host.current();
        main.onBackPressed(); // leaves the screen instead of emptying it
        assertTrue(main.isFinishing());
    }

    /** F9: in-list ads every N rows, N from the server (6); the ad stand-in fills nothing and the list goes on. */
    @Test
    public void theListPlacesAnAdSlotEveryNthRowAsTheServerSays() {
        // Books 1 to 6 expire in 11 to 16 days (id 1 in 11, id 6 in 16), so none has expired and
        // their order is fixed.
        for (int id = 1; id <= 6; id++) host.server.seedSubscription(BEN, String.valueOf(id), now + (10 + id) * DAY);
        loginToMain();
        assertEquals(6, UserUtils.getListAdFrequency());
        openOfflineBooks();
        SwipeListView list = host.view(R.id.swipe_listview);
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only index 5, the sixth row, shows the ad view, which matches a frequency of 6;
            // every row, the ad row included, still has a title.
            assertEquals(i == 5 ? View.VISIBLE : View.GONE, row.findViewById(R.id.item_grid_ad_vertical_adview).getVisibility());
            assertFalse(((TextView) row.findViewById(R.id.text_title)).getText().toString().isEmpty());
        }
        // Once pending work has run, the screen must still be MainActivity, even though no ad is
        // ever filled.
        host.settle();
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void aDownloadThatFailsEndsInsteadOfRetrying() {
        host.server.seedSubscription(BEN, "2", now + 10 * DAY);
        loginToMain(); // on mobile data (metered) nothing is downloaded at start
        openOfflineBooks();
        host.server.stop(); // the book service can no longer be reached
        SwipeListView list = host.view(R.id.swipe_listview);
        // Position 0 is the only row, book 2.
        list.performItemClick(list, 0, 0);
        host.until(() -> !downloadsFinished("2").isEmpty());
        host.settle();
        // Exactly one finish broadcast, with status 1, is expected; a retry would add a second
        // entry.
        assertEquals(List.of(1), downloadsFinished("2"));
        assertFalse(epub("2").exists());
    }

    @Test
    public void aDownloadAfterACancelStillRuns() {
        host.server.seedSubscription(BEN, "2", now + 10 * DAY);
        loginToMain();
        openOfflineBooks();
        // The cancel is sent before any download exists, and a later tap must still produce the
        // file.
        DownloadServiceHelper.cancelDownloads(); // what the downloads dialog's Cancel sends
        host.settle();
        SwipeListView list = host.view(R.id.swipe_listview);
        list.performItemClick(list, 0, 0);
        host.until(() -> epub("2").length() > 0);
    }
}
