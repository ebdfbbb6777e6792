/*
 * Queues book ids from start intents and downloads each book's epub one at a time on a dedicated
 * HandlerThread, then records the result in the books table. onStartCommand adds ids to the shared
 * mContentIds list under the service lock and posts a message. The handler takes a copy of the
 * list and runs a DownloadRunnable for each item until its status is final. It then writes either
 * the local file path or an empty string to offline_path. A cancel intent sets isCanceled, drops
 * the queue, cancels the running download and posts a message 30 seconds later. Each handled
 * message calls stopSelf with its own start id, so the service stops only once the latest start
 * request has been handled.
 */
package com.syrelia.app.sync.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.syrelia.app.io.model.Book;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Helper service that downloads book epub files on a worker thread and stores
 * their offline path in the books table.
 */
public class DownloadService extends Service {
    /**
     * Intent actions and the extra key read by onStartCommand; ACTION_START_FOR_PROGRESS also
     * marks its item as the one whose download shows progress.
     */
    public static final String ACTION_START = "com.appsrise.syrelia.action.start";
    public static final String ACTION_START_FOR_PROGRESS = "com.appsrise.syrelia.action.startforprogress";
    public static final String ACTION_CANCEL = "com.appsrise.syrelia.action.cancel";
    public static final String EXTRA_ITEM = "com.appsrise.syrelia.extra.item";
    /**
     * Bound to the worker thread's looper in onCreate, so all queue processing and every download
     * run on that thread.
     */
    private ServiceHandler serviceHandler;
    // items to be downloaded
    private List<String> mContentIds = null;

    /**
     * Written from the main thread by cancel intents and read by the worker between items and
     * before each download pass; reset to false when the worker takes a new batch.
     */
    private volatile boolean  isCanceled      = false;
    /**
     * The runnable last started on the worker, kept so that a cancel intent on the main thread can
     * call cancel() on it.
     */
    private volatile DownloadRunnable currentDownload = null;
    /**
     * Id of the latest item started with ACTION_START_FOR_PROGRESS; a later progress request
     * replaces it, so only one item gets showProgress at a time.
     */
    private volatile String mBookIdForProgress;

    @Override
    public void onCreate() {
        super.onCreate();
        // Thread for servicing download requests.
        HandlerThread thread = new HandlerThread("DownloadService:Worker");
        // The thread has to be started before getLooper below, which waits until the thread's
        // looper is ready.
        thread.start();
        Utils.setUncaughtExHandler(thread);

        // Initialize the handler and queue.
        Looper looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so the system does not recreate the service for
        // unfinished work if its process is killed.
        if(intent == null){
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (ACTION_START.equals(action) || ACTION_START_FOR_PROGRESS.equals(action)) {
            final String uriString = intent.getStringExtra(EXTRA_ITEM);
            if (uriString == null) {
                return START_NOT_STICKY;
            }
            // The worker copies and clears this same list under the same lock, so adding and
            // draining never overlap.
            synchronized (this) {
                if(mContentIds == null){
                    mContentIds = Lists.newArrayList();
                }
                // An id still waiting in the queue is not added twice; two start intents for "42"
                // before the worker drains give one entry. If "42" is already being downloaded, it
                // is queued again.
                if (!mContentIds.contains(uriString)) {
                    mContentIds.add(uriString);
                }
            }
            if(ACTION_START_FOR_PROGRESS.equals(action)){
                mBookIdForProgress = uriString;
            }
            // arg1 carries startId for stopSelf. When several messages are posted, the first one
            // drains the list and the later ones find it empty and return at once.
            serviceHandler.sendMessage(serviceHandler.obtainMessage(0, startId, 0));
        } else if (ACTION_CANCEL.equals(action)) {
            // Nulling the list discards items not yet taken; items already copied by the worker
            // are stopped by the flag.
            synchronized (this) {
                isCanceled = true;
                mContentIds = null;
            }
            if(currentDownload != null){
                currentDownload.cancel();
            }
            // This delayed message finds no queue unless a new start has created one, then calls
            // stopSelf with this cancel's start id.
            serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(0, startId, 0), 30 * 1000);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are removed, and quit() ends the worker thread once the message it is
        // currently handling returns.
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.getLooper().quit();
        synchronized (this) {
            mContentIds = null;
        }
    }

    /**
     * Only startService is supported; any bind attempt throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported
        throw new UnsupportedOperationException("Nu ai voie mah!");
    }

    // Handler that receives messages from the thread.
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Drains everything queued so far, then asks to stop for this message's start id.
         */
        @Override
        public void handleMessage(Message msg) {
            processPendingUserCalls();
            stopSelf(msg.arg1);
        }
    }

    /**
     * Process all pending downloads.
     */
    private void processPendingUserCalls() {
        // Quick exit without the lock; the check is repeated inside the synchronized block below.
        if (mContentIds == null) {
            return;
        }

        List<String> ids = Lists.newArrayList();
        synchronized (this) {
            if(mContentIds != null){
                ids.addAll(mContentIds);
                mContentIds.clear();
                // Reached only when the list exists, for example when a start follows a cancel:
                // cancel nulls the list, a new start recreates it, and this line clears the old
                // cancel flag.
                isCanceled = false;
            }
        }
        int size = ids.size();
        if(size == 0){
            return;
        }

        Iterator<String> it = ids.iterator();
        while (it.hasNext()) {
            String itemId = it.next();
            // A cancel drops the rest of this batch; those ids are not put back in the queue.
            if(isCanceled){
                break;
            }
            // Offline: the current item gets a no-internet broadcast and the batch ends, so the
            // remaining items keep their current offline_path.
            if(!Utils.isOnline()){
                sendFinishIntent(DownloadInfo.STATUS_ERROR_NO_INTERNET, itemId);
                break;
            }

            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.itemId = itemId;
            downloadInfo.status = DownloadInfo.STATUS_UNKNOWN;
            downloadInfo.showProgress = itemId.equals(mBookIdForProgress);
            // If no book row is found, url is left unset.
            Book book = DatabaseHelper.getInst().getBookById(itemId);
            if(book != null){
                downloadInfo.url = book.getEpub();
            }
            // The file is named after the item id, which is the same name used when offline_path
            // is built below.
            downloadInfo.filename = itemId;
            ContentValues cv;

            // keep running the download until it reaches a final status; a failed download (1) is final too
            while (downloadInfo.status != DownloadInfo.STATUS_SUCCESS && downloadInfo.status != DownloadInfo.STATUS_ERROR_DOWNLOAD_NO_SPACE &&
                    downloadInfo.status != DownloadInfo.STATUS_ERROR_NO_INTERNET && downloadInfo.status != DownloadInfo.STATUS_ERROR_NO_RETRY &&
                    downloadInfo.status != DownloadInfo.STATUS_ERROR_FILE_EXISTS && downloadInfo.status != DownloadInfo.STATUS_ERROR_DOWNLOAD){
                // Returning here skips the offline_path update for this item and abandons the rest
                // of the batch.
                if(isCanceled){
                    return;
                }
                if(!Utils.isOnline()){
                    sendFinishIntent(DownloadInfo.STATUS_ERROR_NO_INTERNET, itemId);
                    return;
                }
                // Each pass runs the download on this thread. The loop repeats while status is -1
                // or any value other than 0, 1, 2, 3, 4 or 5.
                currentDownload = new DownloadRunnable(this, downloadInfo);
                // run() blocks the worker. Every pass gets a fresh runnable over the same
                // DownloadInfo, so the status it writes decides whether the loop goes on.
                currentDownload.run();
            }

            // Success and an existing file both store the app-specific Downloads path plus the id
            // (item "42" becomes ".../Download/42"). Any other final status stores an empty
            // string.
            if(downloadInfo.status == DownloadInfo.STATUS_SUCCESS || downloadInfo.status == DownloadInfo.STATUS_ERROR_FILE_EXISTS){
                cv = new ContentValues();
                cv.put("offline_path", getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + itemId);
                getContentResolver().update(SyreliaContract.Books.CONTENT_URI, cv, "id=?", new String[]{itemId});
            }else{
                cv = new ContentValues();
                cv.put("offline_path", "");
                getContentResolver().update(SyreliaContract.Books.CONTENT_URI, cv, "id=?", new String[]{itemId});
            }
        }
    }

    /**
     * The broadcast is limited to this app's package and carries the item id and the status.
     */
    private void sendFinishIntent(int status, String itemId){
        Intent intent = new Intent("com.appsrise.syrelia.downloadreceiver.action.FINISHED");
        intent.putExtra("com.appsrise.syrelia.extra.itemid", itemId);
        intent.putExtra("com.appsrise.syrelia.extra.status", status);
        intent.setPackage(com.syrelia.app.utils.Utils.getContext().getPackageName());
        sendBroadcast(intent);
    }
}
