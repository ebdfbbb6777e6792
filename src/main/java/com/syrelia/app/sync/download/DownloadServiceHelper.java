/*
 * Static shortcuts that send DownloadService an action intent through startService, either to
 * queue one item or to cancel all downloads.
 */
package com.syrelia.app.sync.download;

import android.content.Intent;

import com.syrelia.app.utils.Utils;

public class DownloadServiceHelper {
    public static void downloadItem(String itemId, boolean showProgress){
        Intent intent = new Intent(Utils.getContext(), DownloadService.class);
        String action;
        // showProgress makes this item the service's single progress-tracked download.
        if(showProgress){
            action = DownloadService.ACTION_START_FOR_PROGRESS;
        }else{
            action = DownloadService.ACTION_START;
        }
        intent.setAction(action);
        intent.putExtra(DownloadService.EXTRA_ITEM, itemId);
        Utils.getContext().startService(intent);
    }

    /**
     * Sent through startService as well; on an idle service it creates the service, which stops
     * itself after its 30-second delayed message.
     */
    public static void cancelDownloads(){
        Intent intent = new Intent(Utils.getContext(), DownloadService.class);
        intent.setAction(DownloadService.ACTION_CANCEL);
        Utils.getContext().startService(intent);
    }
}
