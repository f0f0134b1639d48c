// Stand-in for the PullToRefresh fork's HorizontalListView: an AdapterView that lays its items out left
// to right, scrolls and flings with the finger, and reports taps on items as item clicks.
package com.handmark.pulltorefresh.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private final Scroller scroller;
    private final int touchSlop;
    private final Map<Integer, LinkedList<View>> recycled = new HashMap<Integer, LinkedList<View>>();
    /** View types of the children, in child order. */
    private final List<Integer> childTypes = new ArrayList<Integer>();
    /** Content coordinates: the left edge of the first child, and the left edge of the viewport. */
    private int firstLeft, scroll;
    private int firstPosition;
    private int selectedPosition = INVALID_POSITION;
    private int pendingSelection = INVALID_POSITION;
    private VelocityTracker velocity;
    private float downX, downY, lastX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            recycleAll();
            if (firstPosition >= adapter.getCount()) {
                reset();
            }
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            recycleAll();
            reset();
            requestLayout();
        }
    };

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        recycleAll();
        recycled.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return getChildAt(selectedPosition - firstPosition);
    }

    @Override
    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /** Selects the item and scrolls it to the left edge. */
    @Override
    public void setSelection(int position) {
        selectedPosition = position;
        pendingSelection = position;
        requestLayout();
    }

    private void reset() {
        firstPosition = 0;
        firstLeft = 0;
        scroll = 0;
        scroller.forceFinished(true);
    }

    boolean atStart() {
        return firstPosition == 0 && scroll <= firstLeft;
    }

    boolean atEnd() {
        int count = adapter == null ? 0 : adapter.getCount();
        return count == 0 || firstPosition + getChildCount() >= count
                && contentRight() - scroll <= getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentRight() {
        int right = firstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        return right;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (adapter == null) {
            recycleAll();
            return;
        }
        int count = adapter.getCount();
        if (pendingSelection != INVALID_POSITION) {
            recycleAll();
            firstPosition = Math.max(0, Math.min(pendingSelection, count - 1));
            firstLeft = 0;
            scroll = 0;
            scroller.forceFinished(true);
            pendingSelection = INVALID_POSITION;
        }
        if (!scroller.isFinished()) {
            scroller.computeScrollOffset();
            scroll = scroller.getCurrX();
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        removeOffscreen(width);
        // Fill to the right, then stop at the end of the list and at its start.
        int right = contentRight();
        while (right < scroll + width && firstPosition + getChildCount() < count) {
            right += addItem(firstPosition + getChildCount(), getChildCount());
        }
        if (firstPosition + getChildCount() >= count && right - scroll < width) {
            scroll = right - width;
            scroller.forceFinished(true);
        }
        while (firstLeft > scroll && firstPosition > 0) {
            firstPosition--;
            firstLeft -= addItem(firstPosition, 0);
        }
        if (firstPosition == 0 && scroll < firstLeft) {
            scroll = firstLeft;
            scroller.forceFinished(true);
        }
        removeOffscreen(width);
        int left = firstLeft - scroll + getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        if (!scroller.isFinished()) {
            postDelayed(flingStep, 16);
        }
    }

    /** Adds the view for position at index, measured; returns its width. */
    private int addItem(int position, int index) {
        int type = adapter.getItemViewType(position);
        LinkedList<View> pool = recycled.get(type);
        View child = adapter.getView(position, pool == null ? null : pool.poll(), this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }
        addViewInLayout(child, index, lp, true);
        childTypes.add(index, type);
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(h, lp.height == ViewGroup.LayoutParams.MATCH_PARENT
                                ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
        return child.getMeasuredWidth();
    }

    private void removeOffscreen(int width) {
        while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() <= scroll) {
            firstLeft += getChildAt(0).getMeasuredWidth();
            firstPosition++;
            recycle(0);
        }
        while (getChildCount() > 0
                && contentRight() - getChildAt(getChildCount() - 1).getMeasuredWidth() >= scroll + width) {
            recycle(getChildCount() - 1);
        }
    }

    private void recycle(int index) {
        View child = getChildAt(index);
        int type = childTypes.remove(index);
        removeViewInLayout(child);
        if (type >= 0) {
            LinkedList<View> pool = recycled.get(type);
            if (pool == null) {
                pool = new LinkedList<View>();
                recycled.put(type, pool);
            }
            pool.add(child);
        }
    }

    private void recycleAll() {
        while (getChildCount() > 0) {
            recycle(getChildCount() - 1);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkStartDrag(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                if (dragging) {
                    scroll += (int) (lastX - ev.getX());
                    lastX = ev.getX();
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocity.computeCurrentVelocity(1000);
                    scroller.fling(scroll, 0, (int) -velocity.getXVelocity(), 0,
                            Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                    requestLayout();
                } else {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (ev.getX() >= child.getLeft() && ev.getX() < child.getRight()) {
                            int position = firstPosition + i;
                            performItemClick(child, position, adapter.getItemId(position));
                            break;
                        }
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocity.recycle();
                velocity = null;
                break;
        }
        return true;
    }

    private void down(MotionEvent ev) {
        downX = lastX = ev.getX();
        downY = ev.getY();
        dragging = !scroller.isFinished();
        scroller.forceFinished(true);
    }

    private void track(MotionEvent ev) {
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            velocity.clear();
        }
        velocity.addMovement(ev);
    }

    private void checkStartDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            lastX = ev.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
