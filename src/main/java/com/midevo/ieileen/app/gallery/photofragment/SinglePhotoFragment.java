/*
 * Shows one photo and its text in a pull-to-go-back scroll view, and builds a shareable image from
 * them. onCreateView fills the inherited view fields from the single-photo layout. initView then
 * sizes the photo from the first entry of bitmapList and the inherited contentWidth and
 * contentHeight. Pulling the scroll view fades backView, and a refresh or a tap on backView calls
 * onBackClickListener when one is set. share builds the share image from the image view's bitmap,
 * shareTextView's rendering and three bundled assets, then passes it to ShareActivity through a
 * static setter before starting that activity.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.object.BeautifulLine;
import com.midevo.ieileen.app.gallery.object.BeautifulParagraph;
import com.midevo.ieileen.app.gallery.util.MyUtils;
import com.midevo.ieileen.app.gallery.widget.BeautifulTextView;
import com.midevo.ieileen.app.gallery.widget.pullToBackScrollView.XScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;

public class SinglePhotoFragment extends PhotoFragment {

	private TextView shareTextView;
	/**
	 * Fraction of contentWidth used for the photo's width when the photo's height-to-width ratio
	 * is below heightWidth.
	 */
	private static float imageWidthF = 0.805555f;
	/**
	 * Fraction of contentHeight used for the photo's height when the photo's height-to-width ratio
	 * is heightWidth or more.
	 */
	private static float imageHeightF = 0.64f;
	/**
	 * Height-to-width ratio that chooses between the two sizing rules in initImageViews.
	 */
	private static float heightWidth = 1.37931f;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The single-photo layout goes inside the scroll view through setView, and the fragment
		// returns rootView, not view.
		View rootView = inflater.inflate(R.layout.gallery_photoinfo_scrollview,
				null);
		scrollView = (XScrollView) rootView.findViewById(R.id.scrollView);
		View view = inflater.inflate(R.layout.gallery_photoinfo_single, null);

		imageViewList = new ArrayList<ImageView>();
		imageViewList.add((ImageView) view.findViewById(R.id.imageView0));

		photoInfoBTextView = (BeautifulTextView) view
				.findViewById(R.id.photoInfoBTextView);

		contentLayout = view.findViewById(R.id.contenLayout);
		shareTextView = (TextView) view.findViewById(R.id.shareTextView);
		backView = view.findViewById(R.id.backView);
		scrollView.setView(view);

		// initView runs only after every view field is assigned, because its steps read them.
		initView();
		return rootView;
	}

	private void initView() {
		initImageView(imageViewList.get(0), 0);

		initPhotoInfoBTextView();
		initScrollView();
		initShareTextView();
		initImageViews();
		initBackView();
	}

	
	private void initBackView(){
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onBackClickListener != null) {
					onBackClickListener.onBackClick();
				}
			}
		});
	}
	private void initImageViews() {
		int imageWidth;
		int imageHeight;
		// A 1000x800 photo (ratio 0.8) with contentWidth 1000 gets width 805 and height 805 * 800
		// / 1000 = 644. A 600x1200 photo (ratio 2.0) with contentHeight 1000 gets height 640 and
		// width 640 * 600 / 1200 = 320.
		if ((float) bitmapList.get(0).getHeight() / bitmapList.get(0).getWidth() < heightWidth) {
			imageWidth = (int) (contentWidth * imageWidthF);
			imageHeight = (int) (imageWidth * (float) bitmapList.get(0).getHeight() / bitmapList.get(0).getWidth());
		} else {
			imageHeight = (int) (contentHeight * imageHeightF);
			imageWidth = (int) (imageHeight * (float) bitmapList.get(0).getWidth() / bitmapList.get(0).getHeight());
		}
		RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams) imageViewList.get(0).getLayoutParams();
		lp0.width = imageWidth;
		lp0.height = imageHeight;

		// The new size is set before measuring, so the unconstrained measure reports the content
		// height with the resized photo.
		contentLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int contentLayoutHeight = contentLayout.getMeasuredHeight();

		// Content shorter than the visible area is stretched to contentHeight plus 2 pixels.
		// Taller content keeps its own height and gets no margin.
		if (contentLayoutHeight < contentHeight) {
			contentLayout.getLayoutParams().height = contentHeight + 2;

			// When the gap is larger than twice the top-margin dimension, the photo is pushed down
			// by half the gap to centre the content. For contentHeight 1500 and a measured height
			// of 900, the top margin is 300.
			if (contentLayoutHeight < contentHeight - 2
					* getResources().getDimension(
							R.dimen.gallery_photoinfo_photoLayout_marginTop)) {
				lp0.topMargin = (contentHeight - contentLayoutHeight) / 2;
			}

		}

	}

	private void initShareTextView() {
		shareTextView.setText(getShareChars());
	}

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
						// The back view fades as the pull grows. For example, percent 0.25 gives
						// alpha 0.75.
						backView.setAlpha(1 - percent);
					}

					@Override
					public void onRelease() {
						// On release the back view returns to full opacity through the inherited
						// alphaViewToFull.
						alphaViewToFull(backView);
					}

				});
	}

	private void initPhotoInfoBTextView() {
		photoInfoBTextView.setTextSize(PhotoInfoActivity.getPhotoInfoTextSize());
		photoInfoBTextView.setParagraphList(paragraphList);
	}

	@Override
	public void setParagraphList(ArrayList<BeautifulParagraph> paragraphList) {
		super.setParagraphList(paragraphList);
	}

	@Override
	public void share() {
		// If building the image fails early, bitmap is null, and it is passed to ShareActivity as
		// it is.
		Bitmap bitmap = CreateShareBitmap();

		Intent intent = new Intent(getActivity(), ShareActivity.class);

		intent.putExtra("shareType", 32);

		// 分享的三个内容
		String title = AVAnalytics.getConfigParams(getActivity(),
				"gallery_share_wx_title");
		String detailText = AVAnalytics.getConfigParams(getActivity(),
				"gallery_share_wx_content");
		// Remote config values take priority. Each one falls back to its string resource when the
		// config returns null.
		if (title == null) {
			title = getString(R.string.gallery_share_title);
		}

		if (detailText == null) {
			detailText = getString(R.string.gallery_share_content);
		}

		intent.putExtra("tag", "gallery");

		intent.putExtra("title", title);
		intent.putExtra("content", detailText);
		intent.putExtra("targetUrl", "url");
		// The image goes through a static setter on ShareActivity rather than the intent, so it
		// has to be set before startActivity.
		ShareActivity.setShareImg(bitmap);
		startActivity(intent);
	}

	/**
	 * Builds an image 840 pixels wide with a stretched background, a top banner at the origin, a
	 * blurred shadow, the scaled photo, the share text and a bottom banner, stacked downward. Any
	 * exception is caught and printed. If that happens before the canvas bitmap is created the
	 * result is null; if it happens after, the result is a partly drawn bitmap.
	 */
	public Bitmap CreateShareBitmap() {

		Bitmap bitmapShare = null;
		try {
			InputStream inputStream;

			int shareBitmapWidth = 84 * 10;

			String bg_path = "gallery/photoShare/gallery_share_background.png";
			inputStream = FileUtil.getFileInputStream(getActivity(), bg_path);

			Bitmap bitmapBackground = BitmapUtils.createBitmapFromInputStream(
					inputStream, 1);
			inputStream.close();

			String top_path = "gallery/photoShare/gallery_share_top.png";
			inputStream = FileUtil.getFileInputStream(getActivity(), top_path);
			Bitmap bitmapTop = BitmapUtils.createBitmapFromInputStream(
					inputStream, 1);
			inputStream.close();

			// The photo is read back from the first image view, which has to hold a
			// BitmapDrawable. Any other drawable throws a ClassCastException, which the catch
			// below handles.
			Bitmap bitmapPhoto = ((BitmapDrawable) imageViewList.get(0).getDrawable())
					.getBitmap();

			int photoWidth;
			int photoHeight;

			// Landscape photos get width 640, and square or portrait ones get height 560. The
			// other side is scaled with integer division: 1200x900 gives 640x480, and 900x1200
			// gives 420x560.
			if (bitmapPhoto.getWidth() > bitmapPhoto.getHeight()) {
				photoWidth = 640;
			} else {
				photoWidth = 560 * bitmapPhoto.getWidth() / bitmapPhoto.getHeight();
			}

			if (bitmapPhoto.getWidth() > bitmapPhoto.getHeight()) {
				photoHeight = 640 * bitmapPhoto.getHeight() / bitmapPhoto.getWidth();
			} else {
				photoHeight = 560;
			}

			String bottom_path = "gallery/photoShare/gallery_share_bottom.png";
			inputStream = FileUtil.getFileInputStream(getActivity(), bottom_path);
			Bitmap bitmapBottom = BitmapUtils.createBitmapFromInputStream(
					inputStream, 1);
			inputStream.close();

			Rect rSrc = new Rect(0, 0, bitmapPhoto.getWidth(),
					bitmapPhoto.getHeight());
			int left, top, right, bottom;
			// The photo is centred horizontally and starts 10 pixels below the top banner. For
			// width 640, left is (840 - 640) / 2 = 100.
			left = (shareBitmapWidth - photoWidth) / 2;
			top = bitmapTop.getHeight() + 10;
			right = left + photoWidth;
			bottom = top + photoHeight;
			Rect rDst = new Rect(left, top, right, bottom);

			// 画阴影
			Paint paint = new Paint();
			// The outline is inset from the photo rectangle and blurred outward by 8 dp. Because
			// it is drawn before the photo, only the blur that reaches past the photo's edges
			// stays visible.
			MaskFilter blurMaskFilter = new BlurMaskFilter(
					MyUtils.dip2px(getActivity(), 8), BlurMaskFilter.Blur.SOLID);
			Path path = new Path();
			paint.setMaskFilter(blurMaskFilter);
			paint.setColor(Color.argb(255, 0, 0, 0));
			path.moveTo(rDst.left + MyUtils.dip2px(getActivity(), 8),
					rDst.top + MyUtils.dip2px(getActivity(), 10));
			path.lineTo(rDst.left + MyUtils.dip2px(getActivity(), 8), rDst.bottom
					- MyUtils.dip2px(getActivity(), 4));
			// The bottom edge rises at its midpoint, 8 dp above the photo's bottom, compared with
			// 4 dp at the corners.
			path.lineTo((rDst.left + rDst.right) / 2, rDst.bottom
					- MyUtils.dip2px(getActivity(), 8));
			path.lineTo(rDst.right - MyUtils.dip2px(getActivity(), 7), rDst.bottom
					- MyUtils.dip2px(getActivity(), 4));
			path.lineTo(rDst.right - MyUtils.dip2px(getActivity(), 7),
					rDst.top + MyUtils.dip2px(getActivity(), 10));
			path.close();

			// content
			shareTextView.buildDrawingCache();
			Bitmap contentBitmap = shareTextView.getDrawingCache();
			// The text starts 40 pixels below the photo and the bottom banner 60 pixels below the
			// text. The total height therefore depends on the photo height and on shareTextView's
			// current height.
			int contentTop = bottom + 40;

			int bottomTop = contentTop + shareTextView.getHeight() + 60;

			// 分享图合成
			int shareHeight = bottomTop + bitmapBottom.getHeight();
			bitmapShare = Bitmap.createBitmap(shareBitmapWidth, shareHeight,
					Bitmap.Config.ARGB_8888);
			Canvas canvasShare = new Canvas(bitmapShare);
			// The background is stretched over the whole canvas. The layers are then drawn back to
			// front: top banner, shadow, photo, text at x = 80, and bottom banner.
			canvasShare.drawBitmap(bitmapBackground, new Rect(0, 0,
					bitmapBackground.getWidth(), bitmapBackground.getHeight()),
					new Rect(0, 0, shareBitmapWidth, shareHeight), null);

			canvasShare.drawBitmap(bitmapTop, 0, 0, null);
			canvasShare.drawPath(path, paint);
			canvasShare.drawBitmap(bitmapPhoto, rSrc, rDst, null);
			canvasShare
					.drawBitmap(contentBitmap, 10f * 8, contentTop, null);
			shareTextView.destroyDrawingCache();
			canvasShare.drawBitmap(bitmapBottom, 0, bottomTop, null);

			// Only the three asset bitmaps are recycled. The photo bitmap belongs to the image
			// view's drawable and is left alone.
			bitmapBackground.recycle();
			bitmapTop.recycle();
			bitmapBottom.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmapShare;
	}

	/**
	 * Joins the characters of every line of every paragraph with no separators, stops at 100
	 * characters, then appends six dots. The dots are added whenever the count reaches 100, even
	 * when the text has exactly 100 characters and nothing was cut. An empty paragraphList gives
	 * an empty builder.
	 */
	private StringBuilder getShareChars() {
		StringBuilder stringBuilder = new StringBuilder();
		int count = 0;
		boolean overFlow = false;

		for (int i = 0; i < paragraphList.size() && !overFlow; i++) {
			BeautifulParagraph paragraph = paragraphList.get(i);
			for (int j = 0; j < paragraph.getLines().size() && !overFlow; j++) {
				BeautifulLine line = paragraph.getLines().get(j);

				for (int c = 0; c < line.getChars().size(); c++) {
					stringBuilder.append(line.getChars().get(c).getC());
					count++;
					// The break only leaves the character loop. The overFlow flag in the two outer
					// loop conditions ends those loops as well.
					if (count >= 100) {
						overFlow = true;
						break;
					}
				}
			}
		}

		if (overFlow) {
			stringBuilder.append("......");
		}

		return stringBuilder;
	}

	

	@Override
	public void onResume() {
		super.onResume();
		// onResume and onPause pair the page start and end under the same name for analytics.
		MobclickAgent.onPageStart("SinglePhotoFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SinglePhotoFragment");
	}
}
