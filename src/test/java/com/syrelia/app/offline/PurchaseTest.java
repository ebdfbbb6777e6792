package com.syrelia.app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.sync.download.DownloadReceiver;
import com.syrelia.app.ui.dialogs.ConfirmAccountDialog;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.utils.UserUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;

/** F1 buying offline access from the book screen, and F3 the download of the bought book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseTest.LoadingWebView.class)
public class PurchaseTest {
    private static final String BEN = "ben@syrelia.example";
    private static final long DAY = 24 * 3600 * 1000L;
    private final Host host = new Host();

    @After
    public void tearDown() {
        // testPurchases is static, so it is cleared here; otherwise one test's purchases would
        // reach the next.
        BillingClient.testPurchases = null;
        host.stop();
    }

    /** The part of a WebView Robolectric leaves out: once the looper runs, the page has loaded (100 %). */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @RealObject
        private WebView web;

        @Implementation
        protected void loadUrl(String url) {
            // Calling super keeps the shadow's record of the URL, which buy reads back through
            // getLastLoadedUrl.
            super.loadUrl(url);
            // Posting defers the report until the looper runs, so a client set after loadUrl still
            // receives it; with no client set, nothing happens.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getWebChromeClient() != null) getWebChromeClient().onProgressChanged(web, 100);
            });
        }
    }

    private void openBook(String email, String password, String bookId) {
        host.login(email, password);
        host.until(() -> host.current() instanceof MainActivity);
        // The book screen is started directly with the bookId extra, not through a link or a list.
        host.start(new Intent(host.app, BookActivity.class).putExtra("bookId", bookId));
    }

    /** Taps the book screen's "read offline" button (a ButtonItem reacts to the touch itself). */
    private void tapReadOffline() {
        View button = host.view(R.id.action_read_offline);
        // A DOWN followed by an UP at the view's top-left corner, both at time 0, makes a single
        // tap.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        host.settle();
    }

    private String readOfflineTitle() {
        return ((TextView) host.view(R.id.action_read_offline).findViewById(R.id.button_text)).getText().toString();
    }

    /** Opens the offer page and presses "Buy" in it; the billing stand-in then answers. */
    private void buy(Runnable beforePaying) {
        tapReadOffline();
        // The latest dialog could be some other kind, so both its type and isShowing are checked.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's view is taken to be the WebView itself; any other view there would fail
        // this cast.
        WebView page = (WebView) shadowOf(offer).getView();
        assertEquals(host.server.baseUrl() + "pages/offer/1?session_token=" + UserUtils.getAuthToken(),
                shadowOf(page).getLastLoadedUrl());
        // The hook runs while the offer is still open, before the positive button is pressed.
        beforePaying.run();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private int serverSubscriptions() throws Exception {
        // Counts the entries in the response array; 0 means the server holds no subscription for
        // the logged-in user.
        return Api.get(host, "user/subscriptions").getJSONArray("response").length();
    }

    @Test
    public void anUnconfirmedAccountIsAskedToConfirmItFirst() throws Exception {
        // A newly registered account is used because the confirmation dialog is meant for an
        // account that is not yet confirmed.
        host.call("POST", "users/register", "{\"user\":\"nora@syrelia.example\",\"psw\":\"pages123\"}");
        openBook("nora@syrelia.example", "pages123", "1");
        tapReadOffline();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmAccountDialog && dialog.isShowing());
        dialog.findViewById(R.id.button_submit).performClick();
        // Two mails are expected in total, so the confirmation request is the second one, at index
        // 1.
        host.until(() -> host.server.mails().size() == 2);
        assertEquals("Please confirm your account", host.server.mails().get(1).get("subject"));
        assertEquals(0, serverSubscriptions());
    }

    @Test
    public void theOfferPageLeadsToTheStoreWhichAnswersUnpaid() throws Exception {
        openBook(BEN, "bookworm", "1");
        assertEquals(host.app.getString(R.string.action_offline), readOfflineTitle());
        // No testPurchases are set, so the button keeps its default label and no file appears.
        buy(() -> { });
        assertEquals(0, serverSubscriptions());
        assertEquals(host.app.getString(R.string.action_offline), readOfflineTitle());
        assertFalse(new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "1").exists());
    }

    @Test
    public void aPaidPurchaseIsValidatedAndTheBookDownloadedWithProgress() throws Exception {
        openBook(BEN, "bookworm", "1");
        // Token t1 goes with the 30-day subscription the hook seeds on the server, unlike t2 in
        // the refused case, for which nothing is seeded.
        BillingClient.testPurchases = List.of(new Purchase("{\"productId\":\"offline_30\",\"purchaseToken\":\"t1\"}", "sig"));
        // the store's record of the payment; the app's offline-books sync, which the validation starts, is let
        // through first, as on a device, where it ends well before the download
        buy(() -> {
            host.server.seedSubscription(BEN, "1", System.currentTimeMillis() + 30 * DAY);
            SyncServiceHelper.getInst().trySyncOfflineBooks();
            host.settle();
        });
        File epub = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "1");
        host.until(() -> readOfflineTitle().equals("Offline for 30 days"));
        // The file must match the byte size the server reports for book 1, so a partial file
        // fails.
        assertEquals(Api.get(host, "books/1").getJSONObject("response").getLong("size"), epub.length());
        assertEquals(1, serverSubscriptions());
        // the download reported its progress on the button: started, then finished (status 0)
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> DownloadReceiver.ACTION_STARTED.equals(i.getAction())));
        // -1 is the fallback when the status extra is absent, so only a finish carrying status 0
        // matches.
        assertTrue(sent.stream().anyMatch(i -> DownloadReceiver.ACTION_FINISHED.equals(i.getAction())
                && i.getIntExtra(DownloadReceiver.EXTRA_STATUS, -1) == 0));
    }

    @Test
    public void anExpiredPurchaseIsOfferedForSaleAgain() throws Exception {
        // Expired one day before the test, so the button must offer the purchase again.
        host.server.seedSubscription(BEN, "1", System.currentTimeMillis() - DAY);
        openBook(BEN, "bookworm", "1");
        // The label is read only after the button has become visible.
        host.until(() -> host.view(R.id.action_read_offline).getVisibility() == View.VISIBLE);
        assertEquals(host.app.getString(R.string.action_offline), readOfflineTitle());
    }

    @Test
    public void aReceiptTheStoreDidNotRecordIsRefusedAndNothingDownloaded() throws Exception {
        openBook(BEN, "bookworm", "1");
        BillingClient.testPurchases = List.of(new Purchase("{\"productId\":\"offline_30\",\"purchaseToken\":\"t2\"}", "sig"));
        buy(() -> { });
        // The error text is searched for across the whole decor view, so the view showing it needs
        // no known id.
        host.until(() -> shows(host.current().getWindow().getDecorView(), "The purchase could not be verified."));
        assertEquals(0, serverSubscriptions());
        assertEquals(host.app.getString(R.string.action_offline), readOfflineTitle());
        assertFalse(new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "1").exists());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text; it
     * stops at the first match and returns false for an empty group or a non-text leaf.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
