/*
 * Draws a small bitmap over the bottom-right corner of this ShadowImageView's picture area and
 * turns a touch-down on that corner into an OnRotateBtnClick callback. The picture area comes from
 * getImageViewLocation and is taken to be centred in the view. Both onDraw and onTouchEvent
 * therefore put its right and bottom edges at half the spare space plus the picture size. The two
 * formulas must stay equal so that the drawn button and its hit area line up.
 */
package com.midevo.ieileen.app.gallery.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.gallery.animation.ImageViewAnimation;

/**
 * 右下角带旋转按钮的阴影ImageView
 */
public class EShadowImageView extends ShadowImageView {
    private float clickX;
    private float clickY;
    /**
     * Decoded once by init, which both constructors call, and used for both drawing and hit
     * testing.
     */
    private Bitmap clickBitmap;
    private OnRotateBtnClick onRotateBtnClick;

    public EShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EShadowImageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        clickBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gallery_photoinfo_exception);
    }

    public void setOnRotateBtnClick(OnRotateBtnClick onRotateBtnClick) {
        this.onRotateBtnClick = onRotateBtnClick;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ImageViewAnimation.ImageViewLocation imageViewLocation = getImageViewLocation(this);
            // Hits when the touch lies less than one bitmap width left of the picture's right edge
            // and less than one bitmap height above its bottom edge. Example: a view 400 wide with
            // a picture 300 wide has its right edge at 50 + 300 = 350; with a 40-wide bitmap, x =
            // 320 is 30 away and hits.
            if (((this.getWidth() - imageViewLocation.getWidth()) / 2 + imageViewLocation.getWidth() - event.getX() < clickBitmap.getWidth()) &&
            ((this.getHeight() - imageViewLocation.getHeight()) / 2 + imageViewLocation.getHeight() - event.getY() < clickBitmap.getHeight())) {
                if (onRotateBtnClick != null) {
                    onRotateBtnClick.onRotateBtnClicked();
                }
                // Returning true consumes the down event, so the base class never sees a press on
                // the button.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ImageViewAnimation.ImageViewLocation imageViewLocation = getImageViewLocation(this);
        // Subtracting the bitmap size from the picture's right and bottom edges puts the bitmap's
        // corner on the picture's corner.
        clickX = (this.getWidth() - imageViewLocation.getWidth()) / 2 + imageViewLocation.getWidth() - clickBitmap.getWidth();
        clickY = (this.getHeight() - imageViewLocation.getHeight()) / 2 + imageViewLocation.getHeight() - clickBitmap.getHeight();
        canvas.drawBitmap(clickBitmap, clickX, clickY, null);
    }


    /**
     * Implemented by the owner to react to a press on the corner button; the view works without
     * it.
     */
    public interface OnRotateBtnClick {
        public abstract void onRotateBtnClicked();
    }
}
