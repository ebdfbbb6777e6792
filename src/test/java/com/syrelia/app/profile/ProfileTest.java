/*
 * Drives the profile screen and its account settings under Robolectric through a Host harness.
 * Each test logs in as one user and opens the profile from the drawer, then acts on views, dialogs
 * and outgoing intents. It checks the results in two places: on screen, and in what the server
 * returns to direct HTTP GETs that carry the app's current session token. The tests cover the
 * counts and labels, picture upload, username and email changes, newsletter, account deletion,
 * clearing offline data, contact and terms links, and the offline/online switch. tearDown calls
 * host.stop after every test.
 */
package com.syrelia.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.ui.fragments.BooksFragment;
import com.syrelia.app.ui.fragments.ProfileFragment;
import com.syrelia.app.ui.tablet.LoginActivity;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.utils.UserUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Jobs E7-E15: the profile screen and the account settings embedded in it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * The login every test uses; seedSubscription calls must pass the same key so the seeded data
     * belongs to the logged-in user.
     */
    private static final String BEN = "ben@syrelia.example";
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs Ben in and opens the profile from the drawer. */
    private void openProfile() {
        host.login(BEN, "bookworm");
        // The drawer lives in MainActivity, so drawer() must wait for the login to land there
        // before it looks up R.id.left_drawer.
        host.until(() -> host.current() instanceof MainActivity);
        drawer(R.id.profile);
    }

    /** Taps the drawer group with this content id, as the user does. */
    private void drawer(int id) {
        ExpandableListView menu = host.view(R.id.left_drawer);
        int position = 0;
        while (!Integer.valueOf(id).equals(menu.getExpandableListAdapter().getGroup(position))) position++;
        // performItemClick goes through the list's click listener, the same path a user's tap
        // takes. settle then lets the resulting fragment change run before the caller looks at the
        // screen.
        menu.performItemClick(menu.getChildAt(position), position, 0);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private Dialog dialog() {
        // Robolectric keeps only the latest shown dialog, so this must be called right after the
        // click that opens the dialog under test.
        return ShadowDialog.getLatestDialog();
    }

    /** What the server answers to a GET of this path with this session token. */
    private JSONObject server(String path, String token) {
        // The GET goes straight to the server, outside the app, so it sees the server's state
        // rather than anything the app has cached.
        try (InputStream in = new URL(host.server.baseUrl() + path + "?session_token=" + token).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Checked exceptions are wrapped so that server() declares no throws and can be called
            // inside the host.until lambda in the offline test.
            throw new RuntimeException(e);
        }
    }

    private JSONObject serverProfile() throws Exception {
        // Uses the token the app currently holds, so it reads the profile of whoever the app is
        // logged in as.
        return server("users/profile", UserUtils.getAuthToken()).getJSONObject("response");
    }

    private Object content() {
        // content_frame holds the fragment the drawer selects; the tests check its type to see
        // which screen a drawer tap opened.
        return ((MainActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void profileShowsNameMembershipAndCounts() {
        // The subscription ends 86,400,000 ms, that is 24 hours, from now.
        host.server.seedSubscription(BEN, "1", System.currentTimeMillis() + 86_400_000L);
        openProfile();
        assertEquals("Bookworm Ben", text(R.id.profile_name));
        assertEquals("Free membership", text(R.id.profile_name_subtitle));
        // Count and label are separate views; joining them with a space checks the singular "Book"
        // for 1 and the plural for the other counts.
        assertEquals("1 Book", text(R.id.booksNo) + " " + text(R.id.booksNo_txt));
        assertEquals("2 Lists", text(R.id.listsNo) + " " + text(R.id.listsNo_txt));
        assertEquals("3 Reviews", text(R.id.reviewsNo) + " " + text(R.id.reviewsNo_txt));
        assertEquals("0 Comments", text(R.id.commentsNo) + " " + text(R.id.commentsNo_txt));
    }

    @Test
    public void pickedPictureIsUploadedAndShown() throws Exception {
        openProfile();
        // Taken before the pick, so the wait below ends only once the stored image URL has
        // changed.
        String before = UserUtils.getUserProfileImg();
        File picture = new File(host.app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // 40 wide by 30 high: a picture turned by 90 degrees would come back as 30x40, so the
            // check below can tell.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.click(R.id.other_image_view);
        // The last entry in host.outside is the intent the click sent out of the app, here the
        // picker.
        Intent pick = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the picker as a gallery would: RESULT_OK with a file URI to the bitmap written
        // above.
        host.result(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.until(() -> !before.equals(UserUtils.getUserProfileImg()));
        String after = UserUtils.getUserProfileImg();
        assertEquals(after, serverProfile().getString("profile_image"));
        // The check holds only if the drawee's controller string contains the URI it loads.
        assertTrue(((SimpleDraweeView) host.view(R.id.image_thumb)).getController().toString().contains(after));
        // an upright picture stays upright: no orientation row means no turn
        try (InputStream in = new URL(after).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertEquals("40x30", uploaded.getWidth() + "x" + uploaded.getHeight());
        }
    }

    @Test
    public void changedUsernameReachesTheServerAndShows() throws Exception {
        openProfile();
        host.click(R.id.change_username_button);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.newUsernameEditText)).setText("Ben Reads");
        dialog.findViewById(R.id.submitButton).performClick();
        // The dialog closes once the change is done, and only then are the server and the label
        // compared.
        host.until(() -> !dialog.isShowing());
        assertEquals("Ben Reads", serverProfile().getString("username"));
        assertEquals("Ben Reads", text(R.id.profile_name));
    }

    @Test
    public void changedEmailAsksForConfirmation() {
        openProfile();
        host.click(R.id.change_email_address_button);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.emailAddressEditText)).setText("ben.new@syrelia.example");
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText("bookworm");
        dialog.findViewById(R.id.submitButton).performClick();
        host.until(() -> !dialog.isShowing());
        assertEquals(host.app.getString(R.string.confirm_email_text), ShadowToast.getTextOfLatestToast());
        // The last mail the server recorded must be addressed to the new email, which is the
        // confirmation the toast speaks of.
        assertEquals("ben.new@syrelia.example", host.server.mails().get(host.server.mails().size() - 1).get("to"));
    }

    @Test
    public void emailChangeWithWrongPasswordKeepsTheDialogOpen() {
        openProfile();
        host.click(R.id.change_email_address_button);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.emailAddressEditText)).setText("ben.new@syrelia.example");
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText("wrong");
        // Taken before the submit. Waiting for the count to change proves the server answered, so
        // the dialog check below is not made before anything happened.
        int requests = host.server.requestCount();
        dialog.findViewById(R.id.submitButton).performClick();
        host.until(() -> host.server.requestCount() != requests);
        assertTrue(dialog.isShowing());
        // The wrong password must leave the mail list empty.
        assertTrue(host.server.mails().isEmpty());
    }

    @Test
    public void newsletterSubscriptionHidesTheButton() throws Exception {
        openProfile();
        assertEquals(View.VISIBLE, host.view(R.id.subscribe_newsletter).getVisibility());
        host.click(R.id.subscribe_newsletter);
        // The button hides only after the click; the server flag is read once it is gone.
        host.until(() -> host.view(R.id.subscribe_newsletter).getVisibility() == View.GONE);
        assertTrue(serverProfile().getBoolean("is_newsletter"));
    }

    @Test
    public void deletedAccountIsGoneAndTheUserLoggedOut() throws Exception {
        openProfile();
        // Kept before deletion because logging out clears the app's token. The old token is then
        // sent directly, and the server's user_is_not_logged error shows the session is gone.
        String token = UserUtils.getAuthToken();
        host.click(R.id.delete_account);
        Dialog dialog = dialog();
        // The confirmation box is ticked first; the submit below follows it.
        dialog.findViewById(R.id.checkbox_confirm).performClick();
        dialog.findViewById(R.id.button_submit).performClick();
        host.until(() -> host.current() instanceof LoginActivity);
        assertFalse(UserUtils.isUserLoggedIn());
        assertEquals("user_is_not_logged", server("users/profile", token).getJSONArray("error").getJSONObject(0).getString("code"));
    }

    @Test
    public void clearingOfflineDataRemovesDownloadsAndLocalBooks() throws Exception {
        host.server.seedSubscription(BEN, "1", System.currentTimeMillis() + 86_400_000L);
        openProfile();
        // With the subscription seeded, exactly one matching offline row must exist before
        // clearing.
        assertEquals(1, offlineBooks());
        // the book's file, where DownloadService puts it
        File downloads = host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // createNewFile returns false if the file already exists, so this assert also proves a
        // clean start.
        assertTrue(new File(downloads, "1").createNewFile());
        host.click(R.id.delete_syrelia_button);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the clearing work finish before the file and rows are checked.
        host.settle();
        assertFalse(new File(downloads, "1").exists());
        assertEquals(0, offlineBooks());
    }

    private int offlineBooks() {
        // Only the row count matters; try-with-resources closes the cursor.
        try (Cursor c = host.app.getContentResolver().query(SyreliaContract.BooksContent.CONTENT_URI, null,
                "content=?", new String[]{"29"}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void contactTermsAndVersion() {
        openProfile();
        assertEquals("Version 3.2.1", text(R.id.version));
        host.click(R.id.contact_syrelia_button);
        // The contact button starts a chooser; the mail intent sits in its EXTRA_INTENT, and the
        // address is the scheme-specific part of its data URI.
        Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@books-app.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        host.click(R.id.AGBS);
        Intent terms = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.books-app.example/agb/", terms.getDataString());
    }

    @Test
    public void offlineModeLimitsTheDrawerAndOnlineModeResyncs() throws Exception {
        openProfile();
        // The first tap switches to offline, and the same button then offers the way back online.
        host.click(R.id.profile_go_to_offline);
        assertEquals(host.app.getString(R.string.switch_to_online), text(R.id.profile_go_to_offline));
        ExpandableListView menu = host.view(R.id.left_drawer);
        ((DrawerLayout) host.view(R.id.drawer_layout)).openDrawer(menu, false);
        host.settle();
        // In offline mode the first drawer row is disabled and shows its offline marker.
        assertFalse(menu.getChildAt(0).isEnabled());
        assertEquals(View.VISIBLE, menu.getChildAt(0).findViewById(R.id.offline_mode).getVisibility());
        // An online-only group leaves the profile in place, while offline books still opens.
        drawer(R.id.featured);
        assertTrue(content() instanceof ProfileFragment);
        drawer(R.id.offline_books);
        assertTrue(content() instanceof BooksFragment);
        // the reader keeps the progress locally while offline
        DatabaseHelper.getInst().insertBooksProgress("2", 0.5, 3, 120);
        drawer(R.id.profile);
        // The second tap goes back online. The wait below ends only when the server has the
        // locally stored progress for book 2.
        host.click(R.id.profile_go_to_offline);
        assertEquals(host.app.getString(R.string.switch_to_offline), text(R.id.profile_go_to_offline));
        host.until(() -> server("books/2", UserUtils.getAuthToken()).optJSONObject("response").has("progress"));
        // A delta of 0 is exact here, since 0.5 is exactly representable as a double.
        assertEquals(0.5, server("books/2", UserUtils.getAuthToken()).getJSONObject("response")
                .getJSONObject("progress").getDouble("progress"), 0);
    }

    @Test
    public void accountChangesNeedAConnection() {
        openProfile();
        host.click(R.id.profile_go_to_offline);
        // Taken after the switch to offline; an unchanged count after the click shows that no
        // request went out.
        int requests = host.server.requestCount();
        host.click(R.id.change_username_button);
        assertEquals(host.app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(requests, host.server.requestCount());
    }
}
