/*
 * Pager that shows its pages as a row of cards. The page being left and the page arriving are
 * scaled between full size and 0.7 as the user scrolls, while the pages just outside that pair are
 * held at 0.7. The adapter registers each page's object with setObjectForPosition, and
 * findViewFromObject maps a position back to its child view through the adapter's
 * isViewFromObject. onPageScrolled drives scrollAnimate on every scroll step, using hardware
 * layers for the two animated views and dropping all layers once a page settles.
 */
package com.midevo.ieileen.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class MainKKViewPager extends ViewPager {
    public final static String TAG = "KKViewPager";

    private static final boolean API_11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * Scale for pages away from the centre; the centred page reaches 1.0.
     */
    private static final float ZOOM_MAX = 0.7f;

    private static enum State {
        IDLE, GOING_LEFT, GOING_RIGHT
    }

    public static enum TransitionEffect {
        ZoomOut
    }

    private State mState;

    public int mCenterX;
    public int mCenterY;
    private float mScale;

    private int oldPage;

    /**
     * Maps each position to its adapter object and is filled by setObjectForPosition. A repeated
     * position replaces its entry, and nothing in this class removes entries.
     */
    private HashMap<Integer, Object> mObjs = new LinkedHashMap<Integer, Object>();

	public MainKKViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MainKKViewPager(Context context) {
        this(context, null);
        init();
    }

    private void init() {
        mState = State.IDLE;
        // Lets scaled and overlapping pages draw beyond their own bounds instead of being clipped.
        setClipChildren(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
	}

    /**
     * Interpolates scale between the page at position, which is leaving, and position+1, which is
     * arriving. Going left at offset 0.5, both get 0.3*0.5+0.7 = 0.85; at offset 0 the leaving
     * page is 1.0 and the arriving one is 0.7. Pages at position-1 and position+2 are pinned to
     * 0.7. onPageScrolled always passes true for isGoingLeft.
     */
    public void scrollAnimate(int position, float positionOffset, boolean isGoingLeft) {
        View outView1 = findViewFromObject(position - 1);
        View outView2 = findViewFromObject(position);
        View inView1 = findViewFromObject(position + 1);
        View inView2 = findViewFromObject(position + 2);
        if(outView2 != null){
            ViewHelper.setAlpha(outView2,1f);
        }
        if(inView1 != null){
            ViewHelper.setAlpha(inView1,1f);
        }
        if(outView1 != null){
            ViewHelper.setScaleX(outView1, ZOOM_MAX);
            ViewHelper.setScaleY(outView1, ZOOM_MAX);
        }

        if (outView2 != null) {
            manageLayer(outView2,true);
            // We scale the view
            mScale =  isGoingLeft ? 0.3f*(1 - positionOffset) + ZOOM_MAX
                    : 1.7f - ZOOM_MAX*(1 - positionOffset);
            ViewHelper.setPivotX(outView2, outView2.getMeasuredWidth() * 0.5f);
            ViewHelper.setPivotY(outView2, outView2.getMeasuredHeight() * 0.5f);
            ViewHelper.setScaleX(outView2, mScale);
            ViewHelper.setScaleY(outView2, mScale);
        }

        if (inView1 != null) {
            manageLayer(inView1,true);
            mScale =  isGoingLeft ? 0.3f*(positionOffset) + ZOOM_MAX
                    : 1.7f-ZOOM_MAX*positionOffset;
            ViewHelper.setPivotX(inView1, inView1.getMeasuredWidth() * 0.5f);
            ViewHelper.setPivotY(inView1, inView1.getMeasuredHeight() * 0.5f);
            ViewHelper.setScaleX(inView1, mScale);
            ViewHelper.setScaleY(inView1, mScale);
        }
        if(inView2 != null){
            ViewHelper.setScaleX(inView2, ZOOM_MAX);
            ViewHelper.setScaleY(inView2, ZOOM_MAX);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void manageLayer(View v, boolean enableHardware) {
        // Layer types exist only from API 11, so on older versions this does nothing. The type is
        // set only when it differs, which avoids rebuilding a layer that is already right.
        if (API_11) {
            final int layerType = enableHardware ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
            if (layerType != v.getLayerType()) {
                v.setLayerType(layerType, null);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void disableHardwareLayer() {
        if (API_11) {
            for(int i=0;i<getChildCount();i++){
                View view =getChildAt(i);
                if (view.getLayerType() != View.LAYER_TYPE_NONE) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            }

        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Tiny offsets are treated as zero for the animation only
        float offset = isSmall(positionOffset) ? 0 : positionOffset;
        // The animation runs before the base class handles the scroll; layers are removed
        // afterwards only when the offset is zero, meaning the pager rests exactly on a page.
        scrollAnimate(position,offset,true);
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        if(offset == 0){
            disableHardwareLayer();
        }
    }


    private boolean isSmall(float positionOffset) {
        return Math.abs(positionOffset) < 0.0003;
    }

    //================== Public Methods =======================

    public void setObjectForPosition(View obj, int position) {
        // A page registered away from the current item starts at full opacity and 0.7 scale, so it
        // matches the side cards before any scroll; the current item is left unchanged.
        if(position != getCurrentItem()){
            ViewHelper.setAlpha(obj,1f);
            ViewHelper.setScaleX(obj, ZOOM_MAX);
            ViewHelper.setScaleY(obj, ZOOM_MAX);
        }
        mObjs.put(position, obj);
    }

    public View findViewFromObject(int position) {
        // With no object registered for the position, o is null and the result rests on the
        // adapter's isViewFromObject; null is returned when no child matches.
        Object o = mObjs.get(position);
        PagerAdapter adapter = getAdapter();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (adapter.isViewFromObject(v, o))
                return v;
        }
        return null;
    }
}
