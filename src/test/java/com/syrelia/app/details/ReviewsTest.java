/*
 * Exercises the reviews tab and the form for posting reviews and comments, against the host's test
 * server. One test seeds 25 reviews and pages through the grid. The others fill in the form and
 * post it, then confirm the text with a direct server GET through Screens.api. They also look for
 * the entry in the user's own reviews or comments, which are opened from the drawer. reviewTitles
 * reads the reviews grid's titles so the tests can check their order.
 */
package com.syrelia.app.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.Comment;
import com.syrelia.app.io.model.Review;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.PostDataActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    private List<String> reviewTitles() {
        GridView grid = host.view(R.id.grid);
        List<String> titles = new ArrayList<>();
        // Reads each adapter item as a Review, keeping the grid's order.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) titles.add(((Review) grid.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    @Test
    public void reviewsTabShowsTheBooksReviewsPageByPage() {
        long july = 1719792000000L;
        // Seeds 25 reviews on book 1, each one minute later than the one before, so "Text 25" is
        // the newest and is expected first.
        for (int i = 1; i <= 25; i++) host.server.seedReview("editors@syrelia.example", "1", 4, "Text " + i, july + i * 60_000L);
        Screens.openBook(host, "The Salt Cartographer");
        host.click(R.id.reviews);

        // The first page holds 20 reviews.
        Screens.assertSoon(host, 20, () -> ((GridView) host.view(R.id.grid)).getAdapter().getCount());
        GridView grid = host.view(R.id.grid);
        assertEquals("Text 25", ((Review) grid.getAdapter().getItem(0)).getReviewText());
        // Selecting the last loaded row, index 19, makes the grid load the next page.
        grid.setSelection(19);
        // 26 is the 25 seeded reviews plus one review the fixture already had, which sorts last as
        // the oldest ("Maps and salt" at index 25).
        Screens.assertSoon(host, 26, () -> grid.getAdapter().getCount());
        assertEquals("Text 1", ((Review) grid.getAdapter().getItem(24)).getReviewText());
        assertEquals("Maps and salt", ((Review) grid.getAdapter().getItem(25)).getTitle());
        // A change notice on the reviews URI must not duplicate the loaded pages: the count stays
        // at 26.
        host.app.getContentResolver().notifyChange(SyreliaContract.Reviews.CONTENT_URI, null);
        host.settle();
        assertEquals(26, grid.getAdapter().getCount());
    }

    @Test
    public void writtenReviewIsStoredAndShownInTheBooksReviewsAndInMyReviews() {
        Screens.openBook(host, "Orbit of the Patient Moon");
        host.click(R.id.reviews);
        // The add-review action reacts only to touches, hence tap instead of click.
        Screens.tap(host, R.id.action_add_review);
        ((RatingBar) host.view(R.id.rating)).setRating(4);
        ((EditText) host.view(R.id.edit_title)).setText("Slow and wise");
        ((EditText) host.view(R.id.edit_review)).setText("The moon won me over.");
        host.click(R.id.post);

        // Posting closes the form and returns to the book screen.
        Screens.assertSoon(host, true, () -> host.current() instanceof BookActivity);
        // Checks the server's copy directly rather than what the app shows.
        assertTrue(Screens.api(host, "reviews/9").contains("The moon won me over."));
        // The new review is listed before the existing one.
        Screens.assertSoon(host, List.of("Slow and wise", "Quietly huge"), this::reviewTitles);

        host.current().finish();
        host.settle();
        // Drawer group 12 lists the books the user has reviewed, with the newly reviewed book
        // first.
        Screens.drawer(host, 12);
        Screens.assertSoon(host, List.of("Orbit of the Patient Moon", "Pip and the Paper Kite", "A Quiet Hour in Wexcombe",
                "The Salt Cartographer"), () -> Screens.titles(((ListView) host.view(R.id.swipe_listview)).getAdapter()));
    }

    @Test
    public void reviewWithoutRatingShowsItsErrorAndStoresNothing() {
        Screens.openBook(host, "Orbit of the Patient Moon");
        Screens.tap(host, R.id.action_add_review);
        ((EditText) host.view(R.id.edit_title)).setText("No stars");
        ((EditText) host.view(R.id.edit_review)).setText("I forgot to rate.");
        host.click(R.id.post);

        // Without stars the post is refused with a toast, and the form stays open.
        Screens.assertSoon(host, "Please rate the book with one to five stars.", ShadowToast::getTextOfLatestToast);
        assertTrue(host.current() instanceof PostDataActivity);
        // The refused review never reaches the server.
        assertFalse(Screens.api(host, "reviews/9").contains("I forgot to rate."));
    }

    @Test
    public void writtenCommentIsStoredAndShownInMyComments() {
        Screens.openBook(host, "Orbit of the Patient Moon");
        Screens.tap(host, R.id.action_add_review);
        // Switches the form to comment mode, so only the text field is filled in.
        host.click(R.id.postdata_comment);
        ((EditText) host.view(R.id.edit_review)).setText("Reading it a second time.");
        host.click(R.id.post);

        Screens.assertSoon(host, true, () -> host.current() instanceof BookActivity);
        assertTrue(Screens.api(host, "comments/9").contains("Reading it a second time."));
        host.current().finish();
        host.settle();
        // Drawer group 11 shows the user's comments, grouped by book.
        Screens.drawer(host, 11);
        // Waits until exactly one book group is shown.
        Screens.assertSoon(host, 1, () -> ((ExpandableListView) host.view(R.id.expandable)).getExpandableListAdapter().getGroupCount());
        ExpandableListView list = host.view(R.id.expandable);
        assertEquals("Orbit of the Patient Moon", ((Book) list.getExpandableListAdapter().getGroup(0)).getTitle());
        // The first child of that group is the comment just posted.
        assertEquals("Reading it a second time.",
                ((Comment) list.getExpandableListAdapter().getChild(0, 0)).getCommentText());
    }
}
