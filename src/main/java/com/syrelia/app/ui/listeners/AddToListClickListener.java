/*
 * Opens ReadingListsActivity for a swiped row's book when online, then closes that row;
 * updateDetails must run as the row is bound, since position and book id otherwise keep their last
 * values (0 and null before the first call).
 */
package com.syrelia.app.ui.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.syrelia.app.ui.tablet.ReadingListsActivity;
import com.syrelia.app.utils.Utils;

public class AddToListClickListener implements View.OnClickListener {

    private Context mContext;
    private SwipeListView mListView;
    private int mPosition;
    private String mBookId;

    public AddToListClickListener(Context context, SwipeListView listView) {
        mContext = context;
        mListView = listView;
    }

    @Override
    public void onClick(View v) {
        if (Utils.isOnline()) {
            Intent intent = new Intent(mContext, ReadingListsActivity.class);
            intent.putExtra("bookId", mBookId);
            mContext.startActivity(intent);
        }
        // Closes the row whether or not the screen was opened.
        mListView.closeAnimate(mPosition);
    }

    public void updateDetails(int position, String bookId) {
        mPosition = position;
        mBookId = bookId;
    }
}
