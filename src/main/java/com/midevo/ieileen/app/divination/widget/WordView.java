/*
 * Reveals a bitmap left to right: columns before drawWidth are drawn opaque, and the 255 columns
 * from drawWidth onward fade from alpha 255 down to 1. setBitmap copies the pixels and sizes
 * wrap-content layout params to the bitmap, and startAnim animates drawWidth through its setter
 * over 5000 ms, optionally with a listener.
 */
package com.midevo.ieileen.app.divination.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class WordView extends View {
    private Bitmap bitmap;
    private int[] pixels;
    private Paint paint;
    /**
     * Starts at −255 so every fade-band column is at x ≤ −1 and nothing is drawn before the
     * animation runs.
     */
    private int drawWidth = -255;
    private ObjectAnimator objectAnimator;

    public WordView(Context context) {
        super(context);
        paint = new Paint();
    }

    public WordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAlpha(255);

        // 绘制滑动流过的像素
        if (null != pixels) {
            // 绘制不透明的线
            int startX = drawWidth;
            if (drawWidth > 0 && startX <= bitmap.getWidth()) {
                canvas.drawBitmap(pixels, 0, bitmap.getWidth(), 0, 0, drawWidth,
                        bitmap.getHeight(), true, paint);
            }
            // 绘制半透明线
            for (int i = 0; i < 255; i++) {
                paint.setAlpha(255 - i);
                int x = startX + i;
                // Column 0 is never drawn by the fade band since x must be above 0, and the band
                // is clipped at the bitmap's right edge.
                if (x > 0 && x + 1 <= bitmap.getWidth()) {
                    canvas.drawBitmap(pixels, x, bitmap.getWidth(), x, 0, 1,
                            bitmap.getHeight(), true, paint);
                }
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        // getLayoutParams() is used directly, so the view needs layout params before setBitmap is
        // called; only wrap-content dimensions are overwritten.
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            getLayoutParams().height = bitmap.getHeight();
        }
        if (getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
            getLayoutParams().width = bitmap.getWidth();
        }
        setDrawingCacheEnabled(false);

    }

    public int getDrawWidth() {
        return drawWidth;
    }

    public void setDrawWidth(int drawWidth) {
        this.drawWidth = drawWidth;
        invalidate();
    }


    public void startAnim() {
        // Uses the laid-out width, so call it after layout; a width of 300 animates −255 to 280.
        int wordWidth = getWidth();
        objectAnimator = ObjectAnimator.ofInt(this, "drawWidth", -255,
                wordWidth-20);
        objectAnimator.setDuration(5000);
        objectAnimator.start();
    }
    
    public void startAnim(Animator.AnimatorListener listener) {
        int wordWidth = getWidth();
        objectAnimator = ObjectAnimator.ofInt(this, "drawWidth", -255,
                wordWidth-20);
        objectAnimator.setDuration(5000);
        objectAnimator.addListener(listener);
        objectAnimator.start();
	}
}
