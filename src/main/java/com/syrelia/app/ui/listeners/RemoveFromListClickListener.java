/*
 * Removes a swiped row's book from either the history list or a given reading list when online,
 * then closes the row; the history flag is fixed at construction and the list id comes from the
 * three-argument updateDetails.
 */
package com.syrelia.app.ui.listeners;

import android.view.View;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RemoveFromListClickListener implements View.OnClickListener {

    private SwipeListView mListView;
    private int mPosition;
    private String mBookId;
    private String mListId;
    private boolean mRemoveFromHistoryList;

    public RemoveFromListClickListener(SwipeListView listView, boolean remFromHist) {
        mListView = listView;
        mRemoveFromHistoryList = remFromHist;
    }

    @Override
    public void onClick(View v) {
        if (Utils.isOnline()) {
            mListView.closeAnimate(mPosition);

            List<String> books = new ArrayList<>();
            books.add(mBookId);

            // History mode ignores the list id; otherwise nothing is sent until a list id has been
            // set.
            if (mRemoveFromHistoryList) {
                SyncServiceHelper.getInst().trySyncRemoveBooksFromHistoryList(books);
            } else if (mListId != null) {
                SyncServiceHelper.getInst().trySyncRemoveBooksFromList(mListId, books);
            }
        }
        mListView.closeAnimate(mPosition);
    }

    /**
     * Leaves any earlier list id in place.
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
