/*
 * Reacts to every broadcast it is delivered by calling Utils.showInAppMessage, without reading the
 * intent's action or extras.
 */
package com.syrelia.app.sync.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrelia.app.utils.Utils;

public class AlarmReceiver extends BroadcastReceiver {


    public AlarmReceiver() {

    }


    @Override
    public void onReceive(Context context, Intent intent) {

        Utils.showInAppMessage();

    }
}
