/*
 * Tests that logging out returns to the login form with no token, no books in the local content
 * provider and the main screen destroyed. A logout comes either from the profile's logout entry or
 * from the server rejecting the session token. The first test then logs in as a second account and
 * checks that the app now acts for it, by its user id and profile name. The helpers count stored
 * books, open the profile as the drawer's last group, and bundle the logged-out checks.
 */
package com.syrelia.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.ui.fragments.LoginFragment;
import com.syrelia.app.ui.tablet.LoginActivity;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.utils.UserUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Counts every row of the Books URI with no projection or filter, so zero means no book of any
     * user is left.
     */
    private int storedBooks() {
        try (Cursor c = host.app.getContentResolver().query(SyreliaContract.Books.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Taps the drawer's profile entry (the last group). */
    private void openProfile() {
        ExpandableListView drawer = host.view(R.id.left_drawer);
        // The profile is found by position, as the last group, so a drawer group added after it
        // would receive this tap instead.
        int profile = drawer.getExpandableListAdapter().getGroupCount() - 1;
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(profile)), 0);
        host.settle();
    }

    private void assertLoggedOutOnLoginForm() {
        // Assigning the current screen to LoginActivity makes any other screen fail the test here.
        LoginActivity login = host.current();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof LoginFragment);
        assertNull(UserUtils.getAuthToken());
        assertEquals(0, storedBooks());
    }

    @Test
    public void logoutClearsDataAndTheNextUserIsActedFor() {
        MainActivity main = (MainActivity) host.login("ben@syrelia.example", "bookworm");
        // Books must be stored before logout, or the zero count checked afterwards would prove
        // nothing.
        assertTrue(storedBooks() > 0);
        openProfile();
        assertEquals("Bookworm Ben", ((TextView) host.view(R.id.profile_name)).getText().toString());
        host.click(R.id.logout_view);
        assertLoggedOutOnLoginForm();
        assertTrue(main.isDestroyed());

        ((EditText) host.view(R.id.username)).setText("editors@syrelia.example");
        ((EditText) host.view(R.id.password)).setText("editors1");
        host.click(R.id.login_loginButton);
        assertTrue(host.current() instanceof MainActivity);
        // A user id of 1 shows that the app switched to the second account instead of keeping the
        // first.
        assertEquals("1", UserUtils.getUserId());
        openProfile();
        assertEquals("Syrelia Editors", ((TextView) host.view(R.id.profile_name)).getText().toString());
    }

    @Test
    public void anAnswerThatTheUserIsNotLoggedInLogsOut() {
        MainActivity main = (MainActivity) host.login("ben@syrelia.example", "bookworm");
        // A token the server does not know makes the request opened by the profile get the
        // not-logged-in answer.
        UserUtils.setAuthToken("expired0token");
        openProfile();
        assertLoggedOutOnLoginForm();
        assertTrue(main.isDestroyed());
    }
}
