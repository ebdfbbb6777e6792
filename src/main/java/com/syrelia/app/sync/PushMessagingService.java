/*
 * Receives Firebase Cloud Messaging tokens and data messages. A new token goes with the Android id
 * to SyncServiceHelper for upload, and triggerPushTokenUpdate fetches the current token on demand
 * to do the same. Each data message becomes a notification on the channel registered in onCreate,
 * and generatePendingIntent picks the screen a tap opens from the payload's type and method keys.
 * notificationManager is set in onCreate, which the system runs before delivering any message to
 * the service.
 */
package com.syrelia.app.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syrelia.app.R;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.utils.Utils;

import java.util.Map;
import java.util.Random;

public final class PushMessagingService extends FirebaseMessagingService {
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));


        // Android 8.0 and later do not show notifications whose channel does not exist, so the
        // channel is created here with the same id the builder uses; creating it again on a later
        // onCreate does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("syrelia_channel", "Syrelia", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onNewToken(final String token) {
        // Called by Firebase when the registration token is issued or rotated.
        SyncServiceHelper.getInst().trySyncPushToken(token, Utils.getAndroidId());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();

        // Builds the notification with the app name as title and the "mp_message" value as both
        // body and ticker; auto-cancel removes it once tapped.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "syrelia_channel")
                        .setContentTitle(getText(R.string.app_name))
                        .setContentText(data.get("mp_message"))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setTicker(data.get("mp_message"));

        final PushResponse response = new PushResponse();
        response.type = data.get("type");
        response.id = data.get("id");
        response.method = data.get("method");
        response.timeframe = data.get("timeframe");
        response.sorting = data.get("sorting");
        response.query = data.get("query");
        response.url = data.get("url");

        // A random id gives each push its own notification instead of replacing the previous one,
        // and its own pending intent as the request code.
        final int notificationId = (new Random()).nextInt();
        final PendingIntent pendingIntent = generatePendingIntent(this, response, notificationId);

        builder.setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Routes by type: a null or unrecognised type and "profile" open MainActivity directly, "list"
     * with a method other than "booklist" opens MainActivity via getListIntent, and "url",
     * "bookdetail" and "list" with "booklist" build a back stack. For example type "bookdetail"
     * with id "7" opens BookActivity with bookId "7", and Back returns to MainActivity.
     */
    private PendingIntent generatePendingIntent(final Context context, final PushResponse response, final int requestCode) {
        if (response.type == null) {
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent under the same
            // request code.
            return PendingIntent.getActivity(this, requestCode, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (response.type.equals("profile")) {
            final Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("pagetype", R.id.profile);
            return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent navigator = null;
        if (response.type.equals("url")) {
            navigator = new Intent(Intent.ACTION_VIEW);
            navigator.setData(Uri.parse(response.url));
        } else if (response.type.equals("bookdetail")) {
            navigator = new Intent(context, BookActivity.class);
            navigator.putExtra("bookId", response.id);
        } else if (response.type.equals("list") && response.method.equals("booklist")) {
            // Checked before the plain "list" branch, so a "booklist" method opens the list screen
            // itself rather than a MainActivity page.
            navigator = new Intent(context, ListContainerActivity.class);
            navigator.putExtra("id", response.id);
            navigator.putExtra("is_others", true);
        } else if (response.type.equals("list")) {
            return PendingIntent.getActivity(this, requestCode, getListIntent(context, response), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getActivity(this, requestCode, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // MainActivity sits under the target, so Back from the opened screen returns to it instead
        // of leaving the app; addNextIntentWithParentStack also adds any parent declared for the
        // target activity.
        return TaskStackBuilder
                .create(this)
                .addNextIntent(new Intent(context, MainActivity.class))
                .addNextIntentWithParentStack(navigator)
                .getPendingIntent(requestCode, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Maps the method to a MainActivity page id in "pagetype"; genre, publisher and author also
     * pass the payload id as "additional_arg", and search passes the query. A method with no match
     * returns MainActivity with no extras. For example method "genre" with id "12" gives pagetype
     * R.id.genre and additional_arg "12".
     */
    private Intent getListIntent(final Context context, final PushResponse response) {
        final Intent intent = new Intent(context, MainActivity.class);
        if (response.method.equals("latest")) {
            intent.putExtra("pagetype", R.id.whats_new);
        } else if (response.method.equals("last_rated")) {
            intent.putExtra("pagetype", R.id.last_rated);
        } else if (response.method.equals("most_read")) {
            intent.putExtra("pagetype", R.id.most_popular);
        } else if (response.method.equals("genre")) {
            intent.putExtra("pagetype", R.id.genre);
            intent.putExtra("additional_arg", response.id);
        } else if (response.method.equals("publisher")) {
            intent.putExtra("pagetype", R.id.publisher);
            intent.putExtra("additional_arg", response.id);
        } else if (response.method.equals("author")) {
            intent.putExtra("pagetype", R.id.author);
            intent.putExtra("additional_arg", response.id);
        } else if (response.method.equals("search")) {
            intent.putExtra("pagetype", R.id.search);
            intent.putExtra("additional_arg", response.query);
        }

        return intent;
    }

    /**
     * Asks Firebase for the current token asynchronously and uploads it as onNewToken does; the
     * result arrives on the listener, not when this method returns.
     */
    public static void triggerPushTokenUpdate() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            // Get new FCM registration token
                            String token = task.getResult() != null ? task.getResult() : null;

                            if (token != null) {
                                Log.d("#PUSH", token);

                                // Send the token to your app server.
                                SyncServiceHelper.getInst().trySyncPushToken(token, Utils.getAndroidId());
                            }
                        }
                        // Runs apart from the success branch, so a failed task's exception is
                        // printed and reported to Crashlytics.
                        if (task.getException() != null) {
                            task.getException().printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                        }
                    }
                });
    }

    /**
     * Holds one message's payload strings; a field stays null when its key is missing from the
     * data map.
     */
    private class PushResponse {
        String type;
        String id;
        String method;
        String timeframe;
        String sorting;
        String query;
        String url;
    }
}
