/*
 * When a broadcast arrives and the device is online, pushes locally saved reading progress,
 * offline bookmarks and every stored pages-read record to the server, then in every case posts an
 * internet-change event on the default EventBus.
 */
package com.syrelia.app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrelia.app.SyreliaApplication;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.PagesRead;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.isOnline()) {
            Utils.syncBooksProgress();

            DatabaseHelper.getInst().syncOfflineBookmarks(SyreliaApplication.getAppContext());

            ArrayList<PagesRead> pagesRead = DatabaseHelper.getInst().getPagesRead();
            // The pages-read list may be null, in which case nothing is sent for it.
            if (pagesRead != null) {
                for (PagesRead pagesReadFull : pagesRead) {
                    SyncServiceHelper.getInst().trySyncPagesRead(pagesReadFull);
                }
            }
        }

        EventBus.getDefault().post(new BaseEvent(BaseEvent.TYPE_INTERNET_CHANGE));
    }

}
