// Small working replacement of the meetme HorizontalListView: an AdapterView that lays its rows out side by side,
// scrolls them horizontally by drag or fling, recycles the rows that leave the screen and reports taps to the
// OnItemClickListener.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private boolean mDataChanged;
    /** mLefts[i] is the left edge of item i in the whole row; mLefts[count] is the row's width. */
    private int[] mLefts = {0};
    private int mScrollX;
    private int mHeightSpec;
    private final SparseArray<View> mShown = new SparseArray<>();
    private final SparseArray<List<View>> mRecycled = new SparseArray<>();
    private final Scroller mScroller;
    private final GestureDetector mGestures;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    /**
     * Reads no attributes of its own, so a divider or divider width set in XML is ignored here,
     * unlike the library, which draws dividers between items.
     */
    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                scrollTo(mScrollX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only taps are handled; a long press never reaches an OnItemLongClickListener,
                // which the library calls.
                for (int i = 0; i < mShown.size(); i++) {
                    View child = mShown.valueAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mShown.keyAt(i);
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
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
        mRecycled.clear();
        mScrollX = 0;
        mObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        // Always null here, whereas the library returns the child shown for the selected position.
        return null;
    }

    /** Scrolls so that the item at this position is at the left edge. */
    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < mLefts.length) {
            scrollTo(mLefts[position]);
        }
    }

    private int maxScroll() {
        return Math.max(0, mLefts[mLefts.length - 1] - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private void scrollTo(int x) {
        // Scrolling stops dead at either end; the library draws an edge glow there.
        mScrollX = Math.max(0, Math.min(x, maxScroll()));
        requestLayout();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = mGestures.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) | handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mHeightSpec = heightMeasureSpec;
        // Without an exact height the row is as high as its first item.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            View first = obtain(0);
            int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            recycle(0, first);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    /** A measured view for the position, reusing a recycled view of its type. */
    private View obtain(int position) {
        List<View> scrap = mRecycled.get(mAdapter.getItemViewType(position));
        View child = mAdapter.getView(position, scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1), this);
        LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            child.setLayoutParams(lp);
        }
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
                getChildMeasureSpec(mHeightSpec, getPaddingTop() + getPaddingBottom(), lp.height));
        return child;
    }

    private void recycle(int position, View child) {
        int type = mAdapter.getItemViewType(position);
        if (type < 0) {
            return;
        }
        if (mRecycled.get(type) == null) {
            mRecycled.put(type, new ArrayList<>());
        }
        mRecycled.get(type).add(child);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged || changed) {
            // Item widths come from measuring every item once.
            for (int i = 0; i < mShown.size(); i++) {
                removeViewInLayout(mShown.valueAt(i));
                recycle(mShown.keyAt(i), mShown.valueAt(i));
            }
            mShown.clear();
            int count = mAdapter.getCount();
            mLefts = new int[count + 1];
            for (int i = 0; i < count; i++) {
                View child = obtain(i);
                mLefts[i + 1] = mLefts[i] + child.getMeasuredWidth();
                recycle(i, child);
            }
            mDataChanged = false;
            mScrollX = Math.max(0, Math.min(mScrollX, maxScroll()));
        }
        int width = right - left - getPaddingLeft() - getPaddingRight();
        for (int i = mShown.size() - 1; i >= 0; i--) {
            int position = mShown.keyAt(i);
            if (mLefts[position + 1] <= mScrollX || mLefts[position] >= mScrollX + width) {
                removeViewInLayout(mShown.valueAt(i));
                recycle(position, mShown.valueAt(i));
                mShown.removeAt(i);
            }
        }
        for (int position = 0; position < mLefts.length - 1; position++) {
            if (mLefts[position + 1] <= mScrollX || mLefts[position] >= mScrollX + width) {
                continue;
            }
            View child = mShown.get(position);
            if (child == null) {
                child = obtain(position);
                addViewInLayout(child, -1, child.getLayoutParams(), true);
                mShown.put(position, child);
            }
            int x = getPaddingLeft() + mLefts[position] - mScrollX;
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }
}
