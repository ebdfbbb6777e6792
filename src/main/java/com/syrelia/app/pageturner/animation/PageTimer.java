package com.syrelia.app.pageturner.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Auto-scroll: shows a page with a timer bar in its page-number strip that shrinks by one pixel
 * per frame; the page is done when the bar is empty.
 */
public class PageTimer implements Animator {

    private final Paint paint = new Paint();
    private final Bitmap page;
    private final int barHeight;
    private int speed = 1;
    private int elapsed = 0;
    private boolean stopped = false;

    public PageTimer(Bitmap page, int pageNumberViewHeight) {
        this.page = page;
        this.barHeight = pageNumberViewHeight;
        paint.setColor(0x66888888);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public void advanceOneFrame() {
        elapsed++;
    }

    @Override
    public void draw(Canvas canvas) {
        if (page != null) {
            canvas.drawBitmap(page, 0, 0, null);
        }
        int bottom = canvas.getHeight();
        canvas.drawRect(0, bottom - barHeight, Math.max(0, canvas.getWidth() - elapsed), bottom, paint);
    }

    @Override
    public boolean isFinished() {
        return stopped || page == null || elapsed >= page.getWidth();
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public int getAnimationSpeed() {
        return speed;
    }
}
