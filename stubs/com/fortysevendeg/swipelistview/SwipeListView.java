// Small working replacement of the SwipeListView library: a ListView whose rows are a ViewGroup with the back view
// first and the front view last (on top). Swiping a row to the left, or openAnimate, slides its front view away to
// show the back view; swiping right, or closeAnimate, slides it back. A tap on a row is reported to the listener as a
// click on its front view, or on its back view while the row is open. Positions are list positions (headers count).
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeListView extends ListView {

    /** The action passed to onStartOpen: the row opens to show its back view. */
    public static final int SWIPE_ACTION_REVEAL = 0;

    private static final int ANIMATION_TIME = 200;

    private final SparseBooleanArray mOpened = new SparseBooleanArray();
    private final int mTouchSlop;
    private BaseSwipeListViewListener mListener = new BaseSwipeListViewListener();
    private ListAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mOpened.clear();
            mListener.onListChanged();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private float mDownX, mDownY;
    private int mSwipePosition = INVALID_POSITION;
    private View mSwipeFront;
    private float mSwipeStart;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mOpened.clear();
        super.setAdapter(adapter);
    }

    public boolean isOpened(int position) {
        return mOpened.get(position);
    }

    public void openAnimate(int position) {
        if (!isOpened(position)) {
            mListener.onStartOpen(position, SWIPE_ACTION_REVEAL, false);
            animateRow(position, frontOf(position), true);
        }
    }

    public void closeAnimate(int position) {
        if (isOpened(position)) {
            mListener.onStartClose(position, false);
            animateRow(position, frontOf(position), false);
        }
    }

    /** The front view of the row shown at this position, or null when the row is not on screen or not swipeable. */
    private View frontOf(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (position < getHeaderViewsCount() || position >= getCount() - getFooterViewsCount()
                || !(row instanceof ViewGroup) || ((ViewGroup) row).getChildCount() < 2) {
            return null;
        }
        return ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
    }

    private void animateRow(final int position, View front, final boolean open) {
        mOpened.put(position, open);
        if (front == null) {
            report(position, open);
            return;
        }
        front.animate().translationX(open ? -front.getWidth() : 0).setDuration(ANIMATION_TIME)
                .withEndAction(() -> report(position, open));
    }

    private void report(int position, boolean open) {
        if (open) {
            mListener.onOpened(position, false);
        } else {
            mListener.onClosed(position, true);
        }
    }

    /** Recycled rows show the open or closed state of the position they now hold. */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            int position = getFirstVisiblePosition() + i;
            View front = frontOf(position);
            if (front != null && position != mSwipePosition) {
                front.animate().cancel();
                front.setTranslationX(isOpened(position) ? -front.getWidth() : 0);
            }
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (isOpened(position)) {
            mListener.onClickBackView(position);
        } else {
            mListener.onClickFrontView(position);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipe(ev) || super.onTouchEvent(ev);
    }

    /** Tracks a horizontal swipe of one row; true while a swipe is in progress. */
    private boolean swipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (mSwipeFront == null) {
                    int position = pointToPosition((int) mDownX, (int) mDownY);
                    View front = position == INVALID_POSITION ? null : frontOf(position);
                    if (front == null || Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
                        return false;
                    }
                    mSwipePosition = position;
                    mSwipeFront = front;
                    mSwipeStart = front.getTranslationX();
                    if (isOpened(position)) {
                        mListener.onStartClose(position, dx > 0);
                    } else {
                        mListener.onStartOpen(position, SWIPE_ACTION_REVEAL, dx > 0);
                    }
                    requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                float x = Math.max(-mSwipeFront.getWidth(), Math.min(0, mSwipeStart + dx));
                mSwipeFront.setTranslationX(x);
                mListener.onMove(mSwipePosition, x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwipeFront == null) {
                    return false;
                }
                boolean open = mSwipeFront.getTranslationX() < -mSwipeFront.getWidth() / 2f;
                animateRow(mSwipePosition, mSwipeFront, open);
                mSwipeFront = null;
                mSwipePosition = INVALID_POSITION;
                return true;
            default:
                return mSwipeFront != null;
        }
    }
}
