/*
 * Interprets gestures on a BookView and forwards them to one BookViewListener. A single tap is
 * first checked against highlights: the inner TextView's offset under the finger is mapped to a
 * section position through getStartOfCurrentPage. Next come the edge zones, and onScreenTap is the
 * fallback. Flings are classified by their dominant axis against density-scaled thresholds.
 * Vertical scrolls that start in the left or right zone become edge slides, and long presses
 * report the word under the finger. The HighlightManager is injected in the constructor.
 */
package com.syrelia.app.pageturner.view;

import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.inject.Inject;
import com.syrelia.app.pageturner.activity.ReadingActivity;
import com.syrelia.app.pageturner.dto.HighLight;
import com.syrelia.app.pageturner.view.bookview.BookView;
import com.syrelia.app.pageturner.view.bookview.BookViewListener;

import roboguice.RoboGuice;

/**
 * Turns gestures on the book view into BookViewListener calls: taps on a highlight, on the edge
 * zones (a fifth of the view on each side) or elsewhere, flings, vertical slides along the left or
 * right edge and long presses on a word.
 */
public class NavGestureDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * Fraction of the width or height that forms each edge zone. On a 1080-pixel-wide view, taps
     * with x below 216 go to the left edge and taps above 864 go to the right edge.
     */
    private static final float EDGE = 0.2f;
    /**
     * Both thresholds are in dp and are multiplied by the display density in onFling. At density
     * 2, a fling must travel 120 px at 400 px/s.
     */
    private static final int SWIPE_MIN_DISTANCE_DP = 60;
    private static final int SWIPE_MIN_VELOCITY_DP = 200;

    private final BookView bookView;
    private final BookViewListener listener;
    private final DisplayMetrics metrics;

    @Inject
    private HighlightManager highlightManager;

    public NavGestureDetector(BookView bookView, BookViewListener listener, DisplayMetrics metrics) {
        this.bookView = bookView;
        this.listener = listener;
        this.metrics = metrics;
        // The detector is created with new, so its members are injected here. highlightManager is
        // only set after this call.
        RoboGuice.getInjector(bookView.getContext()).injectMembers(this);
    }

    /**
     * x and y of the event relative to the book view.
     */
    private float[] inBookView(MotionEvent e) {
        int[] location = new int[2];
        bookView.getLocationOnScreen(location);
        // Raw coordinates are relative to the screen, so subtracting the view's screen location
        // gives book-view coordinates whichever view delivered the event.
        return new float[]{e.getRawX() - location[0], e.getRawY() - location[1]};
    }

    /**
     * Offset in the inner view's text (the current page) under the event, or -1.
     */
    private int offsetAt(MotionEvent e) {
        TextView inner = bookView.getInnerView();
        Layout layout = inner == null ? null : inner.getLayout();
        if (layout == null) {
            return -1;
        }
        int[] location = new int[2];
        inner.getLocationOnScreen(location);
        float x = e.getRawX() - location[0], y = e.getRawY() - location[1];
        // Only on the text itself: the blank part of the page below or beside it is no word.
        float top = y - inner.getTotalPaddingTop() + inner.getScrollY();
        float left = x - inner.getTotalPaddingLeft() + inner.getScrollX();
        if (top < 0 || top > layout.getHeight()) {
            return -1;
        }
        int line = layout.getLineForVertical((int) top);
        if (left < layout.getLineLeft(line) || left > layout.getLineRight(line)) {
            return -1;
        }
        // getOffsetForPosition takes view coordinates, so it gets x and y rather than the
        // padding-adjusted values.
        return inner.getOffsetForPosition(x, y);
    }

    private HighLight highLightAt(MotionEvent e) {
        int offset = offsetAt(e);
        if (offset < 0) {
            return null;
        }
        // The offset is relative to the inner view's text, which holds only the current page;
        // adding the page start gives a section offset like a highlight's. For example, a page
        // starting at 3000 with offset 40 gives 3040, which lies in a highlight covering 3020 to
        // 3100 of the same index. The end is exclusive.
        int position = bookView.getStartOfCurrentPage() + offset;
        for (HighLight highLight : highlightManager.getHighLights(bookView.getFileName())) {
            if (highLight.getIndex() == bookView.getIndex() && highLight.getStart() <= position
                    && position < highLight.getEnd()) {
                return highLight;
            }
        }
        return null;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The tap that closed the side menu is not passed on.
        if (bookView.getContext() instanceof ReadingActivity
                && ((ReadingActivity) bookView.getContext()).wasSideMenuHiddenRecently()) {
            return true;
        }
        HighLight highLight = highLightAt(e);
        if (highLight != null) {
            listener.onHighLightClick(highLight);
            return true;
        }
        float[] xy = inBookView(e);
        int width = bookView.getWidth();
        int height = bookView.getHeight();
        boolean handled = false;
        // The horizontal zones are checked first, so a corner tap counts as a left or right edge
        // tap. A tap in the middle, or one the listener declines by returning false, ends in
        // onScreenTap.
        if (xy[0] < width * EDGE) {
            handled = listener.onTapLeftEdge();
        } else if (xy[0] > width * (1 - EDGE)) {
            handled = listener.onTapRightEdge();
        } else if (xy[1] < height * EDGE) {
            handled = listener.onTapTopEdge();
        } else if (xy[1] > height * (1 - EDGE)) {
            handled = listener.onTapBottomEdge();
        }
        if (!handled) {
            listener.onScreenTap();
        }
        // Every path returns true, so a single tap is always consumed.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Without the first event no distance can be computed, so the fling is ignored.
        if (e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        float minDistance = SWIPE_MIN_DISTANCE_DP * metrics.density;
        float minVelocity = SWIPE_MIN_VELOCITY_DP * metrics.density;
        // The larger movement decides the axis, and both the distance and the speed on that axis
        // must reach the thresholds. A move with dx -150 and dy 80 counts as horizontal, and its
        // negative dx gives onSwipeLeft.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) < minDistance || Math.abs(velocityX) < minVelocity) {
                return false;
            }
            return dx < 0 ? listener.onSwipeLeft() : listener.onSwipeRight();
        }
        if (Math.abs(dy) < minDistance || Math.abs(velocityY) < minVelocity) {
            return false;
        }
        return dy < 0 ? listener.onSwipeUp() : listener.onSwipeDown();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Only steps that are mostly vertical count. distanceX and distanceY are the step since
        // the last callback, while travelled is the total from the first event.
        if (e1 == null || Math.abs(distanceY) <= Math.abs(distanceX)) {
            return false;
        }
        // The zone is decided by where the gesture began, so a slide that drifts out of the edge
        // zone still counts.
        float x = inBookView(e1)[0];
        // Positive when the finger has moved down since the first event.
        int travelled = (int) (e2.getY() - e1.getY());
        if (x < bookView.getWidth() * EDGE) {
            return listener.onLeftEdgeSlide(travelled);
        } else if (x > bookView.getWidth() * (1 - EDGE)) {
            return listener.onRightEdgeSlide(travelled);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        int offset = offsetAt(e);
        if (offset < 0) {
            return;
        }
        CharSequence text = bookView.getInnerView().getText();
        // Clamping keeps start inside the text. The two scans then grow the range over letters and
        // digits, so pressing on the t of "page-turner" yields "turner", because the hyphen stops
        // the backward scan.
        int start = Math.min(offset, text.length());
        int end = start;
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
            end++;
        }
        // A press on punctuation or a space with no letter or digit around it gives an empty
        // range, and then nothing is reported.
        if (end > start) {
            listener.onWordLongPressed(text.subSequence(start, end));
        }
    }
}
