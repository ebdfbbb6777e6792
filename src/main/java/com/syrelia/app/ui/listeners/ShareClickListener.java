/*
 * Shares a swiped row's book through ShareUtils when online and then closes the row; the row's
 * position and book id come from the latest updateDetails call.
 */
package com.syrelia.app.ui.listeners;

import android.content.Context;
import android.view.View;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.syrelia.app.utils.ShareUtils;
import com.syrelia.app.utils.Utils;

public class ShareClickListener implements View.OnClickListener {

    private Context mContext;
    private SwipeListView mListView;
    private int mPosition;
    private String mBookId;
    private String mListId;

    public ShareClickListener(Context context, SwipeListView listView) {
        mContext = context;
        mListView = listView;
    }

    @Override
    public void onClick(View v) {
        if (Utils.isOnline()) {
            ShareUtils.shareBookById(mBookId, mContext);
        }
        // Closing happens offline too, so a tap always folds the row back.
        mListView.closeAnimate(mPosition);
    }

    /**
     * Must be called when the row is bound; otherwise the previous row's book is shared.
     */
    public void updateDetails(int position, String bookId) {
        mPosition = position;
        mBookId = bookId;
    }

    public void updateDetails(int position, String bookId, String listId) {
        updateDetails(position, bookId);
        mListId = listId;
    }
}
