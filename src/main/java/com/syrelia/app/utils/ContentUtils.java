package com.syrelia.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.syrelia.app.pageturner.activity.ReadingActivity;
import com.syrelia.app.sync.download.DownloadServiceHelper;

import java.io.File;

/**
 * Opens books in the reader, downloading the epub first when it is not on the device.
 */
public class ContentUtils {

    private static final String TAG = LogUtils.makeLogTag(ContentUtils.class);

    private static ContentUtils mInstance;

    public static ContentUtils getInst() {
        if (mInstance == null) {
            mInstance = new ContentUtils();
        }
        return mInstance;
    }

    public void open(Context ctx, String bookId, int index, int position) {
        open(ctx, bookId, index, position, false);
    }

    /**
     * Starts ReadingActivity on the book's file, at index/position (-1 for the last reading
     * position). Without the file the book is downloaded with progress; the caller's
     * EpubDownloadReceiver, set to this book, calls open again when the download finishes.
     * force drops the local file first, so a broken copy is downloaded again.
     */
    public void open(Context ctx, String bookId, int index, int position, boolean force) {
        // The file is checked directly rather than through books.offline_path, which
        // DownloadService writes only after its finish broadcast.
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = dir == null ? null : new File(dir, bookId);
        if (force && file != null && file.exists() && !file.delete()) {
            LogUtils.LOGE(TAG, "Cannot delete " + file);
        }

        if (file != null && file.exists()) {
            Intent intent = new Intent(ctx, ReadingActivity.class);
            intent.setData(Uri.fromFile(file));
            intent.putExtra("index", index);
            intent.putExtra("position", position);
            if (!(ctx instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(intent);
        } else if (Utils.isOnline()) {
            DownloadServiceHelper.downloadItem(bookId, true);
        } else if (ctx instanceof Activity) {
            DialogUtils.noInternetAlert((Activity) ctx);
        }
    }
}
