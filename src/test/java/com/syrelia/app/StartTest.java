/*
 * Robolectric tests of the app's first screens, each driven through its own Host, whose server the
 * app talks to. A logged-out launch must land on LoginActivity with LoginFragment and its six
 * controls shown. A login, then finish and relaunch, must land on MainActivity with HomeFragment,
 * book rows and a drawer filled from the server. A third test checks that Fresco drew real bitmaps
 * into a cover and a carousel page. The helpers read the adapters directly: titles collects a
 * row's Book titles, groupText builds a drawer group's view, and children expands a group by a tap
 * before building each child row.
 */
package com.syrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ArrayDrawable;
import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.ui.fragments.HomeFragment;
import com.syrelia.app.ui.fragments.LoginFragment;
import com.syrelia.app.ui.tablet.LoginActivity;
import com.syrelia.app.ui.tablet.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host, and
     * tearDown stops it after every test, whether it passed or failed.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launchedLoggedOutShowsTheLoginForm() {
        // The cast doubles as an assertion: without a login the launch must open LoginActivity, or
        // a ClassCastException fails the test.
        LoginActivity login = (LoginActivity) host.launch();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof LoginFragment);
        for (int id : new int[]{R.id.username, R.id.password, R.id.login_loginButton, R.id.login_signup,
                R.id.forgot_password, R.id.login_facebook}) {
            assertTrue(host.view(id).isShown());
        }
    }

    @Test
    public void launchedLoggedInShowsHomeAndTheDrawerFromTheServer() {
        host.login("ben@syrelia.example", "bookworm");
        // Logging in leaves the main screen open; finishing it and settling clears it, so the
        // launch that follows starts the app again, now logged in, and must land on MainActivity.
        host.current().finish();
        host.settle();
        MainActivity main = (MainActivity) host.launch();

        assertEquals(View.GONE, host.view(R.id.click_prevention_overlay).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertTrue(titles(R.id.list_whats_new).contains("Midnight at the Hotel Arden"));
        assertTrue(titles(R.id.list_most_read).contains("A Quiet Hour in Wexcombe"));
        // The topic count is read from the adapter rather than from drawn rows.
        assertEquals(3, ((HorizontalListView) host.view(R.id.list_topics)).getAdapter().getCount());

        ExpandableListView drawer = host.view(R.id.left_drawer);
        assertEquals("Home", groupText(drawer, 0));
        // Groups 2 and 3 are expanded by children, which taps them first; each row is the name
        // plus its count, so a group whose counts are empty gives bare names, as for group 3.
        assertEquals(List.of("Children 2", "Crime & Mystery 3", "Erotic Fiction 2", "Fantasy 4", "History 2",
                "Romance 4", "Science Fiction 2"), children(drawer, 2));
        assertEquals(List.of("Journeys", "Mysteries and cosy evenings", "Family reading"), children(drawer, 3));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as in Start: the window shows, and Fresco loads pictures only for a shown one
    public void homeShowsTheServersPicturesInTheCoversAndTheCarousel() {
        host.login("ben@syrelia.example", "bookworm");
        // getChildAt(0) is the first laid-out row of the list, so this depends on the rows having
        // been laid out by the time login returns; findViewById then picks the image inside that
        // row.
        View cover = ((HorizontalListView) host.view(R.id.list_whats_new)).getChildAt(0).findViewById(R.id.image_thumb);
        View page = ((ViewPager) host.view(R.id.pager)).getChildAt(0).findViewById(R.id.fragment_image_thumb);
        assertTrue(hasBitmap(((SimpleDraweeView) cover).getTopLevelDrawable()));
        assertTrue(hasBitmap(((SimpleDraweeView) page).getTopLevelDrawable()));
    }

    /** True if the drawable, or one that it holds (Fresco's layers), draws a bitmap. */
    private static boolean hasBitmap(Drawable drawable) {
        // Forwarding drawables are unwrapped recursively, each layer of an ArrayDrawable is tried
        // in turn, and only at a leaf is a BitmapDrawable with a non-null bitmap accepted; a null
        // drawable fails every instanceof test and gives false.
        if (drawable instanceof ForwardingDrawable) return hasBitmap(((ForwardingDrawable) drawable).getDrawable());
        // The loop condition doubles as an if: for a drawable that is not an ArrayDrawable it runs
        // zero times.
        for (int i = 0; drawable instanceof ArrayDrawable && i < ((ArrayDrawable) drawable).getNumberOfLayers(); i++) {
            if (hasBitmap(((ArrayDrawable) drawable).getDrawable(i))) return true;
        }
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    private List<String> titles(int row) {
        HorizontalListView list = host.view(row);
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter, not from the views, so books scrolled out of sight count
        // too; every item must be a Book or the cast fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((Book) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    private static String groupText(ExpandableListView drawer, int group) {
        // The group view is built fresh with no convertView, so its text comes from the adapter
        // whether or not the row is on screen.
        View row = drawer.getExpandableListAdapter().getGroupView(group, false, null, drawer);
        return ((TextView) row.findViewById(R.id.text_category)).getText().toString();
    }

    /** The rows a tap on the group shows: name and count. */
    private List<String> children(ExpandableListView drawer, int group) {
        // getFlatListPosition turns the group index into the list position, which also counts the
        // child rows of any group already open above it.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        host.settle();
        // A tap toggles the group, so this fails if the group was already open and the tap closed
        // it.
        assertTrue(drawer.isGroupExpanded(group));
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            View row = adapter.getChildView(group, i, false, null, drawer);
            String count = ((TextView) row.findViewById(R.id.text_count)).getText().toString();
            // trim drops the trailing space when the count text is empty, so such a row reads as
            // just its name.
            rows.add((((TextView) row.findViewById(R.id.text_category)).getText() + " " + count).trim());
        }
        return rows;
    }
}
