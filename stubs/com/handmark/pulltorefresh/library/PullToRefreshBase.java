// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library): a layout around a scrolling
// view; dragging past its start (or end) by a threshold asks the listener to refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean canPullStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean canPullEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Finger travel is divided by this to give the pull distance. */
    private static final float FRICTION = 2f;

    private final T refreshableView;
    private final int touchSlop;
    /** Pull distance (px, after friction) that starts a refresh: 60dp. */
    private final int threshold;
    /**
     * The library also defaults to PULL_FROM_START, but it can take the mode from XML attributes,
     * which this stub never reads.
     */
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private float downX, downY;
    private boolean dragging, fromStart, refreshing;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(isHorizontal() ? HORIZONTAL : VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(android.R.id.list);
        // Only the scrolling view is added here, whereas Android-PullToRefresh also adds header
        // and footer loading views that show while pulling and refreshing.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isHorizontal();

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        // This stub jumps straight back to rest, whereas Android-PullToRefresh scrolls back
        // smoothly and resets its loading views.
        scrollTo(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkStartDrag(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only reached when no child took the touch.
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return isReadyForPullStart() || isReadyForPullEnd();
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                if (dragging) {
                    float d = (isHorizontal() ? ev.getX() - downX : ev.getY() - downY) / FRICTION;
                    offset(fromStart ? Math.max(0f, d) : Math.min(0f, d));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    int pulled = Math.abs(isHorizontal() ? getScrollX() : getScrollY());
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulled >= threshold) {
                        refreshing = true;
                        // Held open by the threshold until onRefreshComplete.
                        offset(fromStart ? threshold : -threshold);
                        if (listener != null) {
                            if (fromStart) {
                                listener.onPullDownToRefresh(this);
                            } else {
                                listener.onPullUpToRefresh(this);
                            }
                        }
                    } else {
                        scrollTo(0, 0);
                    }
                }
                return true;
        }
        return false;
    }

    private void checkStartDrag(MotionEvent ev) {
        if (dragging) {
            return;
        }
        float d = isHorizontal() ? ev.getX() - downX : ev.getY() - downY;
        float other = isHorizontal() ? ev.getY() - downY : ev.getX() - downX;
        if (Math.abs(d) > touchSlop && Math.abs(d) > Math.abs(other)) {
            if (d > 0 && mode.canPullStart() && isReadyForPullStart()) {
                dragging = true;
                fromStart = true;
            } else if (d < 0 && mode.canPullEnd() && isReadyForPullEnd()) {
                dragging = true;
                fromStart = false;
            }
        }
    }

    /** Shows the content moved by pull px along the scrolling axis. */
    private void offset(float pull) {
        if (isHorizontal()) {
            scrollTo((int) -pull, 0);
        } else {
            scrollTo(0, (int) -pull);
        }
    }
}
