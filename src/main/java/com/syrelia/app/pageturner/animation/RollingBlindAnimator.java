/*
 * Draws one auto-scroll frame per call: the background page, then the foreground page uncovered
 * from the top down, then a grey line at the edge between them. Each advanceOneFrame call uncovers
 * one more pixel row. The owner sets both bitmaps, then alternates advanceOneFrame and draw until
 * isFinished is true. That happens once the rows reach the foreground's height, after stop, or at
 * once when no foreground is set.
 */
package com.syrelia.app.pageturner.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Auto-scroll: uncovers the foreground page over the background page one pixel row per frame,
 * from the top down, with a line marking the edge.
 */
public class RollingBlindAnimator implements Animator {

    private final Paint paint = new Paint();
    private Bitmap backgroundBitmap;
    private Bitmap foregroundBitmap;
    private int animationSpeed = 1;
    /**
     * Pixel rows of the foreground uncovered so far; it is also the y coordinate of the edge line.
     */
    private int rows = 0;
    private boolean stopped = false;

    public void setAnimationSpeed(int animationSpeed) {
        this.animationSpeed = animationSpeed;
    }

    public void setBackgroundBitmap(Bitmap backgroundBitmap) {
        this.backgroundBitmap = backgroundBitmap;
    }

    public void setForegroundBitmap(Bitmap foregroundBitmap) {
        this.foregroundBitmap = foregroundBitmap;
    }

    @Override
    public void advanceOneFrame() {
        rows++;
    }

    @Override
    public void draw(Canvas canvas) {
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
        }
        if (foregroundBitmap != null) {
            canvas.save();
            // The clip keeps the foreground to the rows already uncovered, so the background still
            // shows below them. For example, after 120 frames only the top 120 pixel rows of the
            // foreground are drawn. save and restore keep the clip from cutting off the edge line
            // drawn afterwards.
            canvas.clipRect(0, 0, canvas.getWidth(), rows);
            canvas.drawBitmap(foregroundBitmap, 0, 0, paint);
            canvas.restore();
        }
        paint.setColor(0xFF888888);
        canvas.drawLine(0, rows, canvas.getWidth(), rows, paint);
    }

    @Override
    public boolean isFinished() {
        return stopped || foregroundBitmap == null || rows >= foregroundBitmap.getHeight();
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public int getAnimationSpeed() {
        return animationSpeed;
    }
}
