/*
 * Turns a list of photo groups into GalleryView cells for a horizontal list, and turns touches on
 * a cell into either a tap that selects the group or an upward drag that carries copies of its
 * images toward their places in the photo detail pages. getView gives every cell the same
 * OnGalleryTouchListener. On its first call it also hooks the parent HorizontalListView's scroll
 * state, so that a fling sets parentScrollStop. During a drag, copied image views are added to
 * PhotoInfoActivity's animator layout and moved between their list positions and the detail page's
 * positions in step with the drag distance, while the list fades and stops scrolling. On release
 * the gesture either completes the selection through OnPhotoGroupSelectListener or animates the
 * copies back into the cell.
 */
package com.midevo.ieileen.app.gallery.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.ScreenUtils;
import com.midevo.ieileen.app.gallery.animation.ImageViewAnimation;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.main.PhotoInfoFragment;
import com.midevo.ieileen.app.gallery.main.PhotoListFragment;
import com.midevo.ieileen.app.gallery.object.PhotoGroup;

import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends BaseAdapter {

    private Context context;
    private List<PhotoGroup> photoGroupList;
    private OnPhotoGroupSelectListener onPhotoGroupSelectListener;
    private OnGalleryTouchListener onGalleryTouchListener;
    /**
     * The list view passed to the first getView call. The touch listener uses it to lock and
     * unlock scrolling. It is set once and never replaced.
     */
    private View parent;
    /**
     * Cell size read from dimension resources and passed to each new GalleryView.
     */
    private int itemWidth;
    private int itemHeight;

    /**
     * Set when the list reports a fling. It is cleared 500 ms later by the handler, or by
     * the next ACTION_DOWN. A touch inside that window only stops the list and starts no drag or
     * click.
     */
    private boolean parentScrollStop = false;

    private static final int MESSAGE_RESET_PARENTSCROLLSTOP = 1;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the adapter. Its only job is to clear parentScrollStop.
     */
    private Handler handler;

    public PhotoListAdapter(Context context, List<PhotoGroup> photoGroupList) {
        this.context = context;
        itemWidth = (int) context.getResources().getDimension(R.dimen.gallery_photolist_photoWidth);
        itemHeight = (int) context.getResources().getDimension(R.dimen.gallery_photolist_photoHeight);
        this.photoGroupList = photoGroupList;

        // A single listener instance serves every cell, so its fields (cell, mode, start point,
        // lists) always describe the most recent gesture only.
        onGalleryTouchListener = new OnGalleryTouchListener();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MESSAGE_RESET_PARENTSCROLLSTOP)
                    parentScrollStop = false;
            }
        };
    }

    @Override
    public int getCount() {
        return photoGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return photoGroupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids follow list order and are not tied to a group.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only the first call wires the scroll listener. Later calls, even with another parent,
        // keep the first one.
        if (this.parent == null) {
            this.parent = parent;
            if (parent instanceof HorizontalListView) {
                HorizontalListView horizontalListView = (HorizontalListView) parent;
                horizontalListView.setOnScrollListener(new HorizontalListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AdapterView<?> parent, int scrollStatus) {
                        // Only the fling state acts; idle and touch-scroll reports leave any
                        // pending reset in place.
                        if (scrollStatus == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            // Removing the pending reset first keeps the flag set until 500 ms
                            // after the last fling report, not the first.
                            handler.removeMessages(MESSAGE_RESET_PARENTSCROLLSTOP);
                            parentScrollStop = true;
                            handler.sendEmptyMessageDelayed(MESSAGE_RESET_PARENTSCROLLSTOP, 500);
                        }
                    }

                    @Override
                    public void onScroll(AdapterView<?> parent, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
            }
        }

        GalleryView galleryView = null;
        // A new cell is built only when no recycled view is offered. A recycled cell keeps its
        // touch listener and layout params and is only rebound to the new position.
        if(view == null){
            galleryView = new GalleryView(context, itemWidth, itemHeight);
            view = galleryView;
            galleryView.setOnTouchListener(onGalleryTouchListener);
            // The width wraps the content, and the height is fixed from a dimension resource.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, (int) context.getResources().getDimension(R.dimen.gallery_photolist_height));
            galleryView.setLayoutParams(layoutParams);
        }else{
            galleryView = (GalleryView) view;
        }
        // Rebinding on every call lets a recycled cell report the group it now shows. ACTION_DOWN
        // reads the position from here.
        galleryView.setGroupPosition(position);
        return view;
    }

    /**
     * Must be set before any cell is tapped or dragged to completion, because onTouch calls the
     * listener directly.
     */
    public void setOnPhotoGroupSelectListener(OnPhotoGroupSelectListener onPhotoGroupSelectListener) {
        this.onPhotoGroupSelectListener = onPhotoGroupSelectListener;
    }

    /**
     * Receives the cell, its group position, the on-screen image locations an animation should
     * start from, and a duration. The duration is 700 for a tap, and 700 × (1 − progress) after a
     * drag.
     */
    public interface OnPhotoGroupSelectListener {
        void onPhotoGroupSelected(View galleryView, int groupPosition,
                                  List<ImageViewAnimation.ImageViewLocation> imageViewLocationList, long duration);
    }

    /**
     * Runs one gesture at a time as a small state machine. A press sets MODE_NORMAL, a steep move
     * turns it into MODE_DRAG, and the release decides between selection, a drag back, or nothing.
     */
    public class OnGalleryTouchListener implements View.OnTouchListener {

        /**
         * Only MODE_NORMAL and MODE_DRAG lead to further handling; MODE_SELECTED and
         * MODE_PARENT_STOPSCROLL make later moves and the release do nothing but unlock scrolling.
         */
        static final int MODE_NORMAL = 1;
        static final int MODE_DRAG = 2;
        static final int MODE_SELECTED = 3;
        static final int MODE_PARENT_STOPSCROLL = 4;

        private GalleryView galleryView;

        private float startX;
        private float startY;
        private int mode;
        private int position;
        /**
         * Upward travel in dp that counts as a full drag. For example, 225 dp up gives percent
         * 0.5, and 450 dp gives 1.
         */
        private float sumDistance = 450;
        private long actionDownTime;
        /**
         * Progress of the current drag. It is read again by dragAndSelected and dragButNoSelected
         * to scale their durations.
         */
        private float percent;

        /**
         * Filled by the runnable posted when a drag starts. Until destinationLocationList is set,
         * MODE_DRAG moves leave everything in place.
         */
        List<ImageViewAnimation.ImageViewLocation> originLocationList;
        List<ImageViewAnimation.ImageViewLocation> destinationLocationList;
        /**
         * Index i of this list matches index i of both location lists.
         */
        List<ImageView> copyImageViewList;

        @SuppressLint("NewApi")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // galleryView and position keep their values from the previous gesture, since
                    // the code below is skipped.
                    if (parentScrollStop) {
                        mode = MODE_PARENT_STOPSCROLL;
                        parentScrollStop = false;
                        break;
                    }


                    galleryView = (GalleryView) view;

                    //reset item
                    originLocationList = null;
                    destinationLocationList = null;

                    position = galleryView.getGroupPosition();

                    //record these values
                    mode = MODE_NORMAL;
                    startX = motionEvent.getRawX();
                    startY = motionEvent.getRawY();
                    // Saved so the release can measure the gesture's speed.
                    actionDownTime = System.currentTimeMillis();

                    break;
                case MotionEvent.ACTION_MOVE:
                    // A positive distanceY means the finger moved up; a positive distanceX means
                    // it moved left.
                    float distanceY = startY - motionEvent.getRawY();
                    float distanceX = startX - motionEvent.getRawX();
                    // A leftward move of under 5 dp (any rightward move passes) that is steeper
                    // than 45°, up or down, starts a drag once it leaves the 5 px a tap may wobble.
                    // If dx is 0 and dy is not, the ratio is infinite and passes.
                    if (mode == MODE_NORMAL && distanceX < ScreenUtils.dp2px(5) && Math.abs(distanceY) >= 5 &&
                            Math.abs(distanceY / distanceX) > 1) {
                        //a mostly vertical move switches the gesture to MODE_DRAG
                        mode = MODE_DRAG;

                        // Tells the detail fragment which group to show before its page is asked
                        // for image locations.
                        PhotoInfoFragment.getInstance().setGroupPosition(position);


                        copyImageViewList = galleryView.getCopyImageViewList();
                        copyImageViewList.get(0).post(new Runnable() {
                            @Override
                            public void run() {
                                // posted so the copied image views are laid out before their locations are read
                                originLocationList = getImageViewLocationList(copyImageViewList);
                                // Hides the detail page's own images so that only the moving
                                // copies are seen.
                                PhotoInfoFragment.getInstance().getPhotoFragment(position).setContentVisibility(View.INVISIBLE);
                                destinationLocationList = PhotoInfoFragment.getInstance().getPhotoFragment(position).getImageViewLocationList();
                            }
                        });
                        // The copies join the animator layout at once; the original cell is hidden
                        // only later, once a move can position them.
                        for (int i = 0; i < copyImageViewList.size(); i++) {
                            PhotoInfoActivity.getInstance().addViewToAnimatorLayout(copyImageViewList.get(i));
                        }
                        // Locks horizontal scrolling while dragging. The default branch unlocks it
                        // on release.
                        if (parent instanceof HorizontalListView) {
                            ((HorizontalListView) parent).setScrollable(false);
                        }
                    } else if (mode == MODE_DRAG) {
                        //real time drag

                        percent = ScreenUtils.px2dp(startY - motionEvent.getRawY()) / sumDistance;

                        // A downward drag (negative) or one past 450 dp leaves the copies where
                        // the last valid move put them.
                        if (percent >= 0 && percent <= 1) {


                            if (destinationLocationList != null) {
                                galleryView.setVisibility(View.INVISIBLE);

                                // The list fades as the drag goes on: at percent 0.25, alpha is
                                // 0.75.
                                PhotoListFragment.getInstance().setAlpha(1 - percent);

                                for (int i = 0; i < copyImageViewList.size(); i++) {
                                    AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) copyImageViewList.get(i).getLayoutParams();


                                    // Each property is interpolated linearly as origin +
                                    // (destination − origin) × percent. For example, origin y 800,
                                    // destination y 200 and percent 0.25 give y 650.
                                    float viewY = originLocationList.get(i).getViewY();
                                    layoutParams.y = (int) (viewY +
                                            ((destinationLocationList.get(i).getViewY() - originLocationList.get(i).getViewY()) * percent));

                                    float viewX = originLocationList.get(i).getViewX();
                                    layoutParams.x = (int) (viewX +
                                            ((destinationLocationList.get(i).getViewX() - originLocationList.get(i).getViewX()) * percent));

                                    float viewWidth = originLocationList.get(i).getViewWidth();
                                    layoutParams.width = (int) (viewWidth +
                                            ((destinationLocationList.get(i).getViewWidth() - originLocationList.get(i).getViewWidth()) * percent));

                                    float viewHeight = originLocationList.get(i).getViewHeight();
                                    layoutParams.height = (int) (viewHeight +
                                            ((destinationLocationList.get(i).getViewHeight() - originLocationList.get(i).getViewHeight()) * percent));

                                    float degree = originLocationList.get(i).getDegrees();
                                    int rotation = (int) (degree +
                                            ((destinationLocationList.get(i).getDegrees() - originLocationList.get(i).getDegrees()) * percent));

                                    // Rotation only follows on API 11 and up; on older devices
                                    // only position and size change.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        copyImageViewList.get(i).setRotation(rotation);
                                    }

                                    // Setting the params again requests a new layout so the change
                                    // shows.
                                    copyImageViewList.get(i).setLayoutParams(layoutParams);
                                }
                            }
                        }
                    }
                    break;
                default:
                    // Handles UP, CANCEL and every other action that is not DOWN or MOVE as the
                    // end of the gesture.
                    if (mode == MODE_DRAG) {

                        //progress of the upward drag, capped at 1
                        percent = ScreenUtils.px2dp(startY - motionEvent.getRawY()) / sumDistance;
                        // Only the top is capped: a release below the press point gives a negative
                        // percent.
                        if (percent >= 1) percent = 1;

                        long actionUpTime = System.currentTimeMillis();
                        long animationTime = actionUpTime - actionDownTime;
                        // Progress per millisecond, timed from ACTION_DOWN. For example, 0.2
                        // reached in 250 ms gives 0.0008, which selects even though 0.2 is below
                        // 0.3.
                        float percentPerTime = percent / animationTime;

                        if (percent >= 0.3 || percentPerTime >= 0.0008) {
                            //selected
                            mode = MODE_SELECTED;

                            dragAndSelected();

                        } else {
                            //drag but no selected

                            dragButNoSelected();
                        }
                    } else if (mode == MODE_NORMAL) {
                        //click to selected
                        mode = MODE_SELECTED;

                        // A release within 5 px of the press on both axes counts as a tap. A
                        // larger move that never became a drag selects nothing, although mode
                        // still becomes MODE_SELECTED.
                        if (Math.abs(motionEvent.getRawX() - startX) < 5
                                && Math.abs(motionEvent.getRawY() - startY) < 5) {

                            onPhotoGroupSelectListener.onPhotoGroupSelected(galleryView, position,
                                    galleryView.getImageViewLocationList(), 700);
                        }
                    }

                    // Scrolling is unlocked on every release, whatever the mode.
                    if (parent instanceof HorizontalListView) {
                        ((HorizontalListView) parent).setScrollable(true);
                    }

                    break;
            }
            // Every event is consumed, so the cell receives the whole gesture stream.
            return true;
        }

        /**
         * The next ACTION_DOWN overwrites this value with the position read from the touched cell.
         */
        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Posts the listener call with the copies' current locations and the remaining time, 700 ×
         * (1 − percent). For example, percent 0.6 gives 280 ms. The copies are removed 100 ms
         * later, after the listener has been called.
         */
        public void dragAndSelected() {

            galleryView.post(new Runnable() {
                @Override
                public void run() {
                    onPhotoGroupSelectListener.onPhotoGroupSelected(galleryView, position,
                            getImageViewLocationList(copyImageViewList),
                            (long) (700 * (1 - percent)));

                }
            });

            galleryView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < copyImageViewList.size(); i++) {
                        PhotoInfoActivity.getInstance().removeViewFromAnimatorLayout(copyImageViewList.get(i));
                    }
                }
            }, 100);
        }

        /**
         * Restores the list's alpha and reads where the copies are now, to use as the start of the
         * return animation.
         */
        public void dragButNoSelected() {
            PhotoListFragment.getInstance().alphaViewToFull();

            //move item to original location
            final List<ImageViewAnimation.ImageViewLocation> imageViewLocationList = getImageViewLocationList(copyImageViewList);

            // If the first copy's top is still below the top of the screen, the copies animate
            // back into the cell. Otherwise they are removed at once and the cell is shown.
            if (imageViewLocationList.get(0).getY() > 0) {
                //move to original location

                GalleryView.TransferAnimationListener transferAnimationListener = new GalleryView.TransferAnimationListener() {
                    @Override
                    public void onAnimationStart() {
                        // The copies leave the animator layout as soon as the cell's own animation
                        // takes over, and the cell becomes visible when it ends.
                        for (int i = 0; i < copyImageViewList.size(); i++) {
                            PhotoInfoActivity.getInstance().removeViewFromAnimatorLayout(copyImageViewList.get(i));
                        }
                    }

                    @Override
                    public void onAnimationEnd() {
                        galleryView.setVisibility(View.VISIBLE);
                    }
                };
                List<GalleryView.TransferAnimationListener> transferAnimationListenerList = new ArrayList<GalleryView.TransferAnimationListener>();
                transferAnimationListenerList.add(transferAnimationListener);

                // The return takes 700 × percent. For example, 0.2 gives 140 ms, and a
                // non-positive percent from a downward release gives 0.
                long duration = 0;
                if (percent > 0) {
                    duration = (long) (700 * percent);
                }
                galleryView.doTransferFromAnimation(imageViewLocationList,
                        transferAnimationListenerList, duration);
            } else {
                for (int i = 0; i < copyImageViewList.size(); i++) {
                    PhotoInfoActivity.getInstance().removeViewFromAnimatorLayout(copyImageViewList.get(i));
                }
                galleryView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns one location per view, in the same order, so the indices match copyImageViewList.
     */
    public List<ImageViewAnimation.ImageViewLocation> getImageViewLocationList(List<ImageView> imageViewList) {
        List<ImageViewAnimation.ImageViewLocation> imageViewLocationList = new ArrayList<ImageViewAnimation.ImageViewLocation>();
        for (int i = 0; i < imageViewList.size(); i++) {
            imageViewLocationList.add(ImageViewAnimation.getImageViewLocation(imageViewList.get(i)));
        }
        return imageViewLocationList;
    }
}
