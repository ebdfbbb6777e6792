/*
 * Tests of the sign-up form. With the server's auto-login off, a valid sign-up shows a toast, the
 * server mails the lower-cased address, and the login form, left filled in, logs the new account
 * in. A mismatched password, unticked terms and an address with no at sign each give their own
 * error, and no mail is sent. fill types all four fields and submits, so each call replaces the
 * input of the attempt before it.
 */
package com.syrelia.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.ui.tablet.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    private void fill(String email, String password, String again, boolean terms) {
        ((EditText) host.view(R.id.username)).setText(email);
        ((EditText) host.view(R.id.password)).setText(password);
        ((EditText) host.view(R.id.repassword)).setText(again);
        ((CheckBox) host.view(R.id.agree_terms_check)).setChecked(terms);
        host.click(R.id.signup);
    }

    @Test
    public void registersThenAsksToConfirmAndTheNewAccountLogsIn() {
        // Auto-login is turned off before launch, so the sign-up leaves the user on the login
        // form; with it on, the sign-up in ConfirmAccountTest lands on the main screen.
        host.server.setAutoLogin(false);
        host.launch();
        host.click(R.id.login_signup);
        fill("Nora@syrelia.example", "reading1", "reading1", true);

        assertEquals("Registered. Please confirm your e-mail address.", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> mails = host.server.mails();
        // Only the latest mail is checked, and its address is in lower case although it was typed
        // with a capital N.
        assertEquals("nora@syrelia.example", mails.get(mails.size() - 1).get("to"));
        // the login form comes back filled with the new account
        host.click(R.id.login_loginButton);
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void mismatchedPasswordsMissingTermsAndBadEmailGiveTheirErrors() {
        host.launch();
        host.click(R.id.login_signup);
        fill("nora@syrelia.example", "reading1", "reading2", true);
        // The mismatch is reported on the password field, not on the repeat field.
        assertEquals("The passwords do not match.", ((EditText) host.view(R.id.password)).getError().toString());

        fill("nora@syrelia.example", "reading1", "reading1", false);
        assertEquals("Please accept the terms of use.", ShadowToast.getTextOfLatestToast());

        fill("nora.syrelia.example", "reading1", "reading1", true);
        assertEquals("Please enter a valid e-mail address.", ((EditText) host.view(R.id.username)).getError().toString());
        // No mail after three refused attempts shows that none of them reached the server's
        // mailing.
        assertTrue(host.server.mails().isEmpty());
    }
}
