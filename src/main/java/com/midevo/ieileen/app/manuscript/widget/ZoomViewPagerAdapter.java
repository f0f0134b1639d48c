/*
 * Builds each manuscript page as a layout holding an original and a translation ZoomImageView,
 * with one of them visible according to isShowTranslation at creation time. Image work runs on one
 * background HandlerThread. For each image it reads from the SD card path if the file exists,
 * otherwise from assets, combines it with a shared shadow bitmap, then posts back to each view to
 * set the bitmap, the zoom and an optional shift. If either image cannot be loaded, the
 * manuscript's stored version is set to "-1" and the activity is finished. destroyItem detaches a
 * page and recycles both of its bitmaps.
 */
package com.midevo.ieileen.app.manuscript.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.widget.MyToast;
import com.midevo.ieileen.app.gallery.util.MyUtils;

import java.util.List;

/**
 * @说明 手稿详情适配器，通过图片路径从asset或者SD卡中获取图片
 * 
 */
public class ZoomViewPagerAdapter extends PagerAdapter {
	// 原图和翻译图片资源
	private List<String> drawablesTranslate, drawables;
	// 接口，判断是否点击和滑动
	private ZoomImageView.OnClickListener onClickListener;
	/**
	 * Both listeners are attached to the two image views of a page only after both images have
	 * loaded.
	 */
	private ZoomImageView.OnDragListener onDragListener;
	// 当前View
	 private View currentView;
	// 上一个显示的ZoomImageView的位置，翻译和原稿分开处理。用于判断滑动方向
	private int lastPosition = 9999999, lastPosition2 = 9999999;
	/**
	 * This is the Activity passed to the constructor. The loader casts it back to Activity so it
	 * can finish it when an image is missing.
	 */
	private Context context;
	// 是否显示翻译 true为显示翻译
	 private boolean isShowTranslation = false;
	//设计稿尺寸
	private int imgHeight = 1152,imgWidth = 1784;
	// 屏幕尺寸
	private int screenHeight, screenWidth;
	// 比例尺
	private float scaleH = 10, scaleW = 10
	// scaleH/scaleW
	 ,realScale = 10;
	//手稿类型
	private int manuscriptType = 0;
	
	//阴影
	private Bitmap shadow;
	// 用于异步加载图片的线程和Handler
	 private Handler backgroundHandler;

	/**
	 * Starts a background thread that runs all image decoding until quit() stops it. Example: a
	 * usable height of 1152 and a width of 892 give scaleH 1.0, scaleW 0.5 and realScale 2.0.
	 */
	public ZoomViewPagerAdapter(Activity activity, List<String> drawables, List<String> drawablesTranslate,
			ZoomImageView.OnClickListener onClickListener,
			ZoomImageView.OnDragListener dragListener, int manuscriptType) {
		 // There is a single thread, so load jobs run one at a time in the order instantiateItem
		 // posts them.
		 HandlerThread backgroundThread = new HandlerThread("backgroundThread");
		  backgroundThread.start();
		  backgroundHandler = new Handler(backgroundThread.getLooper());
		   this.drawables = drawables;
		
		this.drawablesTranslate = drawablesTranslate;
		this.onClickListener = onClickListener;
		this.onDragListener = dragListener;
		this.screenHeight = activity.getWindowManager().getDefaultDisplay()
				.getHeight();
		this.screenWidth = activity.getWindowManager().getDefaultDisplay()
				.getWidth();
		// The 92 dp are removed from the display height before the ratio is taken, so scaleH
		// describes the remaining area only.
		this.screenHeight -= MyUtils.dip2px(activity, 92);
		this.scaleH = (float) screenHeight / (float) imgHeight;
		this.scaleW = (float) screenWidth / (float) imgWidth;
		this.realScale = scaleH / scaleW;
		this.context = activity;
		this.manuscriptType = manuscriptType;
	}

	@Override
	public int getCount() {
		return drawables.size();
	}

	@Override
	public View instantiateItem(ViewGroup container, final int position) {
		// 自定义界面布局，包含两个ZoomImageView
		RelativeLayout rl = (RelativeLayout) LayoutInflater.from(
				container.getContext()).inflate(
				R.layout.manuscript_info_viewpager_item, null);
		// 设置tag，作为唯一辨识
		rl.setTag("rl" + position);
		final ZoomImageView zoomImageViewTop = (ZoomImageView) rl
				.findViewById(R.id.zv_manuscript_info_item);
		final ZoomImageView zoomImageViewBottom = (ZoomImageView) rl
				.findViewById(R.id.zv_manuscript_info_item_translation);
		// 获取图片资源路径
		final String bitmapResource = drawables.get(position);
		// Indexed by the same position as drawables, so the translation list must be at least as
		// long as the list that getCount uses.
		final String bitmapResourceTranslation = drawablesTranslate
				.get(position);
		// 给ZoomImageView设置tag
		zoomImageViewTop.setTag("page" + position);
		// These tags let callers look up a page's original or translation view by position.
		zoomImageViewBottom.setTag("pageTranslation" + position);
		// 初始化翻译和原稿的显示或隐藏
		if (isShowTranslation) {
			// Visibility is decided only here, so calling setShowTranslation later does not change
			// pages that already exist.
			zoomImageViewBottom.setVisibility(View.VISIBLE);
			zoomImageViewTop.setVisibility(View.INVISIBLE);
		} else {
			zoomImageViewBottom.setVisibility(View.INVISIBLE);
			zoomImageViewTop.setVisibility(View.VISIBLE);
		}
		// 异步加载图片，然后设置回调，为ZoomImageView添加图片
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				// The shadow is created lazily, once, on the background thread and is then shared
				// by every page. It is read only inside these jobs.
				if(shadow == null){
					shadow = BitmapUtils.createBitmapFromAssert(context,
							"manuscript/shadow.png");
				}
				Bitmap bitmapTop;
				//判断是否存在于SD卡
				if(FileUtil.isExists(bitmapResource)){
					//从SD卡加载
					bitmapTop = BitmapUtils.createBitmapFromSDCard(context,
							bitmapResource);
				}else{
					//不存在则从assets加载
					bitmapTop = BitmapUtils.createBitmapFromAssert(context,
							bitmapResource);
				}
				// If the original image is missing, the translation is not attempted. The
				// manuscript type is stored as a string with version "-1", and the activity is
				// closed.
				if(bitmapTop == null){//记录版本为-1,清空本地记录
					MyToast.showToast(context, "手稿内容不完整，请重新下载", R.drawable.xx, Toast.LENGTH_LONG);
					DBHelper.getInstance(context).updateDownloadManuscriptInfoVersion(""+manuscriptType, "-1");
					((Activity)context).finish();
				}else{
					// The bitmap the view shows is the result of combining the shadow with the
					// loaded page. That combined bitmap is what destroyItem later recycles.
					final Bitmap bitmapTop1 = BitmapUtils.createManuscriptBitmap(shadow, bitmapTop);
					// 加载翻译图片
					Bitmap bitmapBottom;
					if(FileUtil.isExists(bitmapResourceTranslation)){
						bitmapBottom = BitmapUtils.createBitmapFromSDCard(
								context, bitmapResourceTranslation);
					}else{
						bitmapBottom = BitmapUtils.createBitmapFromAssert(
								context, bitmapResourceTranslation);
					}
					if(bitmapBottom == null){//记录版本为-1,清空本地记录
						MyToast.showToast(context, "手稿内容不完整，请重新下载", R.drawable.xx, Toast.LENGTH_LONG);
						DBHelper.getInstance(context).updateDownloadManuscriptInfoVersion(""+manuscriptType, "-1");
						((Activity)context).finish();
					}else{
						final Bitmap bitmapBottom1 = BitmapUtils.createManuscriptBitmap(shadow,
								bitmapBottom);
						// 设置ZoomImageView回调和拖动回调
						zoomImageViewTop.setOnClickListener(onClickListener);
						zoomImageViewBottom.setOnClickListener(onClickListener);
						zoomImageViewTop.setOnDragListener(onDragListener);
						zoomImageViewBottom.setOnDragListener(onDragListener);
						// 设置图片
						zoomImageViewTop.post(new Runnable() {
							
							@Override
							public void run() {
								// This runs on the UI thread through the view's queue, because
								// views cannot be changed from the loader thread.
								zoomImageViewTop.setImageBitmap(
										bitmapTop1);
								zoomImageViewTop.setZoom(realScale);
								// 设置从左到右的平移动画，原稿
								if (lastPosition > position) {
									// lastPosition starts at 9999999, so the first page to finish
									// loading is always shifted. After that, a page is shifted
									// only if its position is below the last one set. For example,
									// loading page 2 after page 3 triggers the shift. This branch
									// also shifts the translation view.
									zoomImageViewTop.setTranslate(-2000, 0);
									zoomImageViewBottom.setTranslate(-2000, 0);
								}
								// Updated in the order images finish loading, which may differ
								// from the order the user swipes.
								lastPosition = position;
							}
						});
						zoomImageViewBottom.post(new Runnable() {
							
							@Override
							public void run() {
								zoomImageViewBottom.setImageBitmap(
										bitmapBottom1);
								zoomImageViewBottom.setZoom(realScale);
								// 设置从左到右的平移动画，翻译
								if (lastPosition2 > position) {
									zoomImageViewBottom.setTranslate(-2000, 0);
								}
								// The translation view keeps its own counter, so its shift
								// decision does not depend on the original's runnable.
								lastPosition2 = position;
							}
						});
					}
				}
				
			}
		});

		// The returned layout is the key object for this page, and isViewFromObject matches on
		// identity.
		container.addView(rl, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		return rl;
	}

	/**
	 * 获得当前显示的是否是翻译
	 * 
	 * @return true为是翻译,false为不是翻译
	 */
	public boolean isShowTranslation() {
		return isShowTranslation;
	}

	/**
	 * 设置当前显示的是否是翻译
	 * 
	 * @param isShowTranslation
	 *            true为是翻译,false为不是翻译
	 */
	public void setShowTranslation(boolean isShowTranslation) {
		this.isShowTranslation = isShowTranslation;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is detached first; its bitmaps are freed afterwards.
		container.removeView((View) object);
		
		//手动回收bitmap
		try{
			RelativeLayout rl = ((RelativeLayout)object);
			ZoomImageView original = (ZoomImageView)rl.findViewById(R.id.zv_manuscript_info_item);
			ZoomImageView translation = (ZoomImageView)rl.findViewById(R.id.zv_manuscript_info_item_translation);
			if(original != null){
				// The bitmap is cleared from the view before it is recycled, so the view no longer
				// holds a recycled bitmap. Null or already recycled bitmaps are skipped, and any
				// exception during this step is ignored.
				Bitmap b = original.getBitmap();
				original.setImageBitmap(null);
				if(b != null && !b.isRecycled()){
					b.recycle();
				}
			}
			if(translation != null){
				Bitmap b = translation.getBitmap();
				translation.setImageBitmap(null);
				if(b != null && !b.isRecycled()){
					b.recycle();
				}
			}
		}catch(Exception e){}
	}

	/** Stops the background thread; the activity calls this when it is destroyed. */
	public void quit() {
		backgroundHandler.getLooper().quit();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
