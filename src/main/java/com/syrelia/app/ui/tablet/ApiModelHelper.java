/*
 * Static pass-through helpers for two platform calls: building a NotificationChannel from an id, a
 * display name and an importance level, and registering a BroadcastReceiver with an IntentFilter
 * plus flags such as Context.RECEIVER_NOT_EXPORTED. The three registerReceiver overloads differ
 * only in the declared activity type they accept, and each returns whatever
 * Context.registerReceiver returns: the first matching sticky Intent, or null.
 */
package com.syrelia.app.ui.tablet;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;

public final class ApiModelHelper {

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName,
                                                                int importance){
        return new  NotificationChannel(channelId,channelName,importance);
    }

    public static Intent registerReceiver(FragmentActivity context, BroadcastReceiver receiver, IntentFilter filter,
                                           int flags){
        return context.registerReceiver(receiver,filter,flags);
    }

    public static Intent registerReceiver(BaseActivity context, BroadcastReceiver receiver, IntentFilter filter,
                                           int flags){
        return context.registerReceiver(receiver,filter,flags);
    }

    public static Intent registerReceiver(LoginActivity context, BroadcastReceiver receiver, IntentFilter filter,
                                           int flags){
        return context.registerReceiver(receiver,filter,flags);
    }


}
