package com.syrelia.app.utils;

import android.view.animation.Animation;

import com.syrelia.app.pageturner.animation.Animations;

/**
 * Slide animations for the reader's title bar, taken from the reader's own Animations.
 */
public class AnimationUtils {

    public static Animation outFromTopAnimation() {
        return Animations.outToTopAnimation();
    }

    public static Animation inFromBottomAnimation() {
        return Animations.inFromBottomAnimation();
    }
}
