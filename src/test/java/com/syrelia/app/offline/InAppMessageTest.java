package com.syrelia.app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.sync.alarms.AlarmReceiver;
import com.syrelia.app.ui.dialogs.WebContentDialog;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/** F7 the server's in-app messages in WebContentDialog, checked at the start and then hourly by AlarmReceiver. */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    private WebContentDialog message() {
        return (WebContentDialog) ((FragmentActivity) host.current()).getSupportFragmentManager()
                .findFragmentByTag("inappmessagesdialog");
    }

    /** Checks the page the dialog shows, then taps the page's close link. */
    private void readAndClose(String messageId) {
        WebView page = message().getDialog().findViewById(R.id.web_content);
        assertEquals(host.server.baseUrl() + "pages/message/" + messageId + "?session_token=" + UserUtils.getAuthToken(),
                shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "syrelia://close-dialog");
        host.settle();
        assertNull(message());
    }

    @Test
    public void theMessageShowsAtTheStartAndTheHourlyAlarmBringsTheNextOne() {
        host.login("ben@syrelia.example", "bookworm");
        host.until(() -> host.current() instanceof MainActivity && message() != null);
        readAndClose("1");

        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm check = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_HOUR, check.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(check.operation).getSavedIntent().getComponent().getClassName());
        host.alarms(); // due at once: within the hour it asks the server for nothing
        assertNull(message());

        // an hour later (the app's clock for the last check is moved back, the alarm clock forward)
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putLong(Utils.KEY_IN_APP_MESSAGE_TIMESTAMP,
                System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR - 1).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlarmManager.INTERVAL_HOUR));
        host.alarms();
        host.until(() -> message() != null);
        readAndClose("2");
    }
}
