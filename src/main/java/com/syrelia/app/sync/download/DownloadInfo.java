/*
 * Holds one download request and its outcome: the item id, source url, target file name, whether
 * progress is broadcast, and a status code from the constants below.
 */
package com.syrelia.app.sync.download;

public class DownloadInfo {

    public static final int STATUS_SUCCESS=0;
    public static final int STATUS_UNKNOWN=-1;
    public static final int STATUS_ERROR_DOWNLOAD=1;
    public static final int STATUS_ERROR_NO_RETRY=2;
    public static final int STATUS_ERROR_NO_INTERNET=3;
    public static final int STATUS_ERROR_DOWNLOAD_NO_SPACE=4;
    public static final int STATUS_ERROR_FILE_EXISTS=5;
    public static final int STATUS_ERROR_DOWNLOAD_ALREADY_STARTED=6;

    public String itemId;
    public String url;
    public String filename;
    public boolean showProgress;
    /**
     * Zero is success, -1 unknown and positive values are errors; DownloadRunnable writes it while
     * downloading and sends it with the finish broadcast.
     */
    public int status;
}
