/*
 * Toggles the swipe row at the stored position open or closed each time its marker view is tapped.
 */
package com.syrelia.app.ui.listeners;

import android.view.View;

import com.fortysevendeg.swipelistview.SwipeListView;

public class SwipeMarkerClickListener implements View.OnClickListener {

    private SwipeListView mListView;
    /**
     * -1 until updateDetails supplies the row's list position.
     */
    private int position = -1;

    public SwipeMarkerClickListener(SwipeListView listView) {
        mListView = listView;
    }

    @Override
    public void onClick(View v) {
        if (!mListView.isOpened(position)) {
            mListView.openAnimate(position);
        } else {
            mListView.closeAnimate(position);
        }
    }

    public void updateDetails(int listViewPosition) {
        position = listViewPosition;
    }
}
