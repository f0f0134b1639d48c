package com.midevo.ieileen.app.gallery.widget.pullToBackScrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * ScrollView with "pull down to go back": pulling down while at the top pushes the content down and
 * reports onPull(0..1). Releasing past BACK_DISTANCE_DP calls onRefresh and the content stays pulled
 * until completeBack(); releasing earlier springs back and calls onRelease.
 * The content is handed over with setView, the XML declares no child.
 */
public class XScrollView extends ScrollView {

    private static final float OFFSET_RATIO = 1.8f;
    private static final int BACK_DISTANCE_DP = 100;

    private LinearLayout layout;
    private IXScrollViewListener listener;
    private int pullHeight;
    private int backHeight;
    private float lastY = -1;
    private ValueAnimator resetAnimator;

    public XScrollView(Context context) {
        super(context);
        init(context);
    }

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOverScrollMode(OVER_SCROLL_NEVER);
        backHeight = (int) (BACK_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setView(View view) {
        layout.removeAllViews();
        layout.addView(view);
    }

    public void setIXScrollViewListener(IXScrollViewListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the content back at once after a pull that went back.
     */
    public void completeBack() {
        if (resetAnimator != null) {
            resetAnimator.cancel();
        }
        setPullHeight(0);
    }

    private void setPullHeight(int height) {
        pullHeight = Math.max(0, height);
        layout.setPadding(0, pullHeight, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The DOWN may have gone to a child before this view intercepted, so the first event seen
        // here only records the position.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (getScrollY() == 0 && (pullHeight > 0 || deltaY > 0)) {
                    if (resetAnimator != null) {
                        resetAnimator.cancel();
                    }
                    setPullHeight(pullHeight + (int) (deltaY / OFFSET_RATIO));
                    if (listener != null) {
                        listener.onPull(Math.min(1f, (float) pullHeight / backHeight));
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pullHeight > 0) {
                    if (pullHeight >= backHeight) {
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        resetPullHeight();
                        if (listener != null) {
                            listener.onRelease();
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void resetPullHeight() {
        resetAnimator = ValueAnimator.ofInt(pullHeight, 0);
        resetAnimator.setDuration(200);
        resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPullHeight((Integer) animation.getAnimatedValue());
            }
        });
        resetAnimator.start();
    }

    public interface IXScrollViewListener {
        /**
         * The pull went past the back distance and was released.
         */
        void onRefresh();

        /**
         * percent is the pull relative to the back distance, 0..1.
         */
        void onPull(float percent);

        /**
         * The pull was released before the back distance.
         */
        void onRelease();
    }
}
