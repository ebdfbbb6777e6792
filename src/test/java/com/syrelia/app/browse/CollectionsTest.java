/*
 * Drives topics, series and public reading lists through the screens as a signed-in user would,
 * using the Browse helpers to pick drawer entries, read the texts of list rows and tap rows. Each
 * test logs in first and then checks which activity ends up on top and which extras its intent
 * carries. Each test instance gets its own Host, which is stopped after the test.
 */
package com.syrelia.app.browse;

import static com.syrelia.app.browse.Browse.drawer;
import static com.syrelia.app.browse.Browse.tap;
import static com.syrelia.app.browse.Browse.tapIn;
import static com.syrelia.app.browse.Browse.texts;
import static com.syrelia.app.browse.Browse.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.ui.tablet.DetailsActivity;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.ui.tablet.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Topics, series and public reading lists. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Presses back on the activity on top and lets queued work settle, so the next drawer pick
     * acts on the screen underneath.
     */
    private void back() {
        host.current().onBackPressed();
        host.settle();
    }

    @Test
    public void aTopicShowsItsReadingLists() {
        host.login("ben@syrelia.example", "bookworm");
        // Row 0 of the home screen's topics row opens a DetailsActivity that lists that topic's
        // reading lists.
        tap(host, R.id.list_topics, 0);
        assertTrue(host.current() instanceof DetailsActivity);
        assertEquals(List.of("First fantasy steps", "Rainy weekend reads"),
                texts(host, R.id.topics_list_listview, R.id.text_title));
        back();
        // Group 3, child 1: Browse.drawer first taps the group if it is collapsed, then taps the
        // child.
        drawer(host, 3, 1);
        assertEquals(List.of("Cosy crimes", "Rainy weekend reads"), texts(host, R.id.topics_list_listview, R.id.text_title));
        // Taps the row's inner layout, since tapIn clicks the view with that id inside the shown
        // row; the list that opens is identified by its id extra.
        tapIn(host, R.id.topics_list_listview, 0, R.id.relative_layout);
        assertTrue(host.current() instanceof ListContainerActivity);
        assertEquals("3", host.current().getIntent().getStringExtra("id"));
    }

    @Test
    public void theSeriesOverviewOpensOneSeriesWithItsBooksInOrder() {
        host.login("ben@syrelia.example", "bookworm");
        drawer(host, 8, -1);
        assertEquals(List.of("Inspector Vale", "The Lantern Roads"), texts(host, R.id.listview, R.id.text_title));
        tapIn(host, R.id.listview, 1, R.id.relative_layout);
        assertTrue(host.current() instanceof DetailsActivity);
        assertEquals(List.of("The Glass Ferry", "Lanterns over Emberfall", "The Salt Cartographer"), titles(host));
        // The position labels run 3, 2, 1 down the rows, paired with the three titles above.
        assertEquals(List.of("3", "2", "1"), texts(host, R.id.swipe_listview, R.id.positionTextView));
    }

    @Test
    public void theSeriesAndPublicListsOverviewsSaySoWhenThereAreNone() {
        host.login("ben@syrelia.example", "bookworm");
        // Both tables are emptied after login and before either overview opens, so each overview
        // has nothing to show.
        host.app.getContentResolver().delete(SyreliaContract.Series.CONTENT_URI, null, null);
        host.app.getContentResolver().delete(SyreliaContract.PublicReadingLists.CONTENT_URI, null, null);
        for (int entry : new int[]{8, 7}) {
            drawer(host, entry, -1);
            View empty = ((ListView) host.view(R.id.listview)).getEmptyView();
            // The empty view must have left its loading state: the progress view is hidden and the
            // empty title is shown.
            assertEquals(View.GONE, empty.findViewById(R.id.empty_progress).getVisibility());
            assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_title).getVisibility());
        }
    }

    @Test
    public void publicReadingListsOpenFromTheDrawer() {
        host.login("ben@syrelia.example", "bookworm");
        drawer(host, 7, -1);
        assertEquals(List.of("Rainy weekend reads", "First fantasy steps", "Cosy crimes", "Stories for bedtime"),
                texts(host, R.id.listview, R.id.text_title));
        tapIn(host, R.id.listview, 1, R.id.relative_layout);
        assertTrue(host.current() instanceof ListContainerActivity);
        assertEquals("2", host.current().getIntent().getStringExtra("id"));
        // The is_others extra must be present and true; the false default only applies when the
        // extra is missing.
        assertTrue(host.current().getIntent().getBooleanExtra("is_others", false));
    }
}
