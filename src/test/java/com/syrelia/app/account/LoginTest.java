/*
 * Login tests. A correct login opens home, and the server's profile, fetched with the token the
 * app stored, holds the account's lower-cased address. A wrong password keeps the login screen
 * open with a dialog and leaves no token. An empty password is refused before any request, with a
 * toast and a shake. The Facebook button first asks for the terms and, when sign-in declines,
 * returns to the login form with no token.
 */
package com.syrelia.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.ui.fragments.HomeFragment;
import com.syrelia.app.ui.fragments.LoginFragment;
import com.syrelia.app.ui.tablet.LoginActivity;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.utils.UserUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /** The server's own answer to a profile request with the token the app keeps. */
    static String profileOnServer(Host host) throws Exception {
        try (InputStream in = new URL(host.server.baseUrl() + "users/profile?session_token=" + UserUtils.getAuthToken()).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void logsInWithEmailAndPasswordAndOpensHome() throws Exception {
        // The address is typed with capitals, yet the profile must hold it in lower case, so this
        // also checks that the address is lower-cased between the form and the account.
        MainActivity main = (MainActivity) host.login("Ben@Syrelia.example", "bookworm");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertTrue(profileOnServer(host).contains("\"email\":\"ben@syrelia.example\""));
    }

    @Test
    public void wrongPasswordShowsTheInvalidLoginDialog() {
        // With a wrong password host.login returns the still-open login screen, so the instanceof
        // check is the proof that the login failed.
        assertTrue(host.login("ben@syrelia.example", "bookwarm") instanceof LoginActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Wrong e-mail or password.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(UserUtils.getAuthToken());
    }

    @Test
    public void emptyPasswordGivesToastAndShake() {
        host.launch();
        // The request count is read after launch, so requests made by the launch itself are
        // excluded; after settling it must be unchanged, which proves the empty password stopped
        // the form before it contacted the server.
        int requests = host.server.requestCount();
        ((EditText) host.view(R.id.username)).setText("ben@syrelia.example");
        host.view(R.id.login_loginButton).performClick();
        assertEquals("Please fill in all fields.", ShadowToast.getTextOfLatestToast());
        // The shake shows as an animation set on the password field, checked right after the
        // click.
        assertNotNull(host.view(R.id.password).getAnimation());
        host.settle();
        assertEquals(requests, host.server.requestCount());
    }

    @Test
    public void facebookLoginAsksForTermsThenStaysOnLoginWhenSignInDeclines() {
        LoginActivity login = (LoginActivity) host.launch();
        host.click(R.id.login_facebook);
        Dialog terms = ShadowDialog.getLatestDialog();
        // The submit button starts out disabled until the terms box is ticked.
        assertFalse(terms.findViewById(R.id.button_submit).isEnabled());
        ((CheckBox) terms.findViewById(R.id.checkbox_terms)).setChecked(true);
        terms.findViewById(R.id.button_submit).performClick();
        host.settle();

        assertFalse(terms.isShowing());
        // The == check demands the same activity instance, not a new login screen.
        assertTrue(host.current() == login && login.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof LoginFragment);
        assertNull(UserUtils.getAuthToken());
    }
}
