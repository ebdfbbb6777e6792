/*
 * Opens PostDataActivity with dataType 1 for a swiped row's book when the device is online, then
 * closes that row; updateDetails must run as the row is bound so the click uses the current book
 * and position.
 */
package com.syrelia.app.ui.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.syrelia.app.ui.tablet.PostDataActivity;
import com.syrelia.app.utils.Utils;

public class AddReviewClickListener implements View.OnClickListener {

    private Context mContext;
    private SwipeListView mListView;
    private int mPosition;
    private String mBookId;

    public AddReviewClickListener(Context context, SwipeListView listView) {
        mContext = context;
        mListView = listView;
    }

    @Override
    public void onClick(View v) {
        if (Utils.isOnline()) {
            Intent intent = new Intent(mContext, PostDataActivity.class);
            intent.putExtra("bookId", mBookId);
            // Same dataType that ButtonClickListener sends for its write_review action.
            intent.putExtra("dataType", 1);
            mContext.startActivity(intent);
        }
        // Runs even offline, so the row always slides shut.
        mListView.closeAnimate(mPosition);
    }

    public void updateDetails(int position, String bookId) {
        mPosition = position;
        mBookId = bookId;
    }
}
