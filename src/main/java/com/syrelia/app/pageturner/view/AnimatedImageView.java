/*
 * An ImageView that hands all of its drawing to an Animator while one is set, and draws its image
 * normally when the animator is null. setAnimator only stores the animator and does not redraw, so
 * a new frame appears only when the view is next invalidated.
 */
package com.syrelia.app.pageturner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syrelia.app.pageturner.animation.Animator;

/**
 * ImageView that draws the current frame of its Animator while one is set, and its image
 * otherwise.
 */
public class AnimatedImageView extends ImageView {

    private Animator animator;

    public AnimatedImageView(Context context) {
        super(context);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Animator getAnimator() {
        return animator;
    }

    public void setAnimator(Animator animator) {
        this.animator = animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While an animator is set the view's own image is not drawn at all, so what the animator
        // paints is the whole frame.
        if (animator != null) {
            animator.draw(canvas);
        } else {
            super.onDraw(canvas);
        }
    }
}
