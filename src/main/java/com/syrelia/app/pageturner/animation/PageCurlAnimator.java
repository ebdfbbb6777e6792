package com.syrelia.app.pageturner.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Simplified page curl between two page bitmaps: a vertical fold line sweeps across the page,
 * with the foreground page on its left, the page's back (a flap in the background colour) just
 * left of it and a shadow falling on the background page to its right.
 * With left set, the fold runs from the right edge to the left one and uncovers the background
 * page; otherwise it runs from left to right and the foreground page covers the background one.
 */
public class PageCurlAnimator implements Animator {

    private static final int FRAMES = 40;

    private final boolean left;
    private final Paint paint = new Paint();
    private final Paint shadowPaint = new Paint();
    private Bitmap backgroundBitmap;
    private Bitmap foregroundBitmap;
    private int backgroundColor = 0xFFFFFFFF;
    private int curlSpeed = 1;
    private int frame = 0;
    private boolean finished = false;

    public PageCurlAnimator(boolean left) {
        this.left = left;
    }

    public void SetCurlSpeed(int curlSpeed) {
        this.curlSpeed = Math.max(1, curlSpeed);
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundBitmap(Bitmap backgroundBitmap) {
        this.backgroundBitmap = backgroundBitmap;
    }

    public void setForegroundBitmap(Bitmap foregroundBitmap) {
        this.foregroundBitmap = foregroundBitmap;
    }

    @Override
    public void advanceOneFrame() {
        frame++;
        if (frame >= FRAMES) {
            finished = true;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        float progress = Math.min(1f, frame / (float) FRAMES);
        float edge = left ? width * (1 - progress) : width * progress;
        float flap = Math.min(edge, (width - edge) / 3);

        canvas.drawColor(backgroundColor);
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
        }
        if (foregroundBitmap != null && edge > 0) {
            canvas.save();
            canvas.clipRect(0, 0, edge, height);
            canvas.drawBitmap(foregroundBitmap, 0, 0, paint);
            canvas.restore();
        }
        if (edge <= 0 || edge >= width) {
            return;
        }
        paint.setColor(backgroundColor);
        canvas.drawRect(edge - flap, 0, edge, height, paint);
        float shadow = Math.max(1, flap / 2);
        shadowPaint.setShader(new LinearGradient(edge, 0, edge + shadow, 0, 0x66000000, 0x00000000,
                Shader.TileMode.CLAMP));
        canvas.drawRect(edge, 0, edge + shadow, height, shadowPaint);
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void stop() {
        finished = true;
    }

    @Override
    public int getAnimationSpeed() {
        return curlSpeed;
    }
}
