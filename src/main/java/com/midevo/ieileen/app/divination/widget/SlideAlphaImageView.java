/*
 * Draws its bitmap column by column from a copy of its pixels: opaque left of a moving edge, then
 * a band of up to 255 columns whose alpha falls by one per column. setImageBitmap and
 * setImageResource copy the pixels, setDrawWidth moves the edge and redraws, and startAnimation
 * drives drawWidth with an ObjectAnimator. Because onDraw never calls the superclass, nothing
 * appears until pixels is filled.
 */
package com.midevo.ieileen.app.divination.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SlideAlphaImageView extends ImageView {
	private int[] pixels;
	private int drawWidth;
	private Bitmap bitmap;

	public SlideAlphaImageView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SlideAlphaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideAlphaImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable must be a BitmapDrawable, since it is cast without a check.
		BitmapDrawable b = (BitmapDrawable) this.getDrawable();
		Bitmap bitmap = b.getBitmap();
		Paint paint = new Paint();
		paint.setAlpha(255);

		// 绘制滑动流过的像素
		if (pixels != null) {
			// 绘制不透明的线
			int startX = bitmap.getWidth() - drawWidth;
			// startX = bitmap width − drawWidth. For width 300 and drawWidth 100, columns 0–200
			// are opaque and columns 201–299 run from alpha 254 down to 156.
			if (startX >= 0) {
				canvas.drawBitmap(pixels, 0, bitmap.getWidth(), 0, 0, startX,
						bitmap.getHeight(), true, paint);
			}
			// 绘制半透明线
			for (int i = 0; i < 255; i++) {
				paint.setAlpha(255 - i);
				int x = startX + i;
				if (x < bitmap.getWidth() && x >= 0) {
					canvas.drawBitmap(pixels, x, bitmap.getWidth(), x, 0, 1,
							bitmap.getHeight(), true, paint);
				}
			}
		}
	}

	public int getDrawWidth() {
		return drawWidth;
	}

	public void setDrawWidth(int drawWidth) {
		this.drawWidth = drawWidth;
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		pixels = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(),
				bm.getHeight());
	}
	
	@SuppressLint("NewApi")
	public void startAnimation() {
		// With view and bitmap of equal width, drawWidth 0 draws the whole image opaque and width
		// + 255 puts startX at −255, so the edge and fade band sweep right to left until nothing
		// is drawn; a width of 300 animates 0 to 555 over 4000 ms.
		int wordWidth = getMeasuredWidth();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// ObjectAnimator reaches the property by calling setDrawWidth through its name, so
			// renaming that setter stops the animation.
			ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this,
					"drawWidth", 0, wordWidth + 255);
			objectAnimator.setDuration(4000);
			objectAnimator.start();
		} else {
			setDrawWidth(wordWidth);
		}

	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		BitmapDrawable drawable = (BitmapDrawable) this.getDrawable();
		bitmap = drawable.getBitmap();
		pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
				bitmap.getHeight());
	}
}
