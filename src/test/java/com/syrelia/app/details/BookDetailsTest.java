/*
 * Drives the book details screen under Robolectric through a Host and the Screens helpers, which
 * log in, open a book from the home screen's most-read row and wait for server data that arrives
 * asynchronously. The tests check the fields shown, the closing of a book the server does not
 * know, the similar tab and its see-all screens, sharing with and without a network, and the rate
 * prompt. Each test gets its own Host and stops it afterwards. A @Before step clears the rate
 * library's static instance so prompt state does not leak between tests. shownAlert and
 * dueForRating let the rate tests find the prompt and make it due.
 */
package com.syrelia.app.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.DetailsActivity;

import hotchemi.android.rate.AppRate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own Host and
     * no host state is shared between tests.
     */
    private final Host host = new Host();

    /**
     * Runs before every test, so the next AppRate.with call builds a new instance from this test's
     * application instead of reusing one bound to an earlier test's context.
     */
    @Before
    public void freshProcess() throws Exception {
        // AppRate keeps its instance, with the context of an earlier test, in a static field.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        // The field is private, so reflection has to lift the access check before the field can be
        // written.
        singleton.setAccessible(true);
        // The receiver is null because the field is static; a null singleton makes the library
        // create a fresh instance on its next use.
        singleton.set(null, null);
    }

    @After
    public void tearDown() {
        // @After runs even when the test fails, so the host is always stopped.
        host.stop();
    }

    private String text(int id) {
        // Fails with a ClassCastException if the view with this id is not a TextView.
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void bookOpenedFromAHomeRowShowsItsDetails() {
        Screens.openBook(host, "The Salt Cartographer");

        assertTrue(host.current() instanceof BookActivity);
        // Waits for the publisher because the details arrive from the server asynchronously; the
        // assertions that follow read the other fields directly, without waiting.
        Screens.assertSoon(host, "Harrowgate Press", () -> text(R.id.publisher));
        // The most recent dialog must no longer be showing once the details have arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull("no rate prompt on a fresh install", shownAlert());
        assertEquals("The Salt Cartographer", text(R.id.text_title));
        assertEquals("Mara Linden", text(R.id.text_author));
        assertEquals("Fantasy", text(R.id.text_category));
        // A delta of 0 means the rating must be exactly five stars.
        assertEquals(5f, ((RatingBar) host.view(R.id.rating)).getRating(), 0f);
        // The cover is checked through the image controller's string form, which must contain the
        // image path.
        assertTrue(((SimpleDraweeView) host.view(R.id.image_thumb)).getController().toString().contains("media/cover/1.png"));
        assertTrue(text(R.id.text).startsWith("Ysolde draws maps of roads"));
        assertEquals("Fantasy", text(R.id.genre));
        assertEquals("English", text(R.id.language));
        // Size, page count and date are shown formatted, so these assertions compare the display
        // strings.
        assertEquals("2.83 kB", text(R.id.size));
        assertEquals("2 pages", text(R.id.pages));
        assertEquals("14.03.2019", text(R.id.date));
    }

    @Test
    public void bookTheServerDoesNotKnowClosesWhenLoadingTimesOut() {
        Screens.home(host);
        // Logging in through home first lets the details screen be opened directly by intent, with
        // an id the server does not know.
        host.start(new Intent(host.app, BookActivity.class).putExtra("bookId", "99"));
        assertTrue(host.current() instanceof BookActivity);

        // Passes only once the details screen has closed itself after its loading failed.
        host.until(() -> !(host.current() instanceof BookActivity));
        assertEquals(host.app.getString(R.string.continue_loading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void similarTabShowsSeriesAuthorAndListsEachWithSeeAll() {
        Screens.openBook(host, "The Salt Cartographer");
        host.click(R.id.similar);

        // The series list fills in asynchronously, so its exact order is awaited; the author list
        // below is checked only for its size and its members.
        Screens.assertSoon(host, List.of("The Glass Ferry", "Lanterns over Emberfall"),
                () -> Screens.titles(((AdapterView<?>) host.view(R.id.list_same_series)).getAdapter()));
        Screens.assertSoon(host, 1, () -> ((AdapterView<?>) host.view(R.id.list_booklists)).getAdapter().getCount());
        List<String> author = Screens.titles(((AdapterView<?>) host.view(R.id.list_same_author)).getAdapter());
        assertEquals(3, author.size());
        assertTrue(author.containsAll(List.of("The Glass Ferry", "Lanterns over Emberfall", "The Last Seed Vault")));
        AdapterView<?> lists = host.view(R.id.list_booklists);
        assertEquals("First fantasy steps", ((ReadingList) lists.getAdapter().getItem(0)).getName());

        host.click(R.id.layout_same_author);
        assertTrue(host.current() instanceof DetailsActivity);
        // The author's see-all screen must list the same titles, in the same order, as the tab
        // did.
        assertEquals(author, Screens.titles(((ListView) host.view(R.id.swipe_listview)).getAdapter()));
        back();
        host.click(R.id.layout_same_series);
        // The see-all series list has three titles, including the open book itself, while the tab
        // listed only the other two.
        Screens.assertSoon(host, List.of("The Glass Ferry", "Lanterns over Emberfall", "The Salt Cartographer"),
                () -> Screens.titles(((ListView) host.view(R.id.swipe_listview)).getAdapter()));
        back();
        host.click(R.id.layout_booklists);
        ListView all = host.view(R.id.listview);
        assertEquals("First fantasy steps", ((ReadingList) all.getAdapter().getItem(0)).getName());
    }

    private void back() {
        // Settling after back lets the previous screen become current before the next click.
        host.current().onBackPressed();
        host.settle();
    }

    @Test
    public void shareFromTheDetailsSendsTheTitleAndALink() {
        Screens.openBook(host, "The Salt Cartographer");
        // The share action reacts only to touches, so it is tapped rather than clicked.
        Screens.tap(host, R.id.action_share);
        assertShared("The Salt Cartographer", "/ebooks/1");
    }

    @Test
    public void shareFromAListRowSendsTheTitleAndALink() {
        Screens.home(host);
        // Drawer group 12 opens a book list whose rows carry their own share button.
        Screens.drawer(host, 12);
        // Clicks the share button inside the row, not the row itself, so the details screen is not
        // opened.
        Screens.row(host, R.id.swipe_listview, "Pip and the Paper Kite").findViewById(R.id.item_grid_share).performClick();
        host.settle();
        assertShared("Pip and the Paper Kite", "/ebooks/13");
    }

    @Test
    public void shareWithoutConnectionShowsTheNoInternetAlertInstead() {
        Screens.openBook(host, "The Salt Cartographer");
        // With no active network the app sees no connection when share is tapped.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Screens.tap(host, R.id.action_share);

        // No intent leaves the app; the no-internet alert is shown instead.
        assertTrue(host.outside.isEmpty());
        assertEquals(host.app.getString(R.string.no_internet), shadowOf(shownAlert()).getTitle().toString());
    }

    private void assertShared(String title, String link) {
        // Takes the latest outgoing intent; the actual ACTION_SEND intent is wrapped inside it
        // under EXTRA_INTENT, as a chooser intent does.
        Intent share = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is used as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(text, text.contains(title) && text.contains(link));
    }

    private void dueForRating() {
        // Backdates the install by eight days (8 × 24 × 3,600,000 ms) and sets 15 launches, which
        // these tests then expect to be enough to make the prompt due. commit writes
        // synchronously, so the values are stored before the book opens.
        host.app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 8 * 24 * 3600_000L)
                .putInt("android_rate_launch_times", 15).commit();
    }

    /** The alert dialog (other than the loading dialog) that is showing. */
    private static AlertDialog shownAlert() {
        // Looks through every dialog shown so far, because ProgressDialog is itself an AlertDialog
        // subclass and the loading dialog has to be skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        // Returns null when no such alert is showing.
        return null;
    }

    @Test
    public void ratePromptWhenDueEndsInTheInAppReview() {
        // Must run before openBook, because the prompt is expected as soon as the book opens.
        dueForRating();
        Screens.openBook(host, "The Salt Cartographer");
        AlertDialog rate = shownAlert();
        assertEquals(host.app.getString(R.string.appstore_rate_dialog_title), shadowOf(rate).getTitle().toString());

        // The positive button leads into the in-app review; afterwards no alert is left and the
        // library no longer wants to show the prompt.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertNull(shownAlert());
        assertFalse(AppRate.with(host.app).shouldShowRateDialog());
    }

    @Test
    public void ratePromptPutOffIsNotShownOnTheNextBook() {
        dueForRating();
        Screens.openBook(host, "The Salt Cartographer");
        // The neutral button puts the prompt off.
        shownAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        back();
        // Opens a second book from the home row; the prompt that was put off must not come back on
        // it.
        Screens.pick(host, R.id.list_most_read, "Letters to the Lighthouse");
        assertNull(shownAlert());
    }
}
