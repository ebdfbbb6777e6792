/*
 * Shows epub download progress either in a ButtonItem title, when one is set, or in a modal
 * horizontal ProgressDialog. When the tracked item finishes with status 0 or 5, it opens the book.
 * Callers set the item id, an optional progress view and bookmark values before the callbacks
 * arrive. onStart and onFinish do nothing while no item id is set. Opening happens only in the
 * dialog flow, through ContentUtils with the stored bookmark index and position.
 */
package com.syrelia.app.sync.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.syrelia.app.R;
import com.syrelia.app.ui.custom.ButtonItem;
import com.syrelia.app.utils.ContentUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.PurchaseUtils;

public class EpubDownloadReceiver extends DownloadReceiver {
    private static final String TAG = LogUtils.makeLogTag(EpubDownloadReceiver.class);

    private Context mContext;
    private ProgressDialog mProgressDialog;
    private ButtonItem mProgressView;
    private String mCurrentItemId;
    /**
     * Created when the receiver is constructed, so the constructing thread needs a looper; the
     * delayed open is posted to it.
     */
    private Handler mHandler = new Handler();

    /**
     * -1 is what gets passed to open when no bookmark was set.
     */
    private int mIndex = -1;
    private int mPosition = -1;

    public EpubDownloadReceiver(Context context) {
        mContext = context;
        mProgressDialog = new ProgressDialog(context, R.style.AppBaseTheme_CustomProgressDialog);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null number format hides the "x/y" text, and max 100 matches percentage values.
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setMax(100);
    }

    @Override
    public void onStart(String filename, String totalSize) {
        super.onStart(filename, totalSize);
        if(mCurrentItemId == null || "".equals(mCurrentItemId)){
            return;
        }
        if(mProgressView != null){
            mProgressView.setButtonTitle(mContext.getString(R.string.caching_with_total, totalSize));
        }else{
            mProgressDialog.setMessage(mContext.getString(R.string.caching_with_total, totalSize));
            // The negative button cancels every queued download, not just this item.
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DownloadServiceHelper.cancelDownloads();
                }
            });
            mProgressDialog.show();
            // The dialog stays indeterminate until the first onProgress switches it to a real bar.
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgress(0);
        }
    }

    @Override
    public void onProgress(String filename, int progress) {
        super.onProgress(filename, progress);
        if(mProgressView != null){
            mProgressView.setButtonTitle(mContext.getString(R.string.caching_with_percentage, progress));
        }else{
            mProgressDialog.setIndeterminate(false);
            // Negative values such as -1 leave the bar where it was.
            if(progress >= 0){
                mProgressDialog.setProgress(progress);
            }
        }

        LogUtils.LOGE(TAG, "[Download progress][Percent]: " + progress + "%");
    }

    @Override
    public void onFinish(final String filename, int status) {
        super.onFinish(filename, status);
        if(mCurrentItemId == null || "".equals(mCurrentItemId)){
            return;
        }
        if(mProgressView != null){
            // The tag is reset on any finish while an item id is set, whatever the status or file
            // name.
            mProgressView.setTag(PurchaseUtils.PurchaseState.BOOK_PURCHASED);
        }
        // The dialog is dismissed only when the status is 0 or 5 and the finished file name equals
        // the tracked item id.
        if((status == 0 || status == 5)
                 && mCurrentItemId.equals(filename)){
            mProgressDialog.dismiss();

            // Opening is posted 100 ms later and happens only in the dialog flow, when no progress
            // view is set.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mProgressView == null){
                        ContentUtils.getInst().open(mContext, filename, mIndex, mPosition);
                    }
                }
            }, 100);
        }
    }

    public void setBookmarkIndex(int index){
        mIndex = index;
    }

    public void setBookmarkPosition(int position){
        mPosition = position;
    }

    public void setCurrentItemId(String currentItemId) {
        mCurrentItemId = currentItemId;
    }

    public void setProgressView(ButtonItem progressView) {
        mProgressView = progressView;
    }
}
