/*
 * Base fragment that shows one note's photos and caption and animates them when opening, paging
 * and tapping. onCreate restores the group index, content size and paragraphs, then decodes every
 * photo of that group from the PhotoInfoActivity singleton into bitmapList; onDestroy recycles
 * them. The view fields (imageViewList, scrollView, photoInfoBTextView, backView) are read but not
 * assigned in this class, so they must be set before initImageView, doTransferFromAnimation,
 * onDrag, onRelease, reset or getScrollY run. initImageView binds a bitmap to a view and opens a
 * PhotoDetailFragment on tap, while the drag methods tilt and fade content as the pager moves
 * between groups.
 */
package com.midevo.ieileen.app.gallery.photofragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.gallery.animation.ImageViewAnimation;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.main.PhotoInfoFragment;
import com.midevo.ieileen.app.gallery.object.BeautifulParagraph;
import com.midevo.ieileen.app.gallery.widget.BeautifulTextView;
import com.midevo.ieileen.app.gallery.widget.ShadowImageView;
import com.midevo.ieileen.app.gallery.widget.pullToBackScrollView.XScrollView;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 照片展示的基类 Fragment (Base fragment for presenting photos)
 */
public abstract class PhotoFragment extends Fragment {

    /**
     * 内容布局 (Content layout)
     */
    protected View contentLayout;

    /**
     * 段落内容 (Article paragraph content)
     */
    protected ArrayList<BeautifulParagraph> paragraphList;

    /**
     * 图片和滚动展示控制 (ImageView and ScrollView)
     */
    protected List<ImageView> imageViewList;
    /**
     * Scroll container for the note; getScrollY reads it, scrollTo animates it, and reset restores
     * it.
     */
    protected XScrollView scrollView;

    /**
     * 内容宽高 (Content width and height)
     */
    protected int contentWidth;
    /**
     * Width and height are only stored, saved and returned here; nothing in this class lays views
     * out with them.
     */
    protected int contentHeight;

    /**
     * 第几篇文章 (The position of the notes)
     */
    protected int groupPosition;

    /**
     * 相片底下显示的文字 (Image caption text)
     */
    protected BeautifulTextView photoInfoBTextView;

    /**
     * 背景视图 (Background view)
     */
    protected View backView;

    /**
     * Only stored and returned here; this class never calls it.
     */
    protected OnBackClickListener onBackClickListener;
    /**
     * One entry per photo of the group, indexed by photo position, with null where decoding
     * failed; rebuilt by resetBitmapList and recycled in onDestroy.
     */
    protected List<Bitmap> bitmapList;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 得到第几篇文章 (Get the position of the notes)
     */
    public int getGroupPosition() {
        return groupPosition;
    }

    /**
     * 设置第几篇文章 (Set the position of the notes)
     */
    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    /**
     * 得到内容高度 (Get content height)
     */
    public int getPhotoLayoutHeight() {
        return contentHeight;
    }

    /**
     * 得到内容宽度 (Get content width)
     */
    public int getPhotoLayoutWidth() {
        return contentWidth;
    }

    /**
     * 设置内容高度 (Set content height)
     */
    public void setContentHeight(int photoLayoutHeight) {
        this.contentHeight = photoLayoutHeight;
    }

    /**
     * 设置内容宽度 (Set content width)
     */
    public void setContentWidth(int photoLayoutWidth) {
        this.contentWidth = photoLayoutWidth;
    }

    /**
     * 设置内容大小 (Set content width and height)
     */
    public void setContentSize(int width, int height) {
        setContentWidth(width);
        setContentHeight(height);
    }

    /**
     * 得到段落列表 (Get article paragraph content)
     */
    public List<BeautifulParagraph> getParagraphList() {
        return paragraphList;
    }

    /**
     * 设置段落列表 (Set article paragraph content)
     */
    public void setParagraphList(ArrayList<BeautifulParagraph> paragraphList) {
        this.paragraphList = paragraphList;
    }

    /**
     * 得到scrollView值 (Get ScrollView position)
     */
    public int getScrollY() {
        // Used by initImageView to turn an image's on-screen Y into an absolute scroll target.
        return scrollView.getScrollY();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /**
         * 回收掉该笔记所有图. (Release all images while leave the fragment)
         */
        if (bitmapList != null) {
            // Null entries and bitmaps that are already recycled are skipped, so a second pass
            // over the same list recycles nothing more.
            for (int i = 0; i < bitmapList.size(); i++) {
                if (bitmapList.get(i) != null && !bitmapList.get(i).isRecycled()) {
                    bitmapList.get(i).recycle();
                }
            }
        }
    }

    /**
     * 灌图入bitmapList (Load image into a list)
     */
    protected void resetBitmapList() {
        // With no activity attached nothing is loaded and bitmapList keeps whatever it held
        // before, possibly null.
        if (getActivity() != null) {
            if (bitmapList != null) {
                for (int i = 0; i < bitmapList.size(); i++) {
                    // Old bitmaps are recycled before the list is replaced, so views still showing
                    // them must be given new ones.
                    if (bitmapList.get(i) != null) bitmapList.get(i).recycle();
                }
            }
            bitmapList = new ArrayList<>();
            // The photo count is read from the activity's photoGroupList at groupPosition; a group
            // with 3 photos yields entries at positions 0, 1 and 2, matching the indices passed to
            // getPhotoFilePath.
            for (int i = 0; i < PhotoInfoActivity.getInstance().photoGroupList.get(groupPosition)
                    .getPhotoCount(); i++) {
                String imgFilePath = PhotoInfoActivity.getInstance()
                        .getPhotoFilePath(groupPosition, i);
                InputStream is = FileUtil.getFileInputStream(getActivity(), imgFilePath);
                // If reading, decoding or closing throws, that photo stays as null, so every
                // entry keeps its photo position.
                Bitmap b = null;
                try {
                    b = BitmapUtils.createBitmapFromInputStream(is, 1);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bitmapList.add(b);
            }
        }
    }

    /**
     * 载入bitmap图片，并加载动画 (Load bitmap and animation onto ImageView)
     */
    protected void initImageView(final ImageView imageView, final int position) {
        // position indexes bitmapList directly, so it must be below the group's photo count; the
        // bitmap set may be null if that photo failed to decode.
        imageView.setImageBitmap(bitmapList.get(position));

        // 设定imageView点击事件 (Set ImageView click event)
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String filePath = PhotoInfoActivity.getInstance()
                                .getOriginalPhotoFilePath(groupPosition, position);
                        // Disabling blocks a second tap from stacking another detail fragment; it
                        // is re-enabled when the close animation starts.
                        imageView.setEnabled(false);
                        final PhotoDetailFragment fragment = new PhotoDetailFragment();
                        final ImageViewAnimation.ImageViewLocation imageViewLocation = ImageViewAnimation.getImageViewLocation(imageView);
                        fragment.setImageViewLocation(imageViewLocation);


                        // 图片被部分滚出屏幕时，目标位置置顶 (Move the destination location to the top when the image is scrolled partly off screen)
                        final ImageViewAnimation.ImageViewLocation descImageViewLocation = (ImageViewAnimation.ImageViewLocation) imageViewLocation.clone();

                        // Example: an image whose top is 120 pixels above the visible edge has Y
                        // -120, so the detail view closes toward Y 0 instead of its clipped spot.
                        if (imageViewLocation.getY() < 0) {
                            descImageViewLocation.setY(0);
                            fragment.setDescImageViewLocation(descImageViewLocation);
                        } else {
                            fragment.setDescImageViewLocation(imageViewLocation);
                        }

                        // Hides the original once the opening animation starts so only the
                        // animated detail image is seen.
                        fragment.setBeginAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                imageView.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // Computed at tap time. With the page at scrollY 500 and the image at Y
                        // -120 this gives 380, so scrolling there during close moves the content
                        // by the 120 pixels the image was cut off.
                        final int scrollY = getScrollY() + (int) imageViewLocation.getY();
                        fragment.setBeforeCloseAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Tapping is allowed again as soon as closing begins, and the page
                                // scroll runs alongside the close animation.
                                imageView.setEnabled(true);

                                // 关闭置顶动画
                                if (imageViewLocation.getY() < 0) {
                                    scrollTo(scrollY);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The original is shown again only after the close animation ends,
                                // then the detail fragment is removed through the same activity
                                // fragment manager that added it.
                                imageView.setVisibility(View.VISIBLE);
                                FragmentManager fm = PhotoInfoActivity.getInstance()
                                        .getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.remove(fragment);
                                ft.commit();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        fragment.setImgFilePath(filePath);
                        FragmentManager fm = PhotoInfoActivity.getInstance()
                                .getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // The detail fragment is placed over the activity's fragmentLayout
                        // container under the tag photoDetailFragment.
                        ft.add(R.id.fragmentLayout, fragment, "photoDetailFragment");
                        ft.commit();
                    }
                });
            }
        });
    }

    /**
     * 复制出一个ImageView以做动画用 (Copy a new ImageView for animation)
     */
    public ImageView copyImageView(ImageView imageView) {
        // The copy shares the source's bitmap object rather than copying pixels, and is positioned
        // at the source's window coordinates and size so it starts exactly over it.
        ImageView copyImageView = new ShadowImageView(getActivity());
        copyImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The source must hold a BitmapDrawable, as setImageBitmap in initImageView gives it; any
        // other drawable fails this cast.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();

        copyImageView.setImageBitmap(bitmapDrawable.getBitmap());
        int location[] = new int[2];
        imageView.getLocationInWindow(location);

        @SuppressWarnings("deprecation") AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(imageView.getWidth(),
                imageView.getHeight(), location[0], location[1]);
        copyImageView.setLayoutParams(lp);
        return copyImageView;
    }

    /**
     * 做动画 (To make the translate animation)
     */
    public void doTransferFromAnimation(final List<ImageViewAnimation.ImageViewLocation> imageViewLocationList, final List<TransferAnimationListener> transferFromAnimationListenerList, final long duration) {
        // The caption stays hidden while images fly in; each image's end callback fades it in.
        photoInfoBTextView.setAlpha(0);
        // Posting on the first image view waits until views are laid out, so window locations and
        // sizes read by copyImageView are real; imageViewList must hold at least one view.
        imageViewList.get(0).post(new Runnable() {
            @Override
            public void run() {
                // Views and target locations are paired by index; with 3 views and 2 locations
                // only the first 2 are hidden and animated, the third stays as it is.
                for (int i = 0; i < imageViewList.size() && i < imageViewLocationList.size(); i++) {
                    final ImageViewAnimation imageViewAnimationUtil = new ImageViewAnimation();
                    imageViewAnimationUtil.setDuration(duration);
                    // 显示过度用的View (Show the corresponding view)
                    final ImageView copyImageView = copyImageView(imageViewList.get(i));


                    // The copy goes into the activity's animator layer invisible and the original
                    // is hidden; the copy appears only when its animation starts.
                    PhotoInfoActivity.getInstance().addViewToAnimatorLayout(copyImageView);
                    copyImageView.setVisibility(View.INVISIBLE);
                    imageViewList.get(i).setVisibility(View.INVISIBLE);

                    // Captured so the anonymous callbacks index the right view and listener.
                    final int position = i;
                    // 回调设定
                    imageViewAnimationUtil.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            copyImageView.setVisibility(View.VISIBLE);
                            imageViewList.get(position).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The size check lets the listener list be null or shorter
                                    // than the image list; images without a listener just animate.
                                    if (transferFromAnimationListenerList != null && transferFromAnimationListenerList.size() > position) {
                                        transferFromAnimationListenerList.get(position).onAnimationStart();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The original is shown before the copy is removed in a posted
                            // runnable, so the copy covers the switch.
                            imageViewList.get(position).setVisibility(View.VISIBLE);
                            imageViewList.get(position).post(new Runnable() {
                                @Override
                                public void run() {
                                    PhotoInfoActivity.getInstance().removeViewFromAnimatorLayout(copyImageView);
                                    if (transferFromAnimationListenerList != null && transferFromAnimationListenerList.size() > position) {
                                        transferFromAnimationListenerList.get(position).onAnimationEnd();
                                    }
                                }
                            });
                            /**
                             * 动画完成后渐入图片描述文本 (Fade in the image caption after animation)
                             */
                            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(photoInfoBTextView, "alpha", 0, 1
                            );
                            // Each image's end starts its own 500 ms fade from 0 to 1, so with
                            // several images the caption restarts from 0 at each later finish.
                            objectAnimator.setDuration(500);
                            objectAnimator.start();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    imageViewList.get(i).post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageViewLocationList != null) {
                                // Started from a further post, after the listener above is
                                // attached, so the start callback is not missed.
                                imageViewAnimationUtil.doFromAnimation(copyImageView, imageViewLocationList.get(position));
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * 存储数据 (Save instance)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate; the paragraph list goes in as a Serializable,
        // which is why the setter takes an ArrayList.
        outState.putInt("groupPosition", groupPosition);
        outState.putInt("photoLayoutHeight", contentHeight);
        outState.putInt("photoLayoutWidth", contentWidth);
        outState.putSerializable("paragraphList", paragraphList);
    }

    /**
     * 滚动至Y值
     */
    public void scrollTo(int targetScrollY) {
        // On API 14 and up the scrollY property is animated over 700 ms; older versions use the
        // scroll view's own smooth scroll.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ObjectAnimator animScrollToTop = ObjectAnimator.ofInt(scrollView, "scrollY", targetScrollY);
            animScrollToTop.setDuration(700);
            animScrollToTop.start();
        } else {
            scrollView.smoothScrollTo(0, targetScrollY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved values only exist after recreation; otherwise the fields hold what the setters put
        // there before the fragment was added.
        if (savedInstanceState != null) {
            groupPosition = savedInstanceState.getInt("groupPosition");
            contentHeight = savedInstanceState.getInt("photoLayoutHeight");
            contentWidth = savedInstanceState.getInt("photoLayoutWidth");
            paragraphList = (ArrayList<BeautifulParagraph>) savedInstanceState.getSerializable("paragraphList");
        }
        // Bitmaps are loaded once the group is restored, before any view is built, so
        // initImageView can index into them.
        resetBitmapList();
    }

    /**
     * 切换页面时 (Translate group)
     */
    public void onDrag(boolean isToRight, float progress) {
        float targetAlpha;
        float targetDegree;
        // Example: dragging right at progress 0.3 gives this group (the current one) alpha 0.3 and
        // a tilt of -7 × 0.7 = -4.9 degrees, while another group gets alpha 0.7; dragging left at
        // 0.3 gives the current group alpha 0.7 and a tilt of 2.1 degrees.
        if (isToRight) {
            if (groupPosition == PhotoInfoFragment.getInstance().getCurrentGroup()) {
                targetAlpha = progress;
            } else {
                targetAlpha = 1 - progress;
            }
            targetDegree = -7 * (1 - progress);

        } else {
            if (groupPosition == PhotoInfoFragment.getInstance().getCurrentGroup()) {
                targetAlpha = 1 - progress;
            } else {
                targetAlpha = progress;
            }
            targetDegree = 7 * progress;
        }
        // The caption only fades and the images only rotate; neither is moved here.
        photoInfoBTextView.setAlpha(targetAlpha);
        for (int i = 0; i < imageViewList.size(); i++) {
            imageViewList.get(i).setRotation(targetDegree);
        }
    }

    /**
     * 回到居中 (Back to the center)
     */
    public void onRelease() {
        // Undoes onDrag by animating the caption back to alpha 1 and every image back to 0
        // degrees.
        alphaViewToFull(photoInfoBTextView);
        for (int i = 0; i < imageViewList.size(); i++) {
            rotateViewToOriginal(imageViewList.get(i));
        }
    }

    /**
     * 旋转回原位置 (Rotate to the original position)
     */
    public void rotateViewToOriginal(View view) {
        float currentDegree = view.getRotation();
        // Animates from the present rotation to 0 over 200 ms, so a release mid-drag eases back
        // without a jump.
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "rotation", currentDegree, 0);
        oa.setDuration(200);
        oa.start();
    }

    /**
     * alpha到1 (Alpha to 1)
     */
    public void alphaViewToFull(View view) {
        // Animates from the current alpha up to 1 over 200 ms.
        float currentAlpha = view.getAlpha();
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", currentAlpha, 1);
        oa.setDuration(200);
        oa.start();
    }

    /**
     * Umeng统计引用(Umeng statistic event tracking)
     */
    @Override
    public void onResume() {
        super.onResume();
        // The same page name is reported for every subclass, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart("PhotoFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PhotoFragment");
    }

    /**
     * 退出事件监听(Exit event listener)
     */
    public OnBackClickListener getOnBackClickListener() {
        return onBackClickListener;
    }

    public void setOnBackClickListener(OnBackClickListener onBackClickListener) {
        this.onBackClickListener = onBackClickListener;
    }

    public List<ImageView> getImageViewList() {
        return imageViewList;
    }

    public List<ImageViewAnimation.ImageViewLocation> getImageViewLocationList() {
        // A fresh list is built on each call from the views' current on-screen locations, one per
        // image in order.
        List<ImageViewAnimation.ImageViewLocation> imageViewLocationList = new ArrayList<>();
        for (int i = 0; i < imageViewList.size(); i++) {
            imageViewLocationList.add(ImageViewAnimation.getImageViewLocation(imageViewList.get(i)));
        }
        return imageViewLocationList;
    }

    /**
     * Each concrete photo layout decides how its note is shared.
     */
    public abstract void share();

    public void reset() {
        // Also brings the background view back to full alpha over 200 ms.
        scrollView.completeBack();
        alphaViewToFull(backView);
    }

    public void setContentVisibility(int status) {
        // status is a View visibility constant, applied to every image and to the caption
        // together.
        for (int i = 0; i < imageViewList.size(); i++) {
            imageViewList.get(i).setVisibility(status);
        }
        photoInfoBTextView.setVisibility(status);
    }

    /**
     * Holds one callback with no arguments; this class only stores and returns it.
     */
    public static interface OnBackClickListener {
        public void onBackClick();
    }

    /**
     * Supplied per image to doTransferFromAnimation and matched by index; both calls are posted to
     * the image's queue after the visibility changes.
     */
    public static interface TransferAnimationListener {
        public void onAnimationStart();

        public void onAnimationEnd();
    }

}
