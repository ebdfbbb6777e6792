/*
 * Downloads one DownloadInfo url over HTTP into a file under the app's external downloads
 * directory, recording the outcome in info.status and, when showProgress is set, broadcasting
 * start, progress and finish intents to this package for DownloadReceiver. The constructor builds
 * the shared State; if that fails, run skips the transfer but still sends the finish broadcast.
 * runInternal holds wake and Wi-Fi locks around executeDownload, which opens the connection,
 * prepares the file and loops in transferData through writeDataToDestination, verifySpace and
 * reportProgress. The finally step deletes the file unless the status is success or file-exists,
 * and cancel sets a flag the read loop checks.
 */
package com.syrelia.app.sync.download;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.sync.SyncHelper;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadRunnable implements Runnable {

    private static final String TAG = LogUtils.makeLogTag(DownloadRunnable.class);

    private DownloadInfo mInfo;
    private Context mContext;
    private State mState;
    /**
     * Free-space floor of 10 MiB (10 × 1024 × 1024 bytes); findSpace refuses any write once
     * available space drops below it, however small the write.
     */
    private static final long sDownloadDataDirLowSpaceThreshold = 10485760L;

    /**
     * False when State could not be built, so run sends only the finish broadcast, carrying the
     * status the State constructor set.
     */
    private boolean willRun=true;
    /**
     * Volatile because cancel runs on another thread while transferData polls it on the download
     * thread.
     */
    private volatile boolean isCancelled=false;

    /**
     * Per-download progress shared by every step: the target path, the open output stream, and
     * byte counts used for the end-of-stream check and throttled progress reports.
     */
    static class State {
        public String mFilename;
        public FileOutputStream mStream;
        public String mRequestUri;
        public boolean mGotData = false;
        public long mTotalBytes = -1;
        public long mCurrentBytes = 0;
        public long mBytesNotified = 0;
        public long mTimeLastNotification = 0;

        public State(Context context, DownloadInfo info) throws Exception {
            mRequestUri = info.url;
            File files=context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // A null directory means external storage is unavailable, reported as
            // STATUS_ERROR_DOWNLOAD_NO_SPACE.
            if (files==null) {
                info.status = DownloadInfo.STATUS_ERROR_DOWNLOAD_NO_SPACE;
                throw new Exception("Erro no space!");
            }
            mFilename = files.getAbsolutePath() + File.separator + info.filename;

            // Starts at 0 instead of -1; the start broadcast shows 0 bytes unless the database
            // lookup in run or the response header later supplies a size.
            mTotalBytes=0;
            mCurrentBytes=0;
        }
    }

    public DownloadRunnable (Context context, DownloadInfo info) {
        Utils.setUncaughtExHandler(Thread.currentThread());
        mContext = context;
        mInfo=info;
        isCancelled=false;

        try {
            mState = new State(context, info);
        }
        catch (Exception ex) {
            willRun=false;
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (willRun) {

            try {
                // Expected size comes from the stored book record's size text; any failure, such
                // as a missing record or non-numeric text, is swallowed and leaves the value as it
                // was.
                mState.mTotalBytes = Long.parseLong(DatabaseHelper.getInst().getBookById(mInfo.itemId).getSize());
            }
            catch (Exception ex) {
            }

            //Notify the user the download is starting.
            if (mInfo.showProgress) {
                Intent intent = createBasicIntent(DownloadReceiver.ACTION_STARTED);
                // The size is sent already formatted for display, for example "5.00 MB", which is
                // why DownloadReceiver reads EXTRA_TOTAL as a string.
                intent.putExtra(DownloadReceiver.EXTRA_TOTAL, Formatter.formatFileSize(Utils.getContext(), mState.mTotalBytes));
                intent.setPackage(Utils.getContext().getPackageName());
                mContext.sendBroadcast(intent);
            }

            runInternal();
        }

        //Notify the user the download finished.
        if (mInfo.showProgress) {
            Intent intent = createBasicIntent(DownloadReceiver.ACTION_FINISHED);
            intent.putExtra(DownloadReceiver.EXTRA_STATUS, mInfo.status);
            intent.setPackage(Utils.getContext().getPackageName());
            mContext.sendBroadcast(intent);
        }
    }

    public void runInternal() {
        PowerManager.WakeLock wakeLock = null;
        WifiManager.WifiLock wifiLock = null;

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        LogUtils.LOGI(TAG,"Initializing download for "+mInfo.url);

        try {
            // A partial wake lock keeps the CPU running and a high-performance Wi-Fi lock keeps
            // the radio active while streaming; both are released in finally whether the download
            // succeeds or fails.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getClass().getSimpleName());
            wifiLock.acquire();

            OkHttpClient httpClient=new OkHttpClient();

            // Reset to success first, so the catch below can tell whether a more specific status
            // was already set. Only a status still at success or file-exists becomes STATUS_ERROR_DOWNLOAD.
            mInfo.status=DownloadInfo.STATUS_SUCCESS;

            executeDownload(httpClient, null, mInfo);

            LogUtils.LOGV(TAG,"Download completed for "+mInfo.url);

            finalizeDestinationFile(mState);
        }
        catch (Exception ex) {
            LogUtils.LOGE(TAG,"Error downloading "+mInfo.url, ex);
            // A status already set to a specific error is kept, while success or file-exists
            // becomes the generic download error, so a failed run never reports success.
            if (mInfo.status==DownloadInfo.STATUS_SUCCESS || mInfo.status==DownloadInfo.STATUS_ERROR_FILE_EXISTS) {
                mInfo.status=DownloadInfo.STATUS_ERROR_DOWNLOAD;
            }
            // A malformed url cannot succeed on retry, so it overrides any status set earlier; new
            // URL throws it before anything else has run.
            if (ex instanceof MalformedURLException) {
                mInfo.status=DownloadInfo.STATUS_ERROR_NO_RETRY;
            }
        } finally {
            // Runs on every path, closing the stream and deleting a partial or failed file before
            // the locks are released.
            cleanupDestination(mState, mInfo);
            if (wakeLock != null) {
                wakeLock.release();
            }
            if (wifiLock!=null) {
                wifiLock.release();
            }
        }
    }

    private void executeDownload(OkHttpClient httpClient, HttpURLConnection conn, DownloadInfo info) throws Exception {
        URL url = new URL(info.url);
        // The conn argument is replaced at once by the connection OkHttpClient opens for the url.
        conn = httpClient.open(url);
        conn.addRequestProperty("User-Agent", SyncHelper.USER_AGENT);

        // Both timeouts are 10 seconds, and the 4096-byte buffer is reused for every read of the
        // response.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);
        final byte data[] = new byte[4096];

        // Connectivity is checked before connecting so that a missing network reports
        // STATUS_ERROR_NO_INTERNET instead of a generic error.
        if (!Utils.isOnline()) {
            info.status=DownloadInfo.STATUS_ERROR_NO_INTERNET;
            throw new Exception("No internet available!");
        }

        conn.connect();

        // Only 200 and 206 are accepted; any other code, such as 404, ends the download as
        // STATUS_ERROR_DOWNLOAD.
        if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK && conn.getResponseCode()!=HttpURLConnection.HTTP_PARTIAL) {
            info.status=DownloadInfo.STATUS_ERROR_DOWNLOAD;

            throw new Exception("Error downloading, received status"+ conn.getResponseCode());
        }

        // When present, this header replaces the database size as the expected byte count used for
        // the end-of-stream check and the percentage; its value must fit in an int, or the
        // NumberFormatException ends the run as STATUS_ERROR_DOWNLOAD.
        if (conn.getHeaderFields().containsKey("X-Encrypted-Length")) {
            mState.mTotalBytes = Integer.parseInt(conn.getHeaderField("X-Encrypted-Length"));
        }

        // The file is prepared only after a good response, so a refused request never creates or
        // truncates it.
        setupDestinationFile(mState, info);

        final InputStream in = conn.getInputStream();

        try {
            transferData(mState, data, in, info);
        } finally {
            in.close();
            conn.disconnect();
        }

        LogUtils.LOGV(TAG, "Received response for " + info.url);

    }

    private void transferData(State state, byte[] data, final InputStream in, DownloadInfo info) throws Exception {
        // The cancel flag is checked before each read, so a cancel takes effect after the current
        // read returns.
        while (true && !isCancelled) {
            int bytesRead = in.read(data);

            if (bytesRead == -1) { // end of stream reached
                handleEndOfStream(state);
                return;
            }

            state.mGotData = true;
            writeDataToDestination(state, data, bytesRead, info);
            state.mCurrentBytes += bytesRead;

            reportProgress(state);

            LogUtils.LOGV(TAG,"downloaded "+ state.mCurrentBytes +" for "+mInfo.url);
        }
        // Reached only by cancellation; NO_RETRY keeps the catch in runInternal from turning it
        // into STATUS_ERROR_DOWNLOAD, and cleanup deletes the file.
        info.status=DownloadInfo.STATUS_ERROR_NO_RETRY;
        throw new Exception("Download cancelled manually!");
    }

    private void reportProgress(State state) {
        final long now = SystemClock.elapsedRealtime();
        // Both thresholds must be passed: more than 4096 bytes and more than 1500 ms since the
        // last report, so small or fast chunks never flood receivers.
        if ((state.mCurrentBytes - state.mBytesNotified) > MIN_PROGRESS_STEP
                && (now - state.mTimeLastNotification) > MIN_PROGRESS_TIME) {
            LogUtils.LOGW(TAG,"Downloaded "+state.mCurrentBytes);
            state.mBytesNotified = state.mCurrentBytes;
            state.mTimeLastNotification = now;

            //Notify the user the download is updating.
            if (mInfo.showProgress) {
                Intent intent = createBasicIntent(DownloadReceiver.ACTION_UPDATE_PROGRESS);
                // Whole percentage of the expected size; for example 2,000,000 of 8,000,000 bytes
                // gives 25.
                intent.putExtra(DownloadReceiver.EXTRA_PROGRESS, (int) ((state.mCurrentBytes * 100) / state.mTotalBytes));
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
            }
        }
    }

    public static final long MIN_PROGRESS_TIME =1500;
    public static final int MIN_PROGRESS_STEP =4096;

    private Intent createBasicIntent(String action) {
        Intent bcastIntent = new Intent(action);
        bcastIntent.putExtra(DownloadReceiver.EXTRA_ITEM_ID, mInfo.itemId);

        return bcastIntent;
    }

    /**
     * The first write uses the truncating stream from setupDestinationFile, and finally closes it
     * each time, so later writes reopen the file in append mode and add to the end.
     */
    private void writeDataToDestination(State state, byte[] data, int bytesRead, DownloadInfo info) throws Exception {
        try {
            if (state.mStream == null) {
                state.mStream = new FileOutputStream(mState.mFilename, true);
            }

            // Space is checked before every chunk, using the chunk length as the required amount.
            verifySpace(state.mFilename, bytesRead, info);
            state.mStream.write(data, 0, bytesRead);
        } catch (IOException ex) {
            if (state.mStream != null) {
                // Rechecking space after a failed write lets a full disk surface as
                // STATUS_ERROR_DOWNLOAD_NO_SPACE instead of the raw IOException.
                verifySpace(state.mFilename, bytesRead, info);
            }
            throw ex;
        } finally {
            // the stream is reopened in append mode on the next write
            closeDestination(state);
        }
    }

    void verifySpace(String destPath, long length, DownloadInfo info) throws Exception {
        if (destPath == null) {
            throw new IllegalArgumentException("path can't be null");
        }

        // Space is measured on the external storage root, not on the app's download directory
        // itself.
        File baseFile = Environment.getExternalStorageDirectory();

        findSpace(baseFile, length, info);
    }

    /**
     * A zero-length request always passes, even when space is below the threshold.
     */
    private synchronized void findSpace(File root, long targetBytes, DownloadInfo info) throws Exception {
        if (targetBytes == 0) {
            return;
        }
        long bytesAvailable = getAvailableBytesInFileSystemAtGivenRoot(root);

        // For example, 12 MiB free and a 4096-byte chunk passes, but 9 MiB free fails on the
        // threshold alone.
        if ( bytesAvailable < sDownloadDataDirLowSpaceThreshold || bytesAvailable < targetBytes) {
            info.status=DownloadInfo.STATUS_ERROR_DOWNLOAD_NO_SPACE;
            throw new Exception("Insufficient space");
        }
    }

    private long getAvailableBytesInFileSystemAtGivenRoot(File root) {
        StatFs stat = new StatFs(root.getPath());
        // put a bit of margin (in case creating the file grows the system by a
        // few blocks)
        long availableBlocks = (long) stat.getAvailableBlocks() - 4;
        // With 4096-byte blocks and 1000 available, this returns 996 × 4096 = 4,079,616 bytes; the
        // multiplication is in long because availableBlocks is long.
        return stat.getBlockSize() * availableBlocks;
    }

    private void handleEndOfStream(State state) throws Exception {
        // Success requires the byte count to match the expected total exactly; for example, 4,096
        // bytes received against 5,000 expected throws, and the run ends as STATUS_ERROR_DOWNLOAD
        // with the file deleted.
        if (state.mCurrentBytes != state.mTotalBytes) {
            throw new Exception("Connection closed before end of stream!");
        }
    }

    private void setupDestinationFile(State state, DownloadInfo info) throws Exception {
        if (!TextUtils.isEmpty(state.mFilename)) {
            // The path must pass Helpers.isFilenameValid against the external storage root before
            // any file is created.
            if (!Helpers.isFilenameValid(state.mFilename, Environment.getExternalStorageDirectory())) {
                throw new Exception("found invalid internal destination filename");
            }

            File f = new File(state.mFilename);

            if (!f.exists()) {
                // An existing file is not fatal. It is truncated below and downloaded again. A
                // successful run keeps STATUS_ERROR_FILE_EXISTS, which the finish broadcast
                // reports, and a later failure still ends as an error and the file is deleted.
                f.createNewFile();
            } else {
                info.status=DownloadInfo.STATUS_ERROR_FILE_EXISTS;

                LogUtils.LOGD(TAG, "File already exists " + state.mFilename);
            }

            // Opened without append, so an existing file is truncated and the byte count restarts
            // at zero.
            state.mStream = new FileOutputStream(f);
            state.mCurrentBytes = 0;
        }
    }

    /**
     * Clearing the field after closing is what makes the next write reopen the file.
     */
    private void closeDestination(State state) {
        try {
            if (state.mStream != null) {
                state.mStream.close();
                state.mStream = null;
            }
        } catch (IOException ex) {
            LogUtils.LOGV(TAG, "exception when closing the file after download : " + ex);
        }
    }

    private void finalizeDestinationFile(State state) throws Exception {
        if (state.mFilename != null) {
            File f = new File(state.mFilename);

            if (f.exists()) {
                f.canRead();
            }

            // Forces the written bytes to storage before the run ends with success.
            syncDestination(state);
        }
    }

    /**
     * Every failure here is logged and swallowed, so a sync problem never changes the download's
     * status.
     */
    private void syncDestination(State state) {
        FileOutputStream downloadedFileStream = null;
        try {
            downloadedFileStream = new FileOutputStream(state.mFilename, true);
            downloadedFileStream.getFD().sync();
        } catch (FileNotFoundException ex) {
            LogUtils.LOGW(TAG, "file " + state.mFilename + " not found: " + ex);
        } catch (SyncFailedException ex) {
            LogUtils.LOGW(TAG, "file " + state.mFilename + " sync failed: " + ex);
        } catch (IOException ex) {
            LogUtils.LOGW(TAG, "IOException trying to sync " + state.mFilename + ": " + ex);
        } catch (RuntimeException ex) {
            LogUtils.LOGW(TAG, "exception while syncing file: ", ex);
        } finally {
            if (downloadedFileStream != null) {
                try {
                    downloadedFileStream.close();
                } catch (IOException ex) {
                    LogUtils.LOGW(TAG, "IOException while closing synced file: ", ex);
                } catch (RuntimeException ex) {
                    LogUtils.LOGW(TAG, "exception while closing file: ", ex);
                }
            }
        }
    }

    private void cleanupDestination(State state, DownloadInfo info) {
        closeDestination(state);
        // A status of success or file-exists keeps the file; any other outcome, including
        // cancellation, deletes it and clears the path.
        if (state.mFilename != null && info.status!=DownloadInfo.STATUS_SUCCESS && info.status!=DownloadInfo.STATUS_ERROR_FILE_EXISTS) {
            LogUtils.LOGI(TAG,"cleanupDestination() deleting " + state.mFilename);
            new File(state.mFilename).delete();
            state.mFilename = null;
        }
    }

    /**
     * Only sets the flag; the download thread notices it at its next loop check.
     */
    public void cancel() {
        isCancelled=true;
    }
}
