/*
 * Tests that a newly signed-up account, not yet confirmed, is offered a confirmation dialog on its
 * first try to read a book offline, and that submitting that dialog makes the server send one more
 * confirmation mail. Sign-up goes through the real form. openFirstNewBook and tap move through the
 * screens, and the server's mail list is compared before and after the submit.
 */
package com.syrelia.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfirmAccountTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Taps the first book of the new-books row and settles; the assertion fails if the tap opened
     * anything other than the book screen.
     */
    private void openFirstNewBook() {
        ((HorizontalListView) host.view(R.id.list_whats_new)).performItemClick(null, 0, 0);
        host.settle();
        assertTrue(host.current() instanceof BookActivity);
    }

    /** A finger tap: ButtonItem reacts to touches, not to performClick. */
    private void tap(View view) {
        // A DOWN and then an UP at the point (1, 1), both with zero times, is what a touch
        // listener sees as a tap; settle follows so the assertions see what the tap started.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.settle();
    }

    @Test
    public void registeredUnconfirmedUserBuyingGetsTheConfirmationMailAgain() {
        host.launch();
        // The login form's sign-up link leads to the registration fields filled below.
        host.click(R.id.login_signup);
        ((EditText) host.view(R.id.username)).setText("nora@syrelia.example");
        ((EditText) host.view(R.id.password)).setText("reading1");
        ((EditText) host.view(R.id.repassword)).setText("reading1");
        ((CheckBox) host.view(R.id.agree_terms_check)).setChecked(true);
        host.click(R.id.signup);
        // the server answers auto_login: the app logs the new account in
        assertTrue(host.current() instanceof MainActivity);

        openFirstNewBook();
        // the first visit fetched the price tiers, which the open screen does not pick up
        host.current().onBackPressed();
        host.settle();
        openFirstNewBook();
        tap(host.view(R.id.action_read_offline));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The mail count is taken just before the submit, because sign-up may already have mailed;
        // if sign-up left 1 mail, the new one must be at index 1 and the size must be 2.
        int mails = host.server.mails().size();
        confirm.findViewById(R.id.button_submit).performClick();
        host.settle();

        assertFalse(confirm.isShowing());
        assertEquals("Confirmation e-mail sent.", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> sent = host.server.mails();
        assertEquals(mails + 1, sent.size());
        assertEquals("nora@syrelia.example", sent.get(mails).get("to"));
        assertEquals("Please confirm your account", sent.get(mails).get("subject"));
    }
}
