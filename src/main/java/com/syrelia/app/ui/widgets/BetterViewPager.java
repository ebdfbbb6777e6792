/*
 * Advances its pages on a fixed timer and keeps parent views from taking over horizontal drags.
 * enableAutoPaging starts or cancels a timer whose task moves to the next page on the UI thread,
 * wrapping to the first page after the last. Touch handling pauses paging when a finger goes down
 * and restarts it on release or cancel if auto paging is on. The timer and the started flag are
 * static, so every instance shares them.
 */
package com.syrelia.app.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ViewPager taking into account mobility of Y axis when trying to swip horizontal
 */
public class BetterViewPager extends ViewPager {
    private static final int BANNER_TIMER = 4000;
    private static Timer mTimer = null;
    private static boolean started = false;

    private float xDistance, yDistance, lastX, lastY;

    public BetterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableAutoPaging(boolean enable) {
        if (enable) {
            startPaging();
        } else {
            stopPaging();
        }
        started = enable;
    }

    private void startPaging() {
        // A cancelled java.util.Timer cannot schedule again, so the old one is cancelled and
        // replaced. The first switch comes BANNER_TIMER (4000 ms) after each start.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = new Timer();
        } else {
            mTimer = new Timer();
        }
        mTimer.scheduleAtFixedRate(new BannerSwitchTask(), BANNER_TIMER, BANNER_TIMER);
    }

    private void stopPaging() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private class BannerSwitchTask extends TimerTask {
        private Activity mActivity = null;

        public BannerSwitchTask() {
            // The view's context must be an Activity, or this cast throws as soon as paging
            // starts.
            mActivity = (Activity) getContext();
        }

        @Override
        public void run() {
            // Timer tasks run on the timer's own thread, so the page change is posted to the UI
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int currentIndex = getCurrentItem() + 1;
                    // Wraps past the last page: with 3 pages, item 2 gives 3, which is >= 3, so
                    // the pager goes to 0. With no adapter the index is used as is.
                    currentIndex = ((getAdapter() != null) && (currentIndex >= getAdapter().getCount()) ? 0 : currentIndex);

                    setCurrentItem(currentIndex, true);
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Init the Y axis tracking
                yDistance = xDistance = 0;
                // Save the X and Y axis location of the current touch event
                lastX = ev.getX();
                lastY = ev.getY();
                // Paging is paused while the finger is down so the timer does not move the page
                // under the user.
                if (started) {
                    stopPaging();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                // Absolute steps are summed over the whole gesture, so direction is judged on
                // total travel and not on the last move alone.
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;

                // Test if the X axis is displaced more than the Y axis
                // If it is then keep the parents from intercepting the touch events
                if (xDistance > yDistance) {
                    // Once horizontal travel leads, parents stay blocked from intercepting for the
                    // rest of this gesture.
                    requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A restart schedules a new timer, so the next automatic switch comes a full 4000
                // ms after the finger lifts.
                if (started) {
                    startPaging();
                }
                break;
            default:
                break;
        }

        getCurrentItem();
        return super.onTouchEvent(ev);
    }
}
