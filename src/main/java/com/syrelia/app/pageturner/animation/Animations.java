/*
 * Each factory builds a fresh TranslateAnimation whose offsets are fractions of the parent size,
 * with an in and an out slide for each of the four directions.
 */
package com.syrelia.app.pageturner.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides by one parent width or height, used for the page-turn slide of the reader's ViewSwitcher.
 */
public class Animations {

    private static final int DURATION = 300;

    /**
     * Offsets are in parent sizes: 1 is one full width or height, so slide(1, 0, 0, 0) starts just
     * off the right edge and ends in place.
     */
    private static Animation slide(float fromX, float toX, float fromY, float toY) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY);
        animation.setDuration(DURATION);
        // Accelerates, so each slide starts slowly and ends at full speed.
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    public static Animation inFromRightAnimation() {
        return slide(1, 0, 0, 0);
    }

    public static Animation outToLeftAnimation() {
        // Pairs with inFromRightAnimation: the old view leaves to the left as the new one enters
        // from the right.
        return slide(0, -1, 0, 0);
    }

    public static Animation inFromLeftAnimation() {
        return slide(-1, 0, 0, 0);
    }

    public static Animation outToRightAnimation() {
        return slide(0, 1, 0, 0);
    }

    public static Animation inFromBottomAnimation() {
        return slide(0, 0, 1, 0);
    }

    public static Animation outToTopAnimation() {
        return slide(0, 0, 0, -1);
    }

    public static Animation inFromTopAnimation() {
        return slide(0, 0, -1, 0);
    }

    public static Animation outToBottomAnimation() {
        return slide(0, 0, 0, 1);
    }
}
