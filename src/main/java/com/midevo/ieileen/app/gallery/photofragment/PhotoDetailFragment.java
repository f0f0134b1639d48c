/*
 * Shows one photo enlarged over the screen, animating it in from a source rectangle and back out
 * to a target rectangle. Callers set the file path and source location with setImgFilePath and
 * setImageViewLocation before the view is created, and set the target location before close runs.
 * onCreateView loads the bitmap and posts the entry animation. Tapping the image calls close,
 * which fades the root out and runs the exit animation. getImageViewLocation and the pivot, scale
 * and delta helpers compute the on-screen image rectangle and the start values of a
 * rotate-scale-translate set.
 */
package com.midevo.ieileen.app.gallery.photofragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.gallery.animation.ImageViewAnimation;
import com.midevo.ieileen.app.gallery.animation.ImageViewAnimation.ImageViewLocation;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;

public class PhotoDetailFragment extends Fragment {
	private View rootLayout;
	private ImageView imageView;
	private Bitmap bitmap;
	private String imgFilePath;
	private ImageViewLocation fromImageViewLocation;
	private ImageViewLocation descImageViewLocation;
	private Animation.AnimationListener beforeCloseAnimationListener;
	private Animation.AnimationListener beginAnimationListener;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.gallery_photodetail, null);
		rootLayout = rootView.findViewById(R.id.rootLayout);
		imageView = (ImageView) rootView.findViewById(R.id.imageView);
		initTouchImageView();
		return rootView;
	}
	private void initTouchImageView(){
		// If loading fails, the stack trace is printed and the view gets whatever bitmap holds,
		// which is null on a first load.
		InputStream is = FileUtil.getFileInputStream(getActivity(),imgFilePath);
		try {
			bitmap = BitmapUtils.createBitmapFromInputStream(is,1);
            is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The view stays invisible until the posted runnable runs after layout, so the photo is
		// not seen in its final place before the entry animation starts from
		// fromImageViewLocation.
		imageView.setVisibility(View.INVISIBLE);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		imageView.post(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// Below Honeycomb the root is not faded in and only the image animation runs. The
				// 700 ms fade matches the image animation's 700 ms.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(rootLayout,"alpha", new float[] { 0.0f, 1.0f });
					objectAnimator.setDuration(700);
					objectAnimator.start();
				}
				ImageViewAnimation imageViewAnimationUtil = new ImageViewAnimation();
				imageViewAnimationUtil.setAnimationListener(beginAnimationListener);
				imageViewAnimationUtil.setDuration(700);
				imageViewAnimationUtil.setInterpolator(new OvershootInterpolator(3));
				imageViewAnimationUtil.doFromAnimation(imageView,fromImageViewLocation);
				imageView.setVisibility(View.VISIBLE);
			}
		});
	}
	public void close(){
		// Disabling the view stops further taps from starting another close while this one runs.
		imageView.setEnabled(false);
		ImageViewAnimation imageViewAnimation = new ImageViewAnimation();
		imageViewAnimation.setDuration(700);
		if (beforeCloseAnimationListener!=null){
			imageViewAnimation.setAnimationListener(beforeCloseAnimationListener);
		}
		// The root fades out over the same 700 ms as the image's exit animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(rootLayout,"alpha", new float[] { 1.0f, 0.0f });
			objectAnimator.setDuration(700);
			objectAnimator.start();
		}
		imageViewAnimation.setInterpolator(new OvershootInterpolator(1));
		imageViewAnimation.doToAnimation(imageView,descImageViewLocation);
	}

	public String getImgFilePath() {
		return imgFilePath;
	}

	public void setImgFilePath(String imgFilePath) {
		this.imgFilePath = imgFilePath;
	}

	public ImageViewLocation getImageViewLocation(ImageView imageView) {
	    // Computes the screen rectangle of the drawn image rather than of the view. Its size is
	    // the drawable bounds times the matrix scale (values 0 and 4), and its position is the
	    // view's screen position plus the matrix translation (values 2 and 5). Example: a 400x300
	    // drawable at scale 2 is 800x600, and a view at (0, 200) with translation (140, 50) puts
	    // it at (140, 250). Skew and rotation in the matrix are ignored.
	    ImageViewLocation imageViewLocation = new ImageViewLocation();
	    int dw = imageView.getDrawable().getBounds().width();
	    int dh = imageView.getDrawable().getBounds().height();
	    Matrix m = imageView.getImageMatrix();
	    float[] values = new float[10];
	    m.getValues(values);
	    float sx = values[0];
	    float sy = values[4];
	    int cw = (int)(dw * sx);
	    int ch = (int)(dh * sy);
	    imageViewLocation.setWidth(cw);
	    imageViewLocation.setHeight(ch);
	    int[] location = new int[2];
	    imageView.getLocationOnScreen(location);
	    float x = location[0]+values[2];
	    float y = location[1]+values[5];
	    imageViewLocation.setX(x);
	    imageViewLocation.setY(y);
	    return imageViewLocation;
	}
	public ImageViewLocation getImageViewLocation() {
		return fromImageViewLocation;
	}
	public void setImageViewLocation(ImageViewLocation imageViewLocation) {
		this.fromImageViewLocation = imageViewLocation;
	}
	protected void doAnimation(ImageView imageView,
			ImageViewLocation fromLocation) {
		// With a source location the image starts at the source's rotation, scale and offset and
		// animates over 500 ms to its own place. Without one it only becomes visible.
		if (fromLocation != null) {
			ImageViewLocation imageViewLocation = this
					.getImageViewLocation(imageView);
			float[] pivots = getPivot(imageView, imageViewLocation);
			float scaleXY = getScale(fromLocation,
					imageViewLocation);
			float[] delta = getDelta(fromLocation,
					imageViewLocation);
			ScaleAnimation scaleAnimation = new ScaleAnimation(scaleXY, 1.0f, scaleXY, 1.0f, Animation.RELATIVE_TO_SELF, pivots[0],
					Animation.RELATIVE_TO_SELF, pivots[1]);
			scaleAnimation.setDuration(500);
			TranslateAnimation translateAnimation = new TranslateAnimation(delta[0], 0, delta[1], 0);
			translateAnimation.setDuration(500);
			RotateAnimation rotateAnimation = new RotateAnimation(fromLocation.getDegrees(),
					imageViewLocation.getDegrees(), Animation.RELATIVE_TO_SELF,
					pivots[0], Animation.RELATIVE_TO_SELF, pivots[1]);
			rotateAnimation.setDuration(500);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(rotateAnimation);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(translateAnimation);
			imageView.startAnimation(animationSet);
		}
		imageView.setVisibility(View.VISIBLE);
	}
	private float[] getPivot(ImageView imageView,
			ImageViewLocation imageViewLocation) {
		// Pivot fractions are the left and top edge of an image centered in the view, as a share
		// of the view size. Example: a view width of 1080 and an image width of 800 give (1080 -
		// 800) / 2 / 1080 ≈ 0.13.
		float[] pivots = { 
				(float)(imageView.getWidth() - imageViewLocation.getWidth())/2/ imageView.getWidth(),
				(float)(imageView.getHeight() - imageViewLocation.getHeight())/2 / imageView.getHeight() };
		return pivots;
	}
	protected float[] getDelta(ImageViewLocation fromLocation,
			ImageViewLocation toLocation) {
		// The delta is from minus to, so a TranslateAnimation from delta to 0 starts the image at
		// fromLocation and ends it at its own place.
		float[] delta = {fromLocation.getX() - toLocation.getX(),
		fromLocation.getY() - toLocation.getY() };
		return delta;
	}
	protected float getScale(ImageViewLocation fromLocation,
			ImageViewLocation toLocation) {
		// Only heights are used, and the same factor scales both axes. Example: a source height of
		// 300 and a target height of 600 give 0.5.
		return (float)fromLocation.getHeight() / toLocation.getHeight();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A bitmap that is null or already recycled is skipped.
		if(bitmap!=null&&!bitmap.isRecycled()){ 
        	bitmap.recycle(); 
        } 
	}
	public void setBeforeCloseAnimationListener(
			Animation.AnimationListener beforeCloseAnimationListener) {
		this.beforeCloseAnimationListener = beforeCloseAnimationListener;
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart( "PhotoDetailFragment" );
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd( "PhotoDetailFragment" );
	}
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public void setBeginAnimationListener(
			Animation.AnimationListener beginAnimationListener) {
		this.beginAnimationListener = beginAnimationListener;
	}

	public void setDescImageViewLocation(
			ImageViewLocation descImageViewLocation) {
		this.descImageViewLocation = descImageViewLocation;
	}

}
