/*
 * Turns the start, progress and finish broadcasts sent by DownloadRunnable into calls on three
 * hooks that do nothing here, so a subclass overrides them to react. Each intent carries the item
 * id in EXTRA_ITEM_ID, and the other extra it reads depends on the action.
 */
package com.syrelia.app.sync.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATE_PROGRESS="com.appsrise.syrelia.downloadreceiver.action.UPDATE_PROGRESS";
    public static final String ACTION_STARTED="com.appsrise.syrelia.downloadreceiver.action.STARTED";
    public static final String ACTION_FINISHED="com.appsrise.syrelia.downloadreceiver.action.FINISHED";

    public static final String EXTRA_PROGRESS="com.appsrise.syrelia.extra.progress";
    public static final String EXTRA_TOTAL="com.appsrise.syrelia.extra.total";
    public static final String EXTRA_STATUS="com.appsrise.syrelia.extra.status";
    public static final String EXTRA_ITEM_ID="com.appsrise.syrelia.extra.itemid";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();

        // Intents without an action are ignored, as are actions other than the three matched
        // below.
        if (action==null)
            return;

        String itemId=intent.getStringExtra(EXTRA_ITEM_ID);

        if (ACTION_UPDATE_PROGRESS.equals(action)) {
            onProgress(itemId, intent.getIntExtra(EXTRA_PROGRESS,0));
        }
        else if (ACTION_STARTED.equals(action)) {
            // The total arrives as an already formatted size string, not a byte count; a missing
            // extra falls back to the literal text here.
            String value=intent.getStringExtra(EXTRA_TOTAL);
            if (value==null) value="0 MB";

            onStart(itemId, value);
        }
        else if (ACTION_FINISHED.equals(action)) {
            // A missing status reads as STATUS_UNKNOWN rather than 0, which would mean success.
            onFinish(itemId, intent.getIntExtra(EXTRA_STATUS,DownloadInfo.STATUS_UNKNOWN));
        }
    }

    /**
     * Progress is a whole percentage of the expected size, or 0 when the extra is missing.
     */
    public void onProgress (String itemId, int progress) {

    }

    public void onStart (String itemId, String size) {

    }

    public void onFinish(String itemId, int status) {

    }
}
