/*
 * Tests of the forgotten-password form: ask launches the app, opens that form, types an address
 * and submits it. A known address gets a toast, a reset mail as the server's first mail, and the
 * login form back. An unknown address gets an error on the field and no mail.
 */
package com.syrelia.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.ui.fragments.LoginFragment;
import com.syrelia.app.ui.tablet.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    private void ask(String email) {
        host.launch();
        host.click(R.id.forgot_password);
        ((EditText) host.view(R.id.username)).setText(email);
        host.click(R.id.forgot_password_submit);
    }

    @Test
    public void resetMailsTheUserAndReturnsToLogin() {
        ask("ben@syrelia.example");
        assertEquals("We sent you an e-mail to reset your password.", ShadowToast.getTextOfLatestToast());
        LoginActivity login = host.current();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof LoginFragment);
        // get(0) relies on the fresh server of this test having sent no mail before the reset.
        Map<String, String> mail = host.server.mails().get(0);
        assertEquals("ben@syrelia.example", mail.get("to"));
        assertEquals("Reset your password", mail.get("subject"));
    }

    @Test
    public void unknownEmailMarksTheField() {
        ask("nobody@syrelia.example");
        assertEquals("No account uses this e-mail address.", ((EditText) host.view(R.id.username)).getError().toString());
        assertTrue(host.server.mails().isEmpty());
    }
}
