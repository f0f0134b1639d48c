/*
 * Hosts the photo album screen: an info fragment and a list fragment share one container, and
 * picking a group in the list runs a transfer animation on that group's photo fragment and hides
 * the list. The selected group index lives in activity preferences, written in onPause and read
 * back in onCreate and onResume, and a static instance lets other classes reach this activity.
 * Photo metadata comes from a JSON config parsed with Gson into photoGroupList, which every path
 * helper indexes. Back presses first close the detail fragment, then bring the list back, and only
 * then leave the activity.
 */
package com.midevo.ieileen.app.gallery.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.AdvertisementUtils;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.gallery.animation.ImageViewAnimation;
import com.midevo.ieileen.app.gallery.object.PhotoGroup;
import com.midevo.ieileen.app.gallery.photofragment.PhotoDetailFragment;
import com.midevo.ieileen.app.gallery.photofragment.PhotoFragment;
import com.midevo.ieileen.app.gallery.util.MyUtils;
import com.midevo.ieileen.app.gallery.widget.PhotoListAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册中照片和相应介绍页面的交互界面
 */

public class PhotoInfoActivity extends FragmentActivity {

	public static final String KEY_GROUPPOSITION = "groupPosition";
	public static final String FOLDER_PHOTO_NAME = "gallery/photo";
	public static final String FOLDER_PHOTOSHARE_NAME = "gallery/photoShare";
	public static final String FOLDER_PHOTOINFO_NAME = "gallery/photoInfo";
	private AbsoluteLayout animatorLayout;
	public List<PhotoGroup> photoGroupList;// 照片信息集合
	private int groupPosition = 0;// 当前选择的照片组索引

	/**
	 * Set in onCreate before any fragment is added, so fragments can reach this activity through
	 * getInstance; it keeps pointing at the last created instance.
	 */
	private static PhotoInfoActivity instance;// 唯一的一个实例
	private static float photoInfoTextSize = 0;
	private SharedPreferences sharedPreferences; // 存储活动数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_main);

		// 广告
		AdvertisementUtils.initAdvertisement(this, "Album");
		
		instance = this;

		// Must run before initPhotoInfoFragment, which hands the stored groupPosition to the new
		// fragment.
		initProperty();

		animatorLayout = (AbsoluteLayout) findViewById(R.id.animatorLayout);

		// 初始化照片详情fragment
		initPhotoInfoFragment();

		// 初始化照片列表fragment
		initPhotoListFragment();
	}

	/**
	 * Not calling super keeps the fragment manager state out of the bundle, so a recreated
	 * activity does not restore old fragments next to the fresh ones onCreate adds.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 不保存实例状态，照片组索引由SharedPreferences保存
	}

	// 初始化属性
	private void initProperty() {
		initPhotoInfoDimens();
		// getPreferences gives a preferences file private to this activity; a missing key yields
		// group 0.
		sharedPreferences = getPreferences(MODE_PRIVATE);
		groupPosition = sharedPreferences.getInt(PhotoInfoActivity.KEY_GROUPPOSITION, 0);
	}

	private void initPhotoInfoFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		PhotoInfoFragment photoInfoFragment = new PhotoInfoFragment();
		photoInfoFragment.setGroupPosition(groupPosition);
		// The selection listener finds this fragment again by the same tag.
		ft.add(R.id.fragmentLayout, photoInfoFragment,
				"photoInfoFragment");

		ft.commit();
	}

	private void initPhotoInfoDimens() {
		// Static, so getPhotoInfoTextSize returns the value from the most recent onCreate.
		photoInfoTextSize = MyUtils.px2dip(this, getResources().getDimension(R.dimen.gallery_photoinfo_textsize));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// 友盟统计--用于数据分析
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// Reloads the index committed by onPause.
		groupPosition = sharedPreferences.getInt(PhotoInfoActivity.KEY_GROUPPOSITION, 0);
	}

	/**
	 * 初始化照片信息队列
	 */
	public void initPhotoGroupList() {
		// 初始化照片资源
		try {
			String configPath = FOLDER_PHOTO_NAME + "/config.js";
			// Parses config.js as a JSON array of PhotoGroup; on any exception the trace is
			// printed and photoGroupList keeps its previous value, null if never loaded.
			InputStream is = FileUtil.getFileInputStream(this, configPath);
			String json = readString(is);
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<PhotoGroup>>() {
			}.getType();
			photoGroupList = gson.fromJson(json, type);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * PhotoListFragment对象
	 */
	public void initPhotoListFragment() {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		final PhotoListFragment photoListFragment = new PhotoListFragment();
		photoListFragment
				.setOnPhotoGroupSelectListener(new PhotoListAdapter.OnPhotoGroupSelectListener() {
					@Override
					public void onPhotoGroupSelected(final View view,
							int position,
							List<ImageViewAnimation.ImageViewLocation> imageViewLocationList,
							long duration) {
						// 设置新的groupPosition
						FragmentManager fm = getSupportFragmentManager();
						// Looked up by tag when a group is selected; the cast assumes
						// initPhotoInfoFragment has added it.
						PhotoInfoFragment photoInfoFragment = (PhotoInfoFragment) fm
								.findFragmentByTag("photoInfoFragment");
						photoInfoFragment.setGroupPosition(position);
						final PhotoFragment photoFragment = photoInfoFragment
								.getPhotoFragment(photoInfoFragment
										.getGroupPosition());

						List<PhotoFragment.TransferAnimationListener> transferAnimationListenerList = new ArrayList<PhotoFragment.TransferAnimationListener>();

						// The tapped list view is hidden for the length of the transfer animation
						// and shown again, together with the photo content, when it ends.
						PhotoFragment.TransferAnimationListener transferAnimationListener = new PhotoFragment.TransferAnimationListener() {
							@Override
							public void onAnimationStart() {
								view.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onAnimationEnd() {
								photoFragment.setContentVisibility(View.VISIBLE);
								view.setVisibility(View.VISIBLE);
							}
						};
						transferAnimationListenerList
								.add(transferAnimationListener);

						// With no photo fragment for the group the animation is skipped, but the
						// list is still hidden below.
						if (photoFragment != null) {
							photoFragment.doTransferFromAnimation(
									imageViewLocationList,
									transferAnimationListenerList, duration);
						}
						// 移走photoListFragment
						FragmentTransaction ft = fm.beginTransaction();
						photoListFragment.hide(ft);
					}
				});

		// Added to the same container after the info fragment.
		ft.add(R.id.fragmentLayout, photoListFragment, "photoListFragment");

		ft.commit();
	}

	/**
	 * 显示PhotoListFragment
	 * 
	 * @return 返回true代表显示了photoListFragment 返回false代表没有显示photoListFragment
	 */
	public boolean showPhotoListFragment() {
		FragmentManager fm = getSupportFragmentManager();
		PhotoListFragment photoListFragment = (PhotoListFragment) fm
				.findFragmentByTag("photoListFragment");
		// Returns true only when the list exists and is hidden; it is given the photo fragment for
		// the current groupPosition before being shown.
		if (photoListFragment != null) {
			if (photoListFragment.isHidden()) {
				FragmentTransaction ft = fm.beginTransaction();
				PhotoFragment photoFragment = PhotoInfoFragment.getInstance()
						.getPhotoFragment(groupPosition);
				photoListFragment.setCurrentPhotoFragment(photoFragment);
				photoListFragment.show(ft);

				PhotoInfoFragment.getInstance().showPhotoInfoShadowImageView(
						false);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Each step consumes the press if it acts: close the detail fragment, else show the list,
		// else default back handling.
		if (!(removePhotoDetailFragment())) {
			if (!(showPhotoListFragment())) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * 关闭正在显示的photoDetailFragment
	 * 
	 * @return 是否关闭了photoDetailFragment
	 */
	private boolean removePhotoDetailFragment() {
		boolean closed = false;

		FragmentManager fm = getSupportFragmentManager();
		PhotoDetailFragment photoDetailFragment = (PhotoDetailFragment) fm
				.findFragmentByTag("photoDetailFragment");
		// Only a present, visible detail fragment counts as closed.
		if (photoDetailFragment != null) {
			if (!photoDetailFragment.isHidden()) {
				photoDetailFragment.close();
				closed = true;
			}
		}
		return closed;
	}

	/**
	 * 根据照片组和照片索引获取照片文件路径
	 * 
	 * @param groupPosition
	 *            : 照片组索引
	 * @param childPosition
	 *            : 照片索引
	 * @return 照片文件路径
	 */
	public String getPhotoFilePath(int groupPosition, int childPosition) {
		// Group fileNames ["a.jpg","b.jpg"] with childPosition 1 gives gallery/photo/b.jpg; needs
		// photoGroupList loaded and valid indices.
		return FOLDER_PHOTO_NAME
				+ "/"
				+ photoGroupList.get(groupPosition).getFileNames()[childPosition];
	}

	/**
	 * Uses the group's first file name under the share folder.
	 */
	public String getPhotoShareFilePath(int groupPosition) {
		return FOLDER_PHOTOSHARE_NAME + "/"
				+ photoGroupList.get(groupPosition).getFileNames()[0];
	}
	
	public String getOriginalPhotoFilePath(int groupPosition, int childPosition) {
		String fileName = photoGroupList.get(groupPosition).getFileNames()[childPosition];
		String originalFileName = "original" + fileName;
		// Prefers another entry named original plus the file name: ["a.jpg","originala.jpg"] with
		// child 0 gives gallery/photo/originala.jpg, otherwise the plain name is kept.
		for (int i = 0; i < photoGroupList.get(groupPosition).getFileNames().length; i++) {
			if(childPosition != i){
				if(photoGroupList.get(groupPosition).getFileNames()[i].equals(originalFileName)){
					fileName = originalFileName; 
					break;
				}
			}
		}
		return FOLDER_PHOTO_NAME + "/"
				+ fileName;
	}

	/**
	 * 将InputStream转换成String
	 * 
	 * @param in
	 *            InputStream
	 * @return String
	 * @throws Exception
	 * 
	 */

	protected String readString(InputStream in) throws Exception {

		byte[] data = new byte[1024];

		int length = -1;

		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		// Bytes are collected in 1024-byte chunks and decoded only once at the end, so a multibyte
		// UTF-8 character split across chunks still decodes correctly; the stream is left open for
		// the caller.
		while ((length = in.read(data)) != -1) {

			bout.write(data, 0, length);

		}

		byte[] descByte = bout.toByteArray();

		bout.close();

		return new String(descByte, "UTF-8");

	}

	public static PhotoInfoActivity getInstance() {

		return instance;

	}

	public static float getPhotoInfoTextSize() {

		return photoInfoTextSize;
	}

	public String getTruePhotoInfoFolderName() {
		return FOLDER_PHOTOINFO_NAME + "/" + getScreenWidthInDp()
				+ "dp";
	}

	private int getScreenWidthInDp() {
		int widthInDp = MyUtils.px2dip(this, this.getWindow()
				.getWindowManager().getDefaultDisplay().getWidth());
		// Buckets the width: 411dp gives 360, anything under 360 gives 320, so the folder is
		// gallery/photoInfo/360dp or gallery/photoInfo/320dp.
		return widthInDp >= 360 ? 360 : 320;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		// commit writes synchronously, so the index is stored before onPause returns.
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt(KEY_GROUPPOSITION, groupPosition);
		edit.commit();
	}

	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}

	/**
	 * 获取正文当前的照片组索引
	 * 
	 * @return 照片组索引
	 */
	public int getGroupPosition() {
		return groupPosition;
	}

	/**
	 * Adds to the AbsoluteLayout overlay found in onCreate, so call it only after onCreate has
	 * run.
	 */
	public void addViewToAnimatorLayout(View view) {
		animatorLayout.addView(view);
	}

	public void removeViewFromAnimatorLayout(View view) {
		animatorLayout.removeView(view);
	}
}
