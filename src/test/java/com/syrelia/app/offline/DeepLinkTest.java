/*
 * Checks how links to the store's web site reach the app. Each URL becomes a browsable VIEW
 * intent, is resolved through the package manager and is started explicitly on the activity found.
 * The test then inspects the resulting activity, the fragment in R.id.content_frame, or their
 * intent extras and fragment arguments. One test walks through every link kind while logged in.
 * The other follows a book link while logged out, fills in the login form and expects the book
 * screen afterwards.
 */
package com.syrelia.app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.ui.fragments.BookTopicsFragment;
import com.syrelia.app.ui.fragments.BooksFragment;
import com.syrelia.app.ui.fragments.BooksWithSortingFragment;
import com.syrelia.app.ui.fragments.PublicReadingListsFragment;
import com.syrelia.app.ui.fragments.SeriesFragment;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.DetailsActivity;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.ui.tablet.LoginActivity;
import com.syrelia.app.ui.tablet.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** F6 links to the store's web site open the matching screen; logged out, the login comes first. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /** A browser hands the link to the app that the system resolves it to. */
    private Activity follow(String path) {
        // The BROWSABLE category is added because an implicit intent only resolves to activities
        // whose filters list every category it carries.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.books-app.example" + path))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity returns null when nothing matches; the next line would then throw a
        // NullPointerException, so a link the app does not handle fails the test there.
        ResolveInfo target = host.app.getPackageManager().resolveActivity(view, 0);
        // setClassName makes the intent explicit, so exactly the resolved activity is started.
        return host.start(view.setClassName(host.app, target.activityInfo.name));
    }

    private Fragment content() {
        // The cast throws ClassCastException if the current activity is not a FragmentActivity.
        return ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Bundle contentArgs() {
        return content().getArguments();
    }

    private void showsBook(String title) {
        assertTrue(host.current() instanceof BookActivity);
        // contentEquals is used because getText returns a CharSequence, which need not be a
        // String.
        host.until(() -> title.contentEquals(((TextView) host.view(R.id.text_title)).getText()));
    }

    @Test
    public void eachLinkOpensItsScreen() {
        host.login("ben@syrelia.example", "bookworm");
        host.until(() -> host.current() instanceof MainActivity);

        follow("/ebooks/3-the-glass-ferry");
        showsBook("The Glass Ferry");

        follow("/genre/2-crime-mystery");
        assertTrue(content() instanceof BooksWithSortingFragment);
        assertEquals("2", contentArgs().getString("id"));

        follow("/topics/1-journeys");
        assertTrue(content() instanceof BookTopicsFragment);
        assertEquals("1", contentArgs().getString("topicId"));

        // A reading-list link opens its own activity, so the id is read from that activity's
        // intent rather than from a fragment's arguments.
        Activity list = follow("/reading-lists/3-cosy-crimes");
        assertTrue(list instanceof ListContainerActivity);
        assertEquals("3", list.getIntent().getStringExtra("id"));

        follow("/reading-lists");
        assertTrue(content() instanceof PublicReadingListsFragment);

        Activity series = follow("/series/2-inspector-vale");
        assertTrue(series instanceof DetailsActivity);
        // getIntExtra falls back to 0 when the extra is absent, so a missing type fails this
        // comparison.
        assertEquals(112, series.getIntent().getIntExtra("type", 0));
        assertEquals("2", series.getIntent().getStringExtra("id"));

        follow("/series");
        assertTrue(content() instanceof SeriesFragment);

        follow("/new");
        assertTrue(content() instanceof BooksFragment);
        assertEquals(BooksFragment.TYPE_WHATS_NEW, contentArgs().getInt("fragment_type"));

        // A shared list at the site's root is opened by MainActivity.
        follow("/?listId=3");
        // The URL carries only listId, so the list's name in the intent has to come from elsewhere
        // than the link.
        assertTrue(host.current() instanceof ListContainerActivity);
        assertEquals("Cosy crimes", host.current().getIntent().getStringExtra("name"));
    }

    @Test
    public void loggedOutTheLinkOpensAfterTheLogin() {
        // While logged out, the activity started for the book link is the login screen; the book
        // must still open once the login succeeds.
        assertTrue(follow("/ebooks/3-the-glass-ferry") instanceof LoginActivity);
        ((EditText) host.view(R.id.username)).setText("ben@syrelia.example");
        ((EditText) host.view(R.id.password)).setText("bookworm");
        host.click(R.id.login_loginButton);
        host.until(() -> host.current() instanceof BookActivity);
        showsBook("The Glass Ferry");

        // The genre screen can come before the first genre sync has stored its genre.
        follow("/genre/4-science-fiction");
        assertTrue(content() instanceof BooksWithSortingFragment);
        // The header text only matches once the genre's books have been filled in after the screen
        // opened.
        host.until(() -> "2 books".contentEquals(((TextView) host.view(R.id.headerTextView)).getText()));
    }
}
