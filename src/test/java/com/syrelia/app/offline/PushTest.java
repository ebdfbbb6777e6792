/*
 * Feeds push messages straight into PushMessagingService as RemoteMessage data maps. The type,
 * method, id, query and url keys decide the target, and mp_message becomes the notification text.
 * pushAndTap clears earlier notifications, takes the one shown and sends its content intent. It
 * then returns the current activity, whose content_frame fragment or intent extras are checked.
 * Other tests check that two notifications keep their own targets, and that both the Firebase
 * token and a refreshed one reach the test server.
 */
package com.syrelia.app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.sync.PushMessagingService;
import com.syrelia.app.ui.fragments.BooksFragment;
import com.syrelia.app.ui.fragments.BooksWithSortingFragment;
import com.syrelia.app.ui.fragments.HomeFragment;
import com.syrelia.app.ui.fragments.ProfileFragment;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.ui.tablet.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** F4 push messages become notifications that open their screen; F5 the push token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    private void loginToMain() {
        host.login("ben@syrelia.example", "bookworm");
        host.until(() -> host.current() instanceof MainActivity);
    }

    /** Hands the message to the app's push service, as Firebase does, and taps the notification it shows. */
    private Activity pushAndTap(Map<String, String> data) throws Exception {
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Clearing first leaves only the new notification, so get(0) picks it.
        notifications.cancelAll();
        // setupService creates the service through Robolectric's lifecycle; each call makes a new
        // service instance.
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(data));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(data.get("mp_message"), shadowOf(notification).getContentText());
        // send() fires the PendingIntent the way a tap on the notification would.
        notification.contentIntent.send();
        host.settle();
        return host.current();
    }

    private Fragment content() {
        return ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Bundle contentArgs() {
        return content().getArguments();
    }

    @Test
    public void eachPushTypeOpensItsScreen() throws Exception {
        loginToMain();
        // A message with no type opens MainActivity on its home content.
        assertTrue(pushAndTap(Map.of("mp_message", "Hello")) instanceof MainActivity);
        assertTrue(content() instanceof HomeFragment);

        pushAndTap(Map.of("mp_message", "Your profile", "type", "profile"));
        assertTrue(content() instanceof ProfileFragment);

        pushAndTap(Map.of("mp_message", "Read this", "type", "url", "url", "https://news.example/read"));
        // A url push leaves the app, so the URL is checked as the data of the last entry in
        // host.outside.
        assertEquals("https://news.example/read", host.outside.get(host.outside.size() - 1).getDataString());

        assertTrue(pushAndTap(Map.of("mp_message", "New", "type", "bookdetail", "id", "3")) instanceof BookActivity);
        host.until(() -> "The Glass Ferry".contentEquals(((TextView) host.view(R.id.text_title)).getText()));

        // A booklist push opens ListContainerActivity with the id as an extra, while latest, genre
        // and search are checked through the fragment in content_frame.
        Activity list = pushAndTap(Map.of("mp_message", "A list", "type", "list", "method", "booklist", "id", "2"));
        assertEquals("2", ((ListContainerActivity) list).getIntent().getStringExtra("id"));

        pushAndTap(Map.of("mp_message", "Just in", "type", "list", "method", "latest"));
        assertEquals(BooksFragment.TYPE_WHATS_NEW, contentArgs().getInt("fragment_type"));

        pushAndTap(Map.of("mp_message", "Fantasy", "type", "list", "method", "genre", "id", "1"));
        assertEquals(BooksFragment.TYPE_GENRE, contentArgs().getInt("fragment_type"));
        assertEquals("1", contentArgs().getString("id"));

        pushAndTap(Map.of("mp_message", "Found", "type", "list", "method", "search", "query", "salt"));
        assertTrue(content() instanceof BooksWithSortingFragment);
        assertEquals(102, contentArgs().getInt("fragment_type"));

        // An offer push lands on MainActivity with its home content, like a message with no type.
        assertTrue(pushAndTap(Map.of("mp_message", "Sale", "type", "offer")) instanceof MainActivity);
        assertTrue(content() instanceof HomeFragment);
    }

    @Test
    public void anOlderNotificationOpensItsOwnBook() throws Exception {
        loginToMain();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Both book pushes are sent without clearing; the one whose text is 3 is tapped, so the
        // older notification must still open book 3, not the newer 9.
        for (String id : new String[] {"3", "9"}) {
            Robolectric.setupService(PushMessagingService.class)
                    .onMessageReceived(new RemoteMessage(Map.of("mp_message", id, "type", "bookdetail", "id", id)));
        }
        shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "3".contentEquals(shadowOf(n).getContentText())).findFirst().get().contentIntent.send();
        host.settle();
        host.until(() -> "The Glass Ferry".contentEquals(((TextView) host.view(R.id.text_title)).getText()));
    }

    @Test
    public void thePushTokenReachesTheServerAndSoDoesANewOne() throws Exception {
        loginToMain();
        // getResult reads the Task directly and throws if it has not completed, so the token must
        // already be available after login.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(host.server.pushTokens().containsValue(token));
        // onNewToken is called as Firebase would call it on a refresh; the server's token map must
        // then hold the new value.
        Robolectric.setupService(PushMessagingService.class).onNewToken("token-after-refresh");
        host.until(() -> host.server.pushTokens().containsValue("token-after-refresh"));
    }
}
