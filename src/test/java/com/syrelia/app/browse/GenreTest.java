/*
 * Checks genre browsing: a genre picked from the drawer with its sort radios, a genre behind an
 * age check, and book lists reached from a push notification or a web link. Each path ends on a
 * list whose header count and title order are compared with fixed values from the test server's
 * data. The push helper builds the message data from key/value pairs, hands it to the real
 * messaging service and sends the content intent of the notification it posts, as a tap would.
 */
package com.syrelia.app.browse;

import static com.syrelia.app.browse.Browse.drawer;
import static com.syrelia.app.browse.Browse.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.syrelia.app.Host;
import com.google.firebase.messaging.RemoteMessage;
import com.syrelia.app.R;
import com.syrelia.app.sync.PushMessagingService;
import com.syrelia.app.ui.dialogs.ConfirmAgeDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GenreTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Taps a sort radio through Host and reads the titles in their new order.
     */
    private List<String> sortBy(int radio) {
        host.click(radio);
        return titles(host);
    }

    @Test
    public void aGenreFromTheDrawerShowsItsCountAndSortsEachWay() {
        host.login("ben@syrelia.example", "bookworm");
        drawer(host, 2, 5);
        assertEquals("4 books", ((TextView) host.view(R.id.headerTextView)).getText().toString());
        // The order of the genre as first shown, before any radio is tapped.
        assertEquals(List.of("Letters to the Lighthouse", "Velvet Hours", "The Cartwright's Daughter",
                "Summer at the Orchard Gate"), titles(host));
        assertEquals(List.of("Letters to the Lighthouse", "The Cartwright's Daughter", "Velvet Hours",
                "Summer at the Orchard Gate"), sortBy(R.id.sort_mostread_radio));
        assertEquals(List.of("The Cartwright's Daughter", "Summer at the Orchard Gate", "Velvet Hours",
                "Letters to the Lighthouse"), sortBy(R.id.sort_newest_radio));
        assertEquals(List.of("Velvet Hours", "The Cartwright's Daughter", "Summer at the Orchard Gate",
                "Letters to the Lighthouse"), sortBy(R.id.sort_by_author_radio));
        // A second tap on the same radio gives a different order from the first, so the sort has
        // two outcomes per radio; the publisher radio is checked the same way below.
        assertEquals(List.of("Summer at the Orchard Gate", "Letters to the Lighthouse", "The Cartwright's Daughter",
                "Velvet Hours"), sortBy(R.id.sort_by_author_radio));
        assertEquals(List.of("The Cartwright's Daughter", "Velvet Hours", "Summer at the Orchard Gate",
                "Letters to the Lighthouse"), sortBy(R.id.sort_by_publisher_radio));
        assertEquals(List.of("Velvet Hours", "Summer at the Orchard Gate", "Letters to the Lighthouse",
                "The Cartwright's Daughter"), sortBy(R.id.sort_by_publisher_radio));
    }

    @Test
    public void theAdultGenreAsksForTheAgeFirst() {
        host.login("ben@syrelia.example", "bookworm");
        drawer(host, 2, 2);
        // The filter skips any other shown dialog; findFirst().get() fails the test if no
        // ConfirmAgeDialog was shown.
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ConfirmAgeDialog).findFirst().get();
        assertTrue(dialog.isShowing());
        // Until the age is confirmed, no view with the header id is on screen.
        assertNull(host.view(R.id.headerTextView));
        assertEquals("Erotic Fiction", ((TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
        // Submitting the dialog lets the genre load; afterwards its header shows 2 books.
        dialog.findViewById(R.id.button_submit).performClick();
        host.settle();
        assertEquals("2 books", ((TextView) host.view(R.id.headerTextView)).getText().toString());
        assertEquals(List.of("Midnight at the Hotel Arden", "Velvet Hours"), titles(host));
    }

    /** A push arrives and the user taps its notification. */
    private void push(String... keyValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key, value; an odd count would make keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Clearing earlier notifications makes get(0) below the one posted by this push, which
        // matters when a test pushes twice.
        notifications.cancelAll();
        // setupService creates and starts the service; onMessageReceived is then called on it
        // directly.
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Sending the notification's content intent acts as the user's tap on it.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        host.settle();
    }

    @Test
    public void anAuthorOrPublisherPushAndAGenreLinkOpenTheirBooks() throws Exception {
        host.login("ben@syrelia.example", "bookworm");
        push("type", "list", "method", "author", "id", "1", "mp_message", "More by Mara Linden");
        assertEquals(List.of("The Salt Cartographer", "The Last Seed Vault", "The Glass Ferry", "Lanterns over Emberfall"),
                titles(host));
        // The second push replaces the author's books with the publisher's six.
        push("type", "list", "method", "publisher", "id", "2", "mp_message", "Blue Finch Books");
        assertEquals(List.of("Pip and the Paper Kite", "A Quiet Hour in Wexcombe", "The Bear Who Collected Buttons",
                "The Cartwright's Daughter", "Frost on the Signal Box", "The Ledger of Small Lies"), titles(host));
        // A web link handled by DeepLinkActivity; the genre named in its path opens a list headed
        // 3 books.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.syrelia.example/genre/2-crime-mystery"))
                .setClassName(host.app, "com.syrelia.app.ui.tablet.DeepLinkActivity"));
        assertEquals("3 books", ((TextView) host.view(R.id.headerTextView)).getText().toString());
        assertEquals(List.of("A Quiet Hour in Wexcombe", "Frost on the Signal Box", "The Ledger of Small Lies"),
                titles(host));
    }
}
