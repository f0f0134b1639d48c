/*
 * Shows one photo as a two-sided card inside a pull-to-back scroll view, with the photo's text
 * below it and a share action. onCreateView inflates the layout and fills the view fields
 * inherited from PhotoFragment, then initView sizes and wires them. The two image views act as
 * front and back faces: a rotate button on either starts the first half of a 3D flip, and
 * DisplayNextView posts SwapViews at the midpoint to swap visibility and play the second half.
 * share renders a composite bitmap from asset images, the front photo and a snapshot of the share
 * text, and hands it to ShareActivity.
 */
package com.midevo.ieileen.app.gallery.photofragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.gallery.animation.Rotate3dAnimation;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.object.BeautifulLine;
import com.midevo.ieileen.app.gallery.object.BeautifulParagraph;
import com.midevo.ieileen.app.gallery.util.MyUtils;
import com.midevo.ieileen.app.gallery.widget.BeautifulTextView;
import com.midevo.ieileen.app.gallery.widget.EShadowImageView;
import com.midevo.ieileen.app.gallery.widget.pullToBackScrollView.XScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;

public class ESinglePhotoFragment extends PhotoFragment {

	private TextView shareTextView;

	/**
	 * Fraction of contentWidth used as the image width when the photo is not taller than the
	 * heightWidth ratio.
	 */
	private static float imageWidthF = 0.805555F;

	/**
	 * Fraction of contentHeight used as the image height when the photo's height/width ratio
	 * reaches heightWidth.
	 */
	private static float imageHeightF = 0.64F;

	/**
	 * Height-to-width threshold that picks between the width-driven and height-driven sizing in
	 * initImageViews.
	 */
	private static float heightWidth = 1.37931F;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.gallery_photoinfo_scrollview,
				null);
		scrollView = (XScrollView) root.findViewById(R.id.scrollView);

		// The content is inflated separately and handed to the scroll view through setView, so its
		// views are looked up on view rather than on root.
		View view = inflater.inflate(R.layout.gallery_photoinfo_single_exception,
				null);
		contentLayout = view.findViewById(R.id.contenLayout);

		shareTextView = (TextView) view.findViewById(R.id.shareTextView);

		backView = view.findViewById(R.id.backView);

		// Index 0 is the front face and index 1 the back face; applyRotation, SwapViews, reset and
		// share all rely on this order.
		imageViewList = new ArrayList<ImageView>();
		imageViewList.add((ImageView) view.findViewById(R.id.imageView0));
		imageViewList.add((ImageView) view.findViewById(R.id.imageView1));

		photoInfoBTextView = (BeautifulTextView) view
				.findViewById(R.id.photoInfoBTextView);

		scrollView.setView(view);

		// Must run after every field above is assigned, since each init step reads them.
		initView();
		return root;
	}

	private void initView() {
		for (int i = 0; i < imageViewList.size(); i++) {
			initImageView(imageViewList.get(i), i);
		}
		initRotateBtn();
		initPhotoInfoBTextView();
		initScrollView();
		initShareTextView();
		// Reads bitmapList.get(0), so bitmapList must already hold a bitmap when the view is
		// created.
		initImageViews();
		initBackView();
	}

	private void initBackView() {
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (onBackClickListener != null) {
					onBackClickListener.onBackClick();
				}

			}
		});
	}

	private void initImageViews() {

		int width, height;
		// Example: a 1000x1200 bitmap has ratio 1.2, below 1.37931, so with contentWidth 1080 the
		// width is (int)(869.9994) = 869 and the height 869*1.2 = 1042; a 1000x2000 bitmap (ratio
		// 2) with contentHeight 1920 gets height 1228 and width 614.
		if ((float) bitmapList.get(0).getHeight()
				/ bitmapList.get(0).getWidth() < heightWidth) {
			width = (int) (contentWidth * imageWidthF);
			height = (int) (width * (float) bitmapList.get(0).getHeight() / bitmapList
					.get(0).getWidth());
		} else {
			height = (int) (contentHeight * imageHeightF);
			width = (int) (height * (float) bitmapList.get(0).getWidth() / bitmapList
					.get(0).getHeight());
		}

		// Both faces get the same size so the flip swaps views of identical footprint.
		RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams) imageViewList.get(0)
				.getLayoutParams();
		lp0.width = width;
		lp0.height = height;

		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) imageViewList.get(1)
				.getLayoutParams();
		lp1.width = width;
		lp1.height = height;

		// Measuring with UNSPECIFIED specs yields the content's natural height with the new image
		// sizes applied.
		contentLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int contentLayoutHeight = contentLayout.getMeasuredHeight();

		// When the content is shorter than the viewport it is stretched to two pixels past
		// contentHeight, and if the gap exceeds twice the top-margin dimension the front image is
		// pushed down by half the gap; e.g. contentHeight 1600, measured 1000, margin 100 gives
		// 1000 < 1400 and a top margin of 300.
		if (contentLayoutHeight < contentHeight) {
			contentLayout.getLayoutParams().height = contentHeight + 2;
			if (contentLayoutHeight < (contentHeight - 2 * getResources()
					.getDimension(
							R.dimen.gallery_photoinfo_photoLayout_marginTop))) {
				lp0.topMargin = (contentHeight - contentLayoutHeight) / 2;
			}
		}
	}

	private void initShareTextView() {
		shareTextView.setText(getShareChars());
	}

	/**
	 * A completed pull triggers the same back action as tapping backView, while the pull progress
	 * fades backView and release restores its alpha.
	 */
	private void initScrollView() {
		scrollView
				.setIXScrollViewListener(new XScrollView.IXScrollViewListener() {

					@Override
					public void onRefresh() {
						if (onBackClickListener != null) {
							onBackClickListener.onBackClick();
						}

					}

					@Override
					public void onPull(float percent) {
						// 0 leaves the back view opaque; 1 makes it fully transparent.
						backView.setAlpha(1 - percent);
					}

					@Override
					public void onRelease() {
						alphaViewToFull(backView);

					}
				});
	}

	/**
	 * The front face turns 0 to 90 degrees and the back face 360 to 270; SwapViews then plays the
	 * matching second half on the other face.
	 */
	private void initRotateBtn() {
		EShadowImageView imageView0 = (EShadowImageView) imageViewList.get(0);

		EShadowImageView imageView1 = (EShadowImageView) imageViewList.get(1);

		imageView0
				.setOnRotateBtnClick(new EShadowImageView.OnRotateBtnClick() {

					@Override
					public void onRotateBtnClicked() {
						applyRotation(true, 0, 90);
					}
				});

		imageView1
				.setOnRotateBtnClick(new EShadowImageView.OnRotateBtnClick() {

					@Override
					public void onRotateBtnClicked() {
						applyRotation(false, 360, 270);
					}
				});

	}

	private void initPhotoInfoBTextView() {
		photoInfoBTextView.setTextSize(PhotoInfoActivity.getPhotoInfoTextSize());
		photoInfoBTextView.setParagraphList(paragraphList);

	}

	/**
	 * Can be called before onCreateView, so the text view is only updated once it exists;
	 * initPhotoInfoBTextView covers the other order.
	 */
	@Override
	public void setParagraphList(ArrayList<BeautifulParagraph> paragraphList) {
		super.setParagraphList(paragraphList);
		if (photoInfoBTextView != null) {
			photoInfoBTextView.setParagraphList(paragraphList);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 分享
	 */
	@Override
	public void share() {
		// The bitmap is handed over through the static setShareImg rather than the intent, and may
		// be null if building it failed.
		Bitmap bitmap = CreateShareBitmap();
		Intent intent = new Intent(getActivity(), ShareActivity.class);
		intent.putExtra("shareType", 32);
		// Remote config values win; a null value falls back to the bundled string resource.
		String title = AVAnalytics.getConfigParams(getActivity(),
				"gallery_share_wx_title");
		String content = AVAnalytics.getConfigParams(getActivity(),
				"gallery_share_wx_content");
		if (title == null) {
			title = getString(R.string.gallery_share_title);
		}
		if (content == null) {
			content = getString(R.string.gallery_share_content);
		}
		intent.putExtra("tag", "gallery");
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("targetUrl", "url");
		
		ShareActivity.setShareImg(bitmap);
		startActivity(intent);
	}

	/**
	 * Builds an 840-wide image stacked top to bottom: header, 10 px gap, photo with a blurred
	 * shadow, 40 px gap, text snapshot, 60 px gap, footer, over a background stretched to the full
	 * size. Any exception is caught and printed, so the result is null if the failure happens
	 * before the canvas bitmap is created.
	 */
	public Bitmap CreateShareBitmap() {
		Bitmap bitmap = null;
		try {

			int bitmapWidth = 840;

			int headLine_height = 0;
			int top_margin = 10;
			int photoLayout_height = 560;
			int photoLayout_width = 560;
			int textView_height = 0;
			int textView_top_margin = 40;
			int textView_margin = 60;
			int footLine_height = 0;

			// 背景图
			String background_shareImg = "gallery/photoShare/gallery_share_background.png";
			InputStream backgroundIs = FileUtil.getFileInputStream(
					getActivity(), background_shareImg);
			Bitmap background_bitmap = BitmapUtils.createBitmapFromInputStream(
					backgroundIs, 1);
			backgroundIs.close();

			// 造头文件
			String headLine_shareImg = "gallery/photoShare/gallery_share_top.png";
			InputStream headLineIs = FileUtil.getFileInputStream(getActivity(),
					headLine_shareImg);
			Bitmap headLine_bitmap = BitmapUtils.createBitmapFromInputStream(
					headLineIs, 1);
			headLineIs.close();
			headLine_height = headLine_bitmap.getHeight();

			// 开始剪切图片
			Bitmap photoBitmap = ((BitmapDrawable) imageViewList.get(0)
					.getDrawable()).getBitmap();
			// Landscape photos are fitted to width 640 and portrait or square ones to height 560,
			// with integer division truncating the other side; e.g. 1600x1200 gives 640x480 and
			// 900x1200 gives 420x560.
			if (photoBitmap.getWidth() > photoBitmap.getHeight()) {
				photoLayout_width = 640;
			} else {
				photoLayout_width = 560 * photoBitmap.getWidth()
						/ photoBitmap.getHeight();
			}

			if (photoBitmap.getWidth() > photoBitmap.getHeight()) {
				photoLayout_height = 640 * photoBitmap.getHeight()
						/ photoBitmap.getWidth();
			} else {
				photoLayout_height = 560;
			}

			// 造脚部
			String footLine_shareImg = "gallery/photoShare/gallery_share_bottom.png";
			InputStream footLineIs = FileUtil.getFileInputStream(getActivity(),
					footLine_shareImg);
			Bitmap footLine_bitmap = BitmapUtils.createBitmapFromInputStream(
					footLineIs, 1);
			footLineIs.close();
			footLine_height = footLine_bitmap.getHeight();

			Rect src = new Rect(0, 0, photoBitmap.getWidth(),
					photoBitmap.getHeight());
			// The photo is centred horizontally: for width 640 the left edge is (840-640)/2 = 100
			// and the right edge 740, starting 10 px below the header.
			Rect dst = new Rect((bitmapWidth - photoLayout_width) / 2,
					headLine_height + top_margin, (bitmapWidth - photoLayout_width)
							/ 2 + photoLayout_width, headLine_height
							+ top_margin + photoLayout_height);
			// 阴影区域
			Paint p = new Paint();
			// SOLID blur keeps the path's interior opaque and blurs its outline by 8 dp, so only
			// the soft edge shows once the photo is drawn over it.
			MaskFilter mf = new BlurMaskFilter(MyUtils.dip2px(getActivity(), 8),
					BlurMaskFilter.Blur.SOLID);// 画笔的模糊效果

			Path path = new Path();

			// 阴影设置
			p.setMaskFilter(mf);
			p.setColor(Color.argb(255, 0, 0, 0));// 画笔颜色

			// The shadow outline sits inside the photo's rectangle with the bottom midpoint
			// raised, so the blur shows mostly along the lower corners.
			path.moveTo(dst.left + MyUtils.dip2px(getActivity(), 8), dst.top
					+ MyUtils.dip2px(getActivity(), 10));// 设置路径起点 阴影左上
			path.lineTo(dst.left + MyUtils.dip2px(getActivity(), 8), dst.bottom
					- MyUtils.dip2px(getActivity(), 4));// 阴影左下

			path.lineTo((dst.left + dst.right) / 2, dst.bottom
					- MyUtils.dip2px(getActivity(), 8));

			path.lineTo(dst.right - MyUtils.dip2px(getActivity(), 7), dst.bottom
					- MyUtils.dip2px(getActivity(), 4));// 阴影右下

			path.lineTo(dst.right - MyUtils.dip2px(getActivity(), 7), dst.top
					+ MyUtils.dip2px(getActivity(), 10));// 阴影右上
			path.close();// 闭合当前点

			// Uses the text view's current on-screen drawing and height, so the view must already
			// be laid out.
			shareTextView.buildDrawingCache();
			Bitmap shareText_bitmap = shareTextView.getDrawingCache();
			textView_height = shareTextView.getHeight();

			// Example: header 100 and photo height 480 give textView_top 630; a 200 px text gives
			// footLine_top 890; a 120 px footer makes the image 1010 high.
			int textView_top = headLine_height + top_margin + photoLayout_height
					+ textView_top_margin;
			int footLine_top = textView_top + textView_height + textView_margin;
			int bitmapHeight = footLine_top + footLine_height;

			// 总图生成
			bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Rect src_back = new Rect(0, 0, background_bitmap.getWidth(),
					background_bitmap.getHeight());
			Rect dst_back = new Rect(0, 0, bitmapWidth, bitmapHeight);
			canvas.drawBitmap(background_bitmap, src_back, dst_back, null);
			// 在画布上造头文件
			canvas.drawBitmap(headLine_bitmap, 0, 0, null);
			// 画阴影
			canvas.drawPath(path, p);
			// 在画布上开始剪贴图片
			canvas.drawBitmap(photoBitmap, src, dst, null);

			// 在画布上画文字
			canvas.drawBitmap(shareText_bitmap, 80, textView_top, null);
			// Freed right after drawing because the cache is only needed for this snapshot.
			shareTextView.destroyDrawingCache();

			// 在画布上造脚部
			canvas.drawBitmap(footLine_bitmap, 0, footLine_top, null);

			// Only the asset bitmaps are recycled; photoBitmap belongs to the image view and stays
			// usable.
			background_bitmap.recycle();
			headLine_bitmap.recycle();
			footLine_bitmap.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Both halves last 500 ms, accelerating into the midpoint here and decelerating out of it in
	 * SwapViews, and both pivot on the front view's centre since the faces share one size.
	 */
	private void applyRotation(boolean isForward, float fromDegrees,
			float toDegrees) {
		// Find the center of the container
		final float centerX = imageViewList.get(0).getWidth() / 2.0f;
		final float centerY = imageViewList.get(0).getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(fromDegrees,
				toDegrees, centerX, centerY, 310.0f, true);
		rotation.setDuration(500);
		rotation.setInterpolator(new AccelerateInterpolator());
		// The isForward flag becomes DisplayNextView's isBack, so a flip started from the front
		// ends by showing the back face.
		rotation.setAnimationListener(new DisplayNextView(isForward));

		if (isForward) {
			imageViewList.get(0).startAnimation(rotation);
		} else {
			imageViewList.get(1).startAnimation(rotation);
		}
	}

	/**
	 * This class listens for the end of the first half of the animation. It
	 * then posts a new action that effectively swaps the views when the container
	 * is rotated 90 degrees and thus invisible.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final boolean isBack;

		private DisplayNextView(boolean isBack) {
			this.isBack = isBack;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting defers the swap until after the animation callback returns, on the front
			// view's message queue.
			imageViewList.get(0).post(new SwapViews(isBack));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * This class is responsible for swapping the views and start the second half
	 * of the animation.
	 */
	private final class SwapViews implements Runnable {
		private final boolean isBack;

		public SwapViews(boolean isBack) {
			this.isBack = isBack;
		}

		/**
		 * isBack true hides the front and turns the back from 270 to 360; false hides the back and
		 * turns the front from 90 to 0, so each face finishes face-on.
		 */
		public void run() {
			final float centerX = imageViewList.get(0).getWidth() / 2.0f;
			final float centerY = imageViewList.get(0).getHeight() / 2.0f;
			Rotate3dAnimation rotation = null;

			if (!isBack) {
				imageViewList.get(1).setVisibility(View.INVISIBLE);
				imageViewList.get(0).setVisibility(View.VISIBLE);
				imageViewList.get(0).requestFocus();

				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f,
						false);
			} else {
				imageViewList.get(0).setVisibility(View.INVISIBLE);
				imageViewList.get(1).setVisibility(View.VISIBLE);
				imageViewList.get(1).requestFocus();

				rotation = new Rotate3dAnimation(270, 360, centerX, centerY,
						310.0f, false);
			}

			rotation.setDuration(500);
			// Nothing is kept after the second half, leaving the shown face untransformed.
			rotation.setFillAfter(false);
			rotation.setInterpolator(new DecelerateInterpolator());

			if (isBack) {
				imageViewList.get(1).startAnimation(rotation);
			} else {
				imageViewList.get(0).startAnimation(rotation);
			}
		}
	}

	@Override
	protected void resetBitmapList() {
		super.resetBitmapList();

		// Returns without loading when the fragment is detached, leaving bitmapList as the
		// superclass left it.
		if (ESinglePhotoFragment.this.getActivity() == null) {
			return;
		}
		// Loads file index 1 of this group. On failure the exception is swallowed and bitmapList
		// holds null in its place.
		String fileUrl = PhotoInfoActivity.getInstance().getPhotoFilePath(
				groupPosition, 1);
				InputStream is = FileUtil.getFileInputStream(
						ESinglePhotoFragment.this.getActivity(), fileUrl);
				Bitmap bitmap = null;
				try {
					bitmap = BitmapUtils.createBitmapFromInputStream(is, 2);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				bitmapList.add(bitmap);
	}

	/**
	 * Copies characters paragraph by paragraph and line by line, stopping at 100 and appending six
	 * dots only when that limit is reached. Example: lines of 40, 40 and 40 characters take 40, 40
	 * and 20 and get the dots; text of exactly 100 characters also gets them, and an empty
	 * paragraph list yields an empty builder.
	 */
	private StringBuilder getShareChars() {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		boolean isEnough = false;
		for (int j = 0; j < paragraphList.size() && !isEnough; j++) {
			BeautifulParagraph paragraph = paragraphList.get(j);
			for (int i = 0; i < paragraph.getLines().size() && !isEnough; i++) {
				BeautifulLine line = paragraph.getLines().get(i);
				for (int k = 0; k < line.getChars().size(); k++) {
					sb.append(line.getChars().get(k).getC());
					count++;
					if (count >= 100) {
						isEnough = true;
						break;
					}
				}
			}
		}
		if (isEnough) {
			sb.append("......");
		}
		return sb;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page-start tracking is paired with the page-end call in onPause.
		MobclickAgent.onPageStart("ESinglePhotoFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ESinglePhotoFragment");
	}

	@Override
	public void reset() {
		// If the back face is showing, it is flipped back so the card rests on its front.
		super.reset();
		if (imageViewList.get(1).getVisibility() == View.VISIBLE) {
			applyRotation(false, 360, 270);
		}
	}

	@Override
	public void setContentVisibility(int visibility) {
		// Only index 0 is covered, so this sets the front image and the text view while the back
		// face keeps its own visibility.
		for (int i = 0; i < 1; i++) {
			imageViewList.get(i).setVisibility(visibility);
		}

		photoInfoBTextView.setVisibility(visibility);
	}
}
