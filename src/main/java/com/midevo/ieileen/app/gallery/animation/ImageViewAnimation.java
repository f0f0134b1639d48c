/*
 * Measures where an ImageView's drawable content sits on screen and animates the view between that
 * geometry and another captured ImageViewLocation. getImageViewLocation builds a snapshot from the
 * drawable bounds, the image matrix and the view's screen position; getScale, getDelta and
 * getPivot turn two snapshots into the arguments of one rotate, scale and translate animation
 * bundled in an AnimationSet. The listener, duration, interpolator and fillAfter fields are shared
 * settings read by every set a call builds, so set them before calling doFromAnimation or
 * doToAnimation.
 */
package com.midevo.ieileen.app.gallery.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.io.Serializable;

/**
 * ImageView动画(支持平移、旋转和缩放)
 */
public class ImageViewAnimation {

	protected Animation.AnimationListener animationListener;

	/**
	 * Duration in milliseconds given to each AnimationSet; 500 unless setDuration changes it.
	 */
	protected long duration = 500;

	protected Interpolator interpolator;

	protected boolean fillAfter;

	/**
	 * 获取两个ImageViewLocation之间的差量
	 * 
	 * @param fromImageViewLocation
	 * @param toImageViewLocation
	 * @return delta
	 */
	protected static float[] getDelta(ImageViewLocation fromImageViewLocation,
			ImageViewLocation toImageViewLocation) {
		// Offset from the target to the source, so translating by it from the view's own place
		// lands on the source; from x 300 and to x 100 give +200.
		float[] delta = { fromImageViewLocation.getX()
				- toImageViewLocation.getX(),
				fromImageViewLocation.getY() - toImageViewLocation.getY() };
		return delta;
	}

	/**
	 * 获取两个ImageViewLocation之间的缩放比例(按高度之比)
	 * 
	 * @param fromImageViewLocation
	 * @param toImageViewLocation
	 * @return scale
	 */
	protected static float getScale(ImageViewLocation fromImageViewLocation,
			ImageViewLocation toImageViewLocation) {
		// Float division: a 200-high source over a 400-high target gives 0.5, and a zero target
		// height yields Infinity or NaN rather than an exception.
		return (float) fromImageViewLocation.getHeight()
				/ toImageViewLocation.getHeight();
	}

	/**
	 * 将ImageView执行动画,从ImageViewLocation到自身原来的位置
	 * 
	 * @param fromImageViewLocation
	 */
	public ImageViewAnimation doFromAnimation(ImageView imageView,
			ImageViewLocation fromImageViewLocation) {
		// A null source skips the animation entirely but still returns this for chaining.
		if (fromImageViewLocation != null) {
			ImageViewLocation toImageViewLocation = getImageViewLocation(imageView);
			float[] pivots = getPivot(imageView, toImageViewLocation);
			// 开启动画
			float scale = getScale(fromImageViewLocation, toImageViewLocation);
			float[] delta = getDelta(fromImageViewLocation,
					toImageViewLocation);

			// Each animation starts at the source geometry and ends at identity values, so the
			// view appears to come from the source and settles in its own layout place.
			ScaleAnimation scaleAnimation = new ScaleAnimation(scale, 1, scale,
					1, Animation.RELATIVE_TO_SELF, pivots[0],
					Animation.RELATIVE_TO_SELF, pivots[1]);

			TranslateAnimation translateAnimation = new TranslateAnimation(
					delta[0], 0, delta[1], 0);

			RotateAnimation rotateAnimation = new RotateAnimation(
					fromImageViewLocation.getDegrees()
							- toImageViewLocation.getDegrees(), 0,
					Animation.RELATIVE_TO_SELF, pivots[0],
					Animation.RELATIVE_TO_SELF, pivots[1]);

			// Passing true makes the set apply its own interpolator to all three child animations.
			AnimationSet animationSet = new AnimationSet(true);
			if (animationListener != null) {
				animationSet.setAnimationListener(animationListener);
			}

			if (interpolator != null) {
				animationSet.setInterpolator(interpolator);
			}

			animationSet.addAnimation(rotateAnimation);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(translateAnimation);
			animationSet.setDuration(duration);
			animationSet.setFillAfter(fillAfter);
			imageView.startAnimation(animationSet);
		}
		return this;
	}

	/**
	 * 将ImageView执行动画,从自身原来的位置到ImageViewLocation
	 * 
	 * @param toImageViewLocation
	 */
	public ImageViewAnimation doToAnimation(ImageView imageView,
			ImageViewLocation toImageViewLocation) {
		// Mirror of doFromAnimation: animations start at identity and end at the target's scale,
		// offset and angle, with the scale ratio and delta taken target over current.
		ImageViewLocation fromImageViewLocation = getImageViewLocation(imageView);
		float[] pivots = getPivot(imageView, fromImageViewLocation);
		// 开启动画
		float scale = getScale(toImageViewLocation, fromImageViewLocation);
		float[] delta = getDelta(toImageViewLocation, fromImageViewLocation);

		ScaleAnimation scaleAnimation = new ScaleAnimation(1, scale, 1, scale,
				Animation.RELATIVE_TO_SELF, pivots[0],
				Animation.RELATIVE_TO_SELF, pivots[1]);

		TranslateAnimation translateAnimation = new TranslateAnimation(0,
				delta[0], 0, delta[1]);

		RotateAnimation rotateAnimation = new RotateAnimation(0,
				toImageViewLocation.getDegrees()
						- fromImageViewLocation.getDegrees(),
				Animation.RELATIVE_TO_SELF, pivots[0],
				Animation.RELATIVE_TO_SELF, pivots[1]);

		AnimationSet animationSet = new AnimationSet(true);
		if (animationListener != null) {
			animationSet.setAnimationListener(animationListener);
		}

		if (interpolator != null) {
			animationSet.setInterpolator(interpolator);
		}
		animationSet.setFillAfter(true);
		animationSet.addAnimation(rotateAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setDuration(duration);
		animationSet.setFillAfter(fillAfter);
		imageView.startAnimation(animationSet);

		return this;
	}

	/**
	 * 获取ImageView当前的位置信息
	 * 
	 * @return ImageViewLocation的对象
	 */
	public static ImageViewLocation getImageViewLocation(ImageView imageView) {
		ImageViewLocation imageViewLocation = new ImageViewLocation();
		// Requires a drawable on the view; its bounds give the unscaled content size.
		int dw = imageView.getDrawable().getBounds().width();
		int dh = imageView.getDrawable().getBounds().height();
		Matrix m = imageView.getImageMatrix();
		float[] values = new float[10];
		m.getValues(values);
		// Matrix entries 0 and 4 are the x and y scale; content 100 wide under matrix scale 2 and
		// view scaleX 1.5 measures 300.
		float sx = values[0];
		float sy = values[4];
		int cw = (int) (dw * sx * imageView.getScaleX());
		int ch = (int) (dh * sy * imageView.getScaleY());
		imageViewLocation.setWidth(cw);
		imageViewLocation.setHeight(ch);

		// asin of the y skew entry gives the matrix rotation in radians, converted to degrees and
		// added to the view's own rotation.
		imageViewLocation.setDegrees((float) Math.asin(values[3]) * 180 / 3.141592f
				+ imageView.getRotation());
		
		int[] location = new int[2];
		imageView.getLocationOnScreen(location);
		imageViewLocation.setViewX(location[0]);
		imageViewLocation.setViewY(location[1]);

		imageViewLocation.setViewWidth(imageView.getWidth());
		imageViewLocation.setViewHeight(imageView.getHeight());
		
		// Entries 2 and 5 are the matrix translation, so the content's screen origin is the view's
		// screen position plus that offset.
		float x = location[0] + values[2];
		float y = location[1] + values[5];
		imageViewLocation.setX(x);
		imageViewLocation.setY(y);

		return imageViewLocation;
	}

	private static float[] getPivot(ImageView imageView,
			ImageViewLocation imageViewLocation) {
		// Pivot fractions for RELATIVE_TO_SELF: half the free space over the view size, which is
		// where the left and top edges of centered content fall; a 400-wide view with 300-wide
		// content gives 50/400 = 0.125.
		float[] pivots = {
				(imageView.getWidth() - imageViewLocation.getWidth()) / 2f
						/ imageView.getWidth(),
				(imageView.getHeight() - imageViewLocation.getHeight()) / 2f
						/ imageView.getHeight() };
		return pivots;
	}

	public ImageViewAnimation setAnimationListener(
			Animation.AnimationListener animationListener) {
		this.animationListener = animationListener;
		return this;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isFillAfter() {
		return fillAfter;
	}

	public void setFillAfter(boolean fillAfter) {
		this.fillAfter = fillAfter;
	}

	/**
	 * 设置动画的插入器, 默认无
	 * 
	 * @param interpolator
	 */
	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	/**
	 * Snapshot of content and view geometry, filled by getImageViewLocation and compared in pairs
	 * by the animation methods.
	 */
	public static class ImageViewLocation implements Serializable, Cloneable {

		private int width;
		private int height;
		/* 图片内容在屏幕上的位置 */
		private float x;
		private float y;
		/*该imageView在屏幕上的位置*/
		private float viewX;
		private float viewY;
		private int viewWidth;
		private int viewHeight;
		private float degrees;

		public float getViewX() {
			return viewX;
		}

		public void setViewX(float viewX) {
			this.viewX = viewX;
		}

		public float getViewY() {
			return viewY;
		}

		public void setViewY(float viewY) {
			this.viewY = viewY;
		}

		public float getX() {
			return x;
		}

		public void setX(float x) {
			this.x = x;
		}

		public float getY() {
			return y;
		}

		public void setY(float y) {
			this.y = y;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public float getDegrees() {
			return degrees;
		}

		public void setDegrees(float degrees) {
			this.degrees = degrees;
		}

		@Override
		public Object clone() {
			// super.clone copies every field, and all of them are primitives, so the copy is
			// independent; null comes back only if cloning throws.
			ImageViewLocation imageViewLocation = null;
			try {
				imageViewLocation = (ImageViewLocation) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return imageViewLocation;
		}

		public int getViewWidth() {
			return viewWidth;
		}

		public void setViewWidth(int viewWidth) {
			this.viewWidth = viewWidth;
		}

		public int getViewHeight() {
			return viewHeight;
		}

		public void setViewHeight(int viewHeight) {
			this.viewHeight = viewHeight;
		}

	}
}
