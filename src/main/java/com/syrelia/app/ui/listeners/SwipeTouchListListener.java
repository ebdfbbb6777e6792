/*
 * Lets the user drag a ListView row's bookmark layer sideways to expose a close button. A gesture
 * begins on ACTION_DOWN over a row holding that layer and follows the finger on MOVE. On UP it
 * either settles the layer one close-button width to the left or slides it back to 0, then clears
 * its state. Tapping the close button shrinks the row to 1 pixel; once every running shrink has
 * ended, all shrunk rows get back their height and offsets. The listener from makeScrollListener
 * pauses swiping during touch scrolling.
 */
package com.syrelia.app.ui.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.core.view.ViewCompat;

import com.syrelia.app.R;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwipeTouchListListener implements View.OnTouchListener {

    /**
     * Callback interface for informing a client about the dismissal of one or more list item positions.
     */
    public interface DismissCallbacks {
        /**
         * Called to determine whether the given position can be dismissed.
         */
        boolean canDismiss(int position);

        /**
         * Called when one or more list item positions are to be dismissed.
         *
         * @param listView               The originating {@link ListView}.
         * @param reverseSortedPositions An array of positions to dismiss.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private static final String TAG = LogUtils.makeLogTag(SwipeTouchListListener.class);

    // Cached ViewConfiguration and system-wide constant values
    private int mSlop;
    /**
     * Sixteen times the system minimum, so only a fast fling opens or closes a row on velocity
     * alone.
     */
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;

    // Fixed properties
    private ListView mListView;
    /**
     * Starts at 1 so the first touch reads the list width; a row's bookmark layer width later
     * replaces it.
     */
    private int mViewWidth = 1;

    // listview variables
    private View mDownView;
    private View mListItem;
    private int mDownPosition;

    // close button variables
    private View mCloseView;
    /**
     * Width of the close button, which is both how far an opened row is shifted and, halved, how
     * far a drag must go to settle open or closed.
     */
    private int mSwipeThreshold;

    private boolean mPaused;
    private boolean mSwiping;
    /**
     * Non-null only between a tracked ACTION_DOWN and the following UP or CANCEL, and used
     * throughout as the marker of a live gesture.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Raw down X minus the layer's current offset, so later raw X minus this value gives the
     * layer's absolute offset; a row already open at -120 still reads -120 when the finger has not
     * moved.
     */
    private float mDownX;
    private float mDownY;


    /**
     * Counts collapse animations still running; pending rows are restored only when it drops back
     * to zero.
     */
    private int mDismissAnimationRefCount = 0;
    private List<PendingDismissData> mPendingDismisses = new ArrayList<PendingDismissData>();


    public SwipeTouchListListener(ListView listview) {
        ViewConfiguration vc = ViewConfiguration.get(listview.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listview.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        mListView = listview;
    }

    /**
     *
     * @return	onScrollListener that can be directly assigned to the listview
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        // Touch scrolling pauses swiping; idle and fling states re-enable it.
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Returning false while paused lets the list handle the gesture alone.
                if (mPaused) {
                    return false;
                }


                // Touch coordinates are shifted into the list's own space because getHitRect
                // reports each child relative to the list.
                Rect rect = new Rect();
                int childCount = mListView.getChildCount();
                int[] listViewCoordinates = new int[2];
                mListView.getLocationOnScreen(listViewCoordinates);
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                View child;
                // Searched from the last child backwards; the loop stops at the first row
                // containing the point.
                for (int i = childCount - 1; i >= 0; i--) {
                    child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x,y)) {
                        mListItem = child;
                        mDownView = child.findViewById(R.id.layout_bookmark_text);
                        mCloseView = child.findViewById(R.id.image_close);
                        if (mDownView != null) {
                            mViewWidth = mDownView.getWidth();
                            mSwipeThreshold = mCloseView.getWidth();
                            // A close button with no width yet, for example one still GONE and
                            // never laid out, is measured unconstrained to get its natural width.
                            if (mSwipeThreshold == 0) {
                                mCloseView.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
                                        View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
                                mSwipeThreshold = mCloseView.getMeasuredWidth();
                            }
                        }
                        if (mCloseView != null) {
                            // Captured so the close tap collapses this row even after later
                            // touches change mListItem.
                            final View listItem = mListItem;
                            mCloseView.setVisibility(View.VISIBLE);
                            mCloseView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Counted before performDismiss starts its animation, so its
                                    // end handler can tell when the last running collapse
                                    // finishes.
                                    mDismissAnimationRefCount++;
                                    performDismiss(listItem, mListView.getPositionForView(v));
                                }
                            });

                        }
                        break;
                    }
                }


                // If no row was hit or the row has no bookmark layer, no tracker starts, so the
                // following MOVE and UP events are ignored.
                if (mDownView != null) {
                    mDownX = motionEvent.getRawX() - mDownView.getTranslationX();
                    mDownY = motionEvent.getRawY();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    LogUtils.LOGE(TAG, "[GET POSITION FOR VIEW]: " + mDownPosition);
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);

                }

                // The view still sees the down event, and returning true keeps the rest of the
                // gesture coming here.
                view.onTouchEvent(motionEvent);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker != null) {
                    // Because mDownX includes the starting offset, deltaX is the layer's final
                    // offset, not just the finger travel.
                    float deltaX = motionEvent.getRawX() - mDownX;
                    mVelocityTracker.addMovement(motionEvent);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                    boolean dismiss = false;
                    boolean dismissRight = false;

                    // With a 120-pixel close button the cutoff is 60: an offset of -80 settles
                    // open, +70 settles closed, and -40 falls through to the fling test.
                    if (Math.abs(deltaX) > mSwipeThreshold / 2.0f) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                        mCloseView.setVisibility(dismissRight ? View.GONE : View.VISIBLE);
                    } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                            && absVelocityY < absVelocityX) {

                        // A fling counts only when its direction agrees with the offset's sign; it
                        // is then settled in the direction of the velocity.
                        dismiss = ((velocityX < 0) == (deltaX < 0));
                        dismissRight = mVelocityTracker.getXVelocity() > 0;
                    }

                    if (dismiss) {
                        if (dismissRight) {
                            mDownView.animate()
                                    .translationX(0)
                                    .setDuration(mAnimationTime)
                                    .setListener(null);
                            mCloseView.setVisibility(View.GONE);

                        } else {
                            // Settling left parks the layer exactly one close-button width to the
                            // left, with the button showing.
                            mDownView.animate()
                                    .translationX(-mSwipeThreshold)
                                    .setDuration(mAnimationTime)
                                    .setListener(null);
                            mCloseView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Neither distance nor fling was enough, so the row slides back closed.
                        cancelSwipe();
                    }
                    clearGesture();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mDownView != null) {
                    cancelSwipe();
                }
                clearGesture();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float localDeltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // Swiping starts once horizontal travel passes the touch slop and beats vertical
                // travel; mSwiping then stays set until clearGesture.
                if ((Math.abs(localDeltaX) > mSlop) && (Math.abs(localDeltaX) > Math.abs(deltaY))) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);

                    // Cancel listview's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // The synthetic cancel keeps the pointer index bits of the current action, and
                    // the copy is recycled as soon as the list has consumed it.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    LogUtils.LOGD("Swipe", "closeViewX: " + mCloseView.getTranslationX() + ", " + mSwipeThreshold);
                    // The layer follows the finger with no clamping, so it can move right of 0
                    // during the drag.
                    mDownView.setTranslationX(localDeltaX);

                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Slides the touched row back closed, then hides its close button.
     */
    private void cancelSwipe() {
        // The close button is hidden only at the animation's end, so it stays visible while the
        // layer slides over it.
        mDownView.animate()
                .translationX(0)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (mCloseView != null) {
                            mCloseView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Clears gesture state so the next ACTION_DOWN starts fresh and stray MOVE events are ignored.
     */
    private void clearGesture() {
        // Callers check mVelocityTracker first, since this recycles it without a null test.
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    /**
     * Shrinks the row from its drawn height to 1 pixel and queues it for restoration; the caller
     * has already incremented the running-animation count.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Transient state keeps the list from recycling the row while its height animates.
                ViewCompat.setHasTransientState(dismissView, true);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Each collapse ends here; only the last of overlapping collapses restores the
                // queued rows.
                --mDismissAnimationRefCount;
                if (mDismissAnimationRefCount == 0) {
                    // No active animations, process all pending dismisses.
                    // Sort by descending position
                    Collections.sort(mPendingDismisses);

                    int[] dismissPositions = new int[mPendingDismisses.size()];
                    for (int i = mPendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = mPendingDismisses.get(i).position;
                    }

                    // Restoring undoes every change the swipe and collapse made: transient state,
                    // alpha, offsets of the row and its bookmark layer, and the saved height.
                    for (PendingDismissData pendingDismiss : mPendingDismisses) {
                        ViewCompat.setHasTransientState(pendingDismiss.view, false);
                        // Reset view presentation
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        View bookmarkLayer = pendingDismiss.view.findViewById(R.id.layout_bookmark_text);
                        if (bookmarkLayer != null) {
                            bookmarkLayer.setTranslationX(0);
                        }
                        ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();
                        lp.height = pendingDismiss.height;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    mPendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        PendingDismissData pendingData = new PendingDismissData(dismissPosition, dismissView);
        // Saves the layout height rather than the drawn one: with WRAP_CONTENT the animation runs
        // from, say, 96 down to 1, and the row is then restored to WRAP_CONTENT, not a fixed 96.
        pendingData.height = lp.height;
        mPendingDismisses.add(pendingData);
        animator.start();
    }

    class PendingDismissData implements Comparable<PendingDismissData> {
        public int position;
        public View view;
        public int height;

        public PendingDismissData(int position, View view) {
            this.position = position;
            this.view = view;
        }

        @Override
        public int compareTo(PendingDismissData other) {
            // Reversed comparison, so Collections.sort puts the highest position first.
            return other.position - position;
        }
    }

    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }
}
