/*
 * Shows a group's two photos and their text in the same pull-to-go-back scroll view, and shares a
 * ready-made image file for the group. onCreateView fills the inherited view fields from the
 * two-photo layout. initView then sizes both image views from the first bitmap's aspect ratio and
 * the screen width. resetBitmapList reloads every photo of groupPosition from the paths
 * PhotoInfoActivity provides. setParagraphList pushes new text into the text view once that view
 * exists.
 */
package com.midevo.ieileen.app.gallery.photofragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVAnalytics;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.object.BeautifulParagraph;
import com.midevo.ieileen.app.gallery.widget.BeautifulTextView;
import com.midevo.ieileen.app.gallery.widget.pullToBackScrollView.XScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TwoPhotoFragment extends PhotoFragment {

	/**
	 * Each photo takes this fraction of the screen width, so the two widths together come to 82
	 * percent of it.
	 */
	private static float imageWidthF = 0.41f;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.gallery_photoinfo_scrollview,
				null);
		scrollView = (XScrollView) rootView.findViewById(R.id.scrollView);
		View view = inflater.inflate(R.layout.gallery_photoinfo_two, null);
		imageViewList = new ArrayList<ImageView>();
		imageViewList.add((ImageView) view.findViewById(R.id.imageView0));
		imageViewList.add((ImageView) view.findViewById(R.id.imageView1));

		backView = view.findViewById(R.id.backView);
		photoInfoBTextView = (BeautifulTextView) view
				.findViewById(R.id.photoInfoBTextView);

		contentLayout = view.findViewById(R.id.contenLayout);

		scrollView.setView(view);

		initView();

		return rootView;
	}

	private void initView() {
		for (int i = 0; i < imageViewList.size(); i++) {
			initImageView(imageViewList.get(i), i);
		}

		initPhotoInfoBTextView();
		initScrollView();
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
		// The width here comes from the display metrics and is held in a local that hides the
		// inherited contentWidth.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int contentWidth = dm.widthPixels;

		// Both image views get the same size, based on the first bitmap's aspect ratio. A
		// 1080-pixel screen gives width 442, and an 800x600 photo then gives height 442 * 600 /
		// 800 = 331.
		int imageWidth = (int) (contentWidth * imageWidthF);
		int imageHeight = (int) (imageWidth
				* (float) bitmapList.get(0).getHeight() / bitmapList.get(0)
				.getWidth());

		RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams) imageViewList
				.get(0).getLayoutParams();
		lp0.width = imageWidth;
		lp0.height = imageHeight;
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) imageViewList
				.get(1).getLayoutParams();
		lp1.width = imageWidth;
		lp1.height = imageHeight;

		contentLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int contentLayoutHeight = contentLayout.getMeasuredHeight();

		// This is the same stretch and centring as on the single-photo page, but only the first
		// image's top margin is changed.
		if (contentLayoutHeight < contentHeight) {
			contentLayout.getLayoutParams().height = contentHeight + 2;

			if (contentLayoutHeight < contentHeight - 2
					* getResources().getDimension(
							R.dimen.gallery_photoinfo_photoLayout_marginTop)) {
				lp0.topMargin = (contentHeight - contentLayoutHeight) / 2;
			}
		}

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
						backView.setAlpha(1 - percent);
					}

					@Override
					public void onRelease() {
						alphaViewToFull(backView);
					}

				});
	}

	private void initPhotoInfoBTextView() {
		photoInfoBTextView.setTextSize(PhotoInfoActivity.getPhotoInfoTextSize());
		photoInfoBTextView.setParagraphList(paragraphList);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void setParagraphList(ArrayList<BeautifulParagraph> paragraphList) {
		super.setParagraphList(paragraphList);
		// Before onCreateView the text view is null, and initPhotoInfoBTextView reads
		// paragraphList when the view is created. After that, the new list goes straight into the
		// view.
		if (photoInfoBTextView != null) {
			photoInfoBTextView.setParagraphList(paragraphList);
		}

	}

	@Override
	protected void resetBitmapList() {

		// Nothing is loaded while the fragment is detached, because every file read passes the
		// activity.
		if (getActivity() == null) {
			return;
		}

		// Old bitmaps are recycled before the list is replaced, and null entries left by failed
		// loads are skipped.
		if (bitmapList != null) {
			for (int i = 0; i < bitmapList.size(); i++) {
				if (bitmapList.get(i) != null) bitmapList.get(i).recycle();
			}
		}

		bitmapList = new ArrayList<Bitmap>();
		// The list gets one entry per photo in the group, in index order. Each photo is decoded
		// with argument 2, whereas share uses 1.
		for (int i = 0; i < PhotoInfoActivity.getInstance().photoGroupList
				.get(groupPosition).getPhotoCount(); i++) {
			String path = PhotoInfoActivity.getInstance().getPhotoFilePath(
					groupPosition, i);
			InputStream is = FileUtil.getFileInputStream(getActivity(), path);
			Bitmap bitmap = null;
			try {
				// If reading, decoding or closing throws, that photo stays as null, so list
				// positions match photo indices.
				bitmap = BitmapUtils.createBitmapFromInputStream(is, 2);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			bitmapList.add(bitmap);

		}

	}

	@Override
	public void share() {
		// Shares a prebuilt image for the whole group instead of building one. It uses the same
		// intent extras and config fallbacks as the single-photo page.
		String path = PhotoInfoActivity.getInstance().getPhotoShareFilePath(
				groupPosition);
		InputStream is = FileUtil.getFileInputStream(getActivity(), path);
		try {
			Bitmap bitmap = BitmapUtils.createBitmapFromInputStream(is, 1);
			is.close();
			Intent intent = new Intent(getActivity(), ShareActivity.class);

			intent.putExtra("shareType", 32);

			// 分享的三个内容
			String title = AVAnalytics.getConfigParams(getActivity(),
					"gallery_share_wx_title");
			String detailText = AVAnalytics.getConfigParams(getActivity(),
					"gallery_share_wx_content");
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
			ShareActivity.setShareImg(bitmap);
			startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each fragment uses its own page name, so analytics counts the two layouts separately.
		MobclickAgent.onPageStart("TwoPhotoFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TwoPhotoFragment");
	}

}
