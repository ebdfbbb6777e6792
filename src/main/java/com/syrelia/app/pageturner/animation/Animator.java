package com.syrelia.app.pageturner.animation;

import android.graphics.Canvas;

/**
 * A frame-stepped animation drawn on a canvas. The caller advances it one frame at a time and
 * redraws until it is finished.
 */
public interface Animator {

    void advanceOneFrame();

    void draw(Canvas canvas);

    boolean isFinished();

    void stop();

    /**
     * Speed used by the caller to space the frames.
     */
    int getAnimationSpeed();
}
