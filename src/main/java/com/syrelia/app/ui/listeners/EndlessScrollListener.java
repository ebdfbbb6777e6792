package com.syrelia.app.ui.listeners;

import android.widget.AbsListView;

/**
 * Calls onLoad when the list is scrolled within visibleThreshold items of its end. Example: with
 * 40 items, 10 visible and a threshold of 5, it fires once the first visible index reaches 25.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int    visibleThreshold = 5;
    private int    previousTotal    = 0;
    /**
     * Starts true, so nothing loads until the first item count is recorded.
     */
    private boolean loading          = true;

    public EndlessScrollListener() {
    }

    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    /**
     * Call when the adapter's data is replaced by a shorter list. Otherwise the count never
     * exceeds previousTotal and loading stays true forever.
     */
    public void resetPreviousTotal() {
        previousTotal = 0;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading) {
            // Loading ends only when the item count grows.
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // If onLoad returns false, loading stays false, and onLoad is called again on every
            // scroll callback near the end.
            loading = onLoad();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Defines the process for actually loading more data
    //Returns true if more data is being loaded; returns false if there is no more data to load.
    public abstract boolean onLoad();

}
