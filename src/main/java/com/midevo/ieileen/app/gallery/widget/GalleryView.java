/*
 * Shows one photo group from PhotoInfoActivity's group list as four stacked ShadowImageViews that
 * are rotated by photo count. setGroupPosition sizes the views to the group's aspect ratio, blanks
 * them, and starts a LoadBitmapThread, which decodes the photos and posts each bitmap to the view
 * with the same index. bitmapList is written by that thread and read on the UI thread.
 * doTransferFromAnimation waits for it to fill, then animates copies of the views in the
 * activity's animator layout and shows the originals again as each copy finishes.
 */
package com.midevo.ieileen.app.gallery.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.utils.ScreenUtils;
import com.midevo.ieileen.app.gallery.animation.ImageViewAnimation;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.object.PhotoGroup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryView extends RelativeLayout{
    private int photoCount;
    /**
     * Always four views, created once by init and reused for every group; only the first
     * photoCount of them receive bitmaps.
     */
    private List<ShadowImageView> imageViewList;
    /**
     * Replaced by each new LoadBitmapThread, so it always refers to the newest load; index i holds
     * photo i, or null if that photo failed to load.
     */
    private List<Bitmap> bitmapList;
    private int groupPosition;
    private int imageWidth;
    private int imageHeight;

    /**
     * Degrees of spread between stacked frames for groups of two, three and four photos, read by
     * getDegrees.
     */
    public static float DEGREES_ROTATE_TWO = 8;
    public static float DEGREES_ROTATE_THREE = 6;
    public static float DEGREES_ROTATE_FOUR = 8;

    public GalleryView(Context context, int imageWidth, int imageHeight) {
        super(context);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        init();
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
        photoCount = PhotoInfoActivity.getInstance().photoGroupList.get(this.groupPosition).getPhotoCount();
        PhotoGroup photoGroup = PhotoInfoActivity.getInstance().photoGroupList.get(this.groupPosition);
        int width;
        int height;
        // The longer side fills its limit and the other keeps the ratio. Example: limits of 600 by
        // 600 and a 400x300 group give width 600 and height 450.
        if (photoGroup.getWidth() > photoGroup.getHeight()) {
            width = imageWidth;
            height = (int) ((float)width * photoGroup.getHeight() / photoGroup.getWidth());
        } else {
            height = imageHeight;
            width = (int) ((float)height * photoGroup.getWidth() / photoGroup.getHeight());
        }
        if (photoCount > 1) {
            // Compound assignment truncates back to int. In the example, several photos give
            // height 360 and width 540.
            height *= 0.8f;
            width *= 0.9f;
        }

        // One LayoutParams object is shared by all four views, so each one gets the same size,
        // margin and centring.
        LayoutParams params = new LayoutParams(width,
                height);
        params.leftMargin = ScreenUtils.dp2px(28f);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        for (int i = 0; i < 4; i++) {
            final ShadowImageView imageView = imageViewList.get(i);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(params);
            imageView.setShowShadow(false);
            // Clears any bitmap from the previous group. The shadow stays off until the loader
            // posts a real bitmap and turns it back on.
            imageView.setImageResource(R.drawable.common_alpha);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                imageView.setRotation(getDegrees(i));
            }
        }
        // An earlier thread that is still running sees that groupPosition has changed and stops,
        // and its list is no longer the one in bitmapList.
        new LoadBitmapThread(groupPosition, photoCount).start();
    }

    private void init() {
        imageViewList = new ArrayList<ShadowImageView>(4);
        for (int i = 0; i < 4; i++) {
            ShadowImageView imageView = new ShadowImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(imageView);
            imageViewList.add(imageView);
        }
    }

    /**
     * 获取ImageView的位置数据
     */
    public List<ImageViewAnimation.ImageViewLocation> getImageViewLocationList() {
        // Reads the first photoCount views in order, so entry i matches bitmap i and the listener
        // at index i in doTransferFromAnimation.
        List<ImageViewAnimation.ImageViewLocation> imageViewLocationList = new ArrayList<ImageViewAnimation.ImageViewLocation>(photoCount);
        for (int i = 0; i < photoCount; i++) {
            imageViewLocationList.add(ImageViewAnimation.getImageViewLocation(imageViewList.get(i)));
        }
        return imageViewLocationList;
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    /**
     * 获取某一帧图片的旋转角度
     * @param position 帧在ImageView中的位置
     */
    private float getDegrees(int position) {
        float degrees = 0;
        // Centres the fan on zero. Two photos give -4 and 4; three give -6, 0 and 6. For four,
        // integer division makes position / 2 equal 0, 0, 1, 1, which gives -4, -4, 4, 4. Any
        // other count gives 0.
        switch (photoCount) {
            case 1:
                degrees = 0;
                break;
            case 2:
                degrees = (float) (DEGREES_ROTATE_TWO * (position - 0.5));
                break;
            case 3:
                degrees = DEGREES_ROTATE_THREE * (position - 1);
                break;
            case 4:
                degrees = (float) (DEGREES_ROTATE_FOUR * (position / 2 - 0.5));
                break;
        }
        return degrees;
    }

    public List<ShadowImageView> getImageViewList() {
        return imageViewList;
    }

    /**
     * 执行转场动画中的fromAnimation
     * @param imageViewLocationList 要过渡到的ImageView的位置
     * @param transferFromAnimationListenerList 每张图片的动画监听器
     * @param duration 动画时长
     */
    public void doTransferFromAnimation(final List<ImageViewAnimation.ImageViewLocation> imageViewLocationList, final List<TransferAnimationListener> transferFromAnimationListenerList, final long duration) {
        // The originals stay hidden until their copies finish, so only the moving copies are seen.
        for(int i = 0; i < photoCount; i++){
            imageViewList.get(i).setVisibility(INVISIBLE);
        }
        if (imageViewList != null && imageViewList.size() > 0) {
            imageViewList.get(0).post(new Runnable() {
                @Override
                public void run() {
                    // 等待所有图片加载完成: checked again on a later pass, so the UI thread never blocks
                    if (bitmapList.size() < photoCount) {
                        imageViewList.get(0).postDelayed(this, 20);
                        return;
                    }
                    // This point is reached only once bitmapList has an entry for every photo; a
                    // failed photo counts as a null entry, so it does not hold up the wait.
                    for (int i = 0; i < photoCount; i++) {
                        final ImageViewAnimation imageViewAnimationUtil = new ImageViewAnimation();
                        imageViewAnimationUtil.setDuration(duration);
                        // With fillAfter off, the copy does not keep the final transform. It is
                        // removed in onAnimationEnd in any case.
                        imageViewAnimationUtil.setFillAfter(false);
                        final int position = i;
                        // The copy is built from bitmapList, which is why the bitmaps must all be
                        // present before this loop runs.
                        final ImageView copyImageView = copyImageView(imageViewList.get(i), i);
                        PhotoInfoActivity.getInstance().addViewToAnimatorLayout(copyImageView);
                        copyImageView.setVisibility(INVISIBLE);
                        imageViewAnimationUtil.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                copyImageView.setVisibility(VISIBLE);
                                imageViewList.get(position).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The listener list may be null or shorter than
                                        // photoCount; photos without a listener are animated
                                        // silently.
                                        if (null != transferFromAnimationListenerList && transferFromAnimationListenerList.size() > position)
                                            transferFromAnimationListenerList.get(position).onAnimationStart();
                                    }
                                });
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                              // The original is shown first and the copy is removed on a later
                              // pass, so the image stays on screen during the swap.
                              imageViewList.get(position).setVisibility(VISIBLE);
                              imageViewList.get(position).post(new Runnable() {
                                  @Override
                                  public void run() {
                                      PhotoInfoActivity.getInstance().removeViewFromAnimatorLayout(copyImageView);
                                      if (null != transferFromAnimationListenerList && transferFromAnimationListenerList.size() > position)
                                          transferFromAnimationListenerList.get(position).onAnimationEnd();
                                  }
                              });
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        // Posting starts the animation on a later pass, after the copy has been
                        // added to the animator layout.
                        imageViewList.get(i).post(new Runnable() {
                            @Override
                            public void run() {
                                imageViewAnimationUtil.doFromAnimation(copyImageView,
                                        imageViewLocationList.get(position));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Returns copies that are not attached to any parent, one per loaded photo; the caller must
     * add them to a layout.
     */
    public List<ImageView> getCopyImageViewList() {
        List<ImageView> copyImageViewList = new ArrayList<ImageView>();
        for (int i = 0; i < photoCount; i++) {
            final ImageView imageView = copyImageView(imageViewList.get(i),i);
            copyImageViewList.add(imageView);
        }
        return copyImageViewList;
    }
    @SuppressLint("NewApi")
    public ImageView copyImageView(ImageView imageView, int position) {

        final ShadowImageView iv = new ShadowImageView(getContext());
        int location[] = new int[2];
        // Window coordinates are used because the copy is placed in an AbsoluteLayout, which is
        // expected to cover the window.
        imageView.getLocationInWindow(location);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(bitmapList.get(position));
        // The copy takes the original's current laid-out size, so this only gives a usable result
        // after layout has run.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(imageView.getWidth()
                , imageView.getHeight(), location[0], location[1]);
        iv.setLayoutParams(params);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // With the pivot at the top-left, the copy rotates about the point placed at location
            // instead of about its centre.
            iv.setPivotX(0f);
            iv.setPivotY(0f);
            // Rotating about the top-left corner by the original's angle places the copy at the
            // given window point.
            iv.setRotation(imageView.getRotation());
        }
        return iv;
    }


    /**
     * 加载图片线程
     */
    private class LoadBitmapThread extends Thread{
        /**
         * Shadows the outer photoCount so that the load keeps its own count even if the outer
         * value changes.
         */
        private int photoCount;
        private int position;
        /**
         * Synchronized because the loader appends to it on this thread while the UI thread reads
         * its size and items.
         */
        private final List<Bitmap> list = Collections.synchronizedList(new ArrayList<Bitmap>());

        public LoadBitmapThread(int position, int photoCount) {
            this.position = position;
            this.photoCount = photoCount;
            // Runs on the caller's thread before start, so bitmapList already points at the new,
            // empty list when the load begins.
            bitmapList = list;
        }

        @Override
        public void run() {
            super.run();
            // Each load fills its own list, made the current one when the load was created.
            // Bitmaps are appended in photo order and only while the group is unchanged; a photo
            // that cannot be read stays as null, so the later ones keep their index.
            for (int i = 0; i < photoCount; i++) {
                // The path for photo i of this thread's group comes from the activity.
                String filePath = PhotoInfoActivity.getInstance().getPhotoFilePath(position,i);
                InputStream is = FileUtil.getFileInputStream(getContext(), filePath);
                final int imageIndex = i;
                try {
                    final Bitmap bitmap = BitmapUtils.createBitmapFromInputStream(is, 2);
                    // groupPosition is the outer field; a mismatch means setGroupPosition has
                    // moved to another group since this load began.
                    if (position == groupPosition) {
                        is.close();
                        list.add(bitmap);
                        // The view is updated on the UI thread, and imageIndex fixes the loop
                        // index, which keeps changing on this thread.
                        imageViewList.get(i).post(new Runnable() {
                            @Override
                            public void run() {
                                imageViewList.get(imageIndex).setShowShadow(true);
                                imageViewList.get(imageIndex).setImageBitmap(bitmap);
                            }
                        });
                    } else {
                        // 分组已切换，停止加载
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    list.add(null);
                }

            }
        }
        public void setPosition(int position) {
            this.position =position;
        }
    }

    /**
     * Each method is called once per animated photo, on the UI thread, as that photo's copy starts
     * and ends its animation.
     */
    public interface TransferAnimationListener{
        public abstract void onAnimationStart();
        public abstract void onAnimationEnd();

    }
}
