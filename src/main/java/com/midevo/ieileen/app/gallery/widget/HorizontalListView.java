/*
 * Scrolls a row of adapter views sideways by moving the children themselves rather than the view's
 * scroll position. firstPosition and firstLeft anchor child 0. fill() adds the items that overlap
 * the width around that anchor and recycles the rest into a queue reused by adapter.getView. Drags
 * come from a GestureDetector fed in dispatchTouchEvent and flings from a Scroller polled in
 * computeScroll; both go through trackScroll, which clamps the ends. Data changes only set
 * dataChanged, and the next onLayout rebuilds the children.
 */
package com.midevo.ieileen.app.gallery.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Horizontal list of adapter views, laid out left to right from firstPosition at firstLeft.
 * The rows consume their own touches, so scrolling runs alongside them from dispatchTouchEvent;
 * setScrollable(false) stops it while a row is being dragged.
 * Scroll states are those of AbsListView.OnScrollListener: idle, touch scroll, fling.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Adapter position of getChildAt(0); fill and removeHiddenItems move it whenever the leftmost
     * child changes.
     */
    private int firstPosition;
    /**
     * Left edge of child 0 in px, negative when it is partly scrolled off; relayouts and refills
     * start from it.
     */
    private int firstLeft;
    /**
     * Makes the next onLayout drop every child and rebuild from firstPosition.
     */
    private boolean dataChanged;
    private boolean scrollable = true;
    private int scrollState;
    private int lastFlingX;
    /**
     * Removed children, handed back to adapter.getView as convertView, oldest first.
     */
    private final LinkedList<View> recycledViews = new LinkedList<View>();
    private Scroller scroller;
    private GestureDetector gestureDetector;
    private OnScrollListener onScrollListener;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling.
                scroller.forceFinished(true);
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                // Returning true makes dispatchTouchEvent claim ACTION_DOWN, so this view receives
                // the rest of the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scrollable) {
                    return false;
                }
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                // distanceX is the last x minus the new x, so a finger moving left gives a
                // positive step and the content moves left with it.
                trackScroll((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!scrollable) {
                    return false;
                }
                lastFlingX = 0;
                // The fling starts at x = 0 with the velocity negated, so a swipe to the left
                // (negative velocityX) gives a growing x. The bounds are open, and trackScroll
                // stops the fling at either end.
                scroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                invalidate();
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // A new adapter starts at position 0, and old recycled views are dropped because they came
        // from the previous adapter.
        firstPosition = 0;
        firstLeft = 0;
        recycledViews.clear();
        removeAllViewsInLayout();
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Makes position the first (leftmost) child. When the list already has a size, the children
     * are rebuilt at once, so getChildAt(0) is that item right after this call.
     */
    @Override
    public void setSelection(int position) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        scroller.forceFinished(true);
        setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Clamped to the adapter: with 10 items, 15 gives 9 and -3 gives 0.
        firstPosition = Math.max(0, Math.min(position, adapter.getCount() - 1));
        firstLeft = 0;
        recycleAllChildren();
        // Before the first layout the width is 0, so the rebuild is left to onLayout through
        // dataChanged.
        if (getWidth() > 0) {
            fill();
        } else {
            dataChanged = true;
        }
        requestLayout();
        invalidate();
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        // After a data change a child may show a stale position, so all children are recycled and
        // fill rebuilds them from firstPosition at firstLeft.
        if (dataChanged) {
            dataChanged = false;
            recycleAllChildren();
        } else {
            // Children keep their adapter positions; only their sizes and places are refreshed.
            int childLeft = firstLeft;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureItem(child);
                layoutItem(child, childLeft);
                childLeft += child.getMeasuredWidth();
            }
        }
        fill();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the event first, and then the detector sees every event as well, so
        // dragging over a row that consumes touches still scrolls the list.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // Only a drag returns to idle on release; after a fling, onFling has already set FLING,
        // and computeScroll ends that state.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        return handled;
    }

    @Override
    public void computeScroll() {
        // Runs on each draw; while the Scroller moves, each frame applies only its step since the
        // last frame.
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            // Example: currX 120 and then 180 gives dx 60, moving the content 60 px left.
            int dx = x - lastFlingX;
            lastFlingX = x;
            if (trackScroll(dx)) {
                invalidate();
            } else {
                // Reaching an end of the list cuts the fling short and reports idle.
                scroller.forceFinished(true);
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    /**
     * Moves the content left by dx (right when negative). Returns false when an end of the list
     * stopped the move.
     */
    private boolean trackScroll(int dx) {
        if (adapter == null || getChildCount() == 0) {
            return false;
        }
        // Moves first and fixes the ends afterwards; fill runs in between so the end checks see
        // the items now in range.
        offsetItems(-dx);
        fill();
        boolean free = true;
        int count = adapter.getCount();
        View last = getChildAt(getChildCount() - 1);
        // The last item is showing and ends left of the right edge, so the content is pulled right
        // to close the gap. When item 0 is also showing, it is pulled only until item 0's left
        // edge reaches 0. Example: width 1000, last right 900, first left -50 gives shift =
        // min(100, 50) = 50, so a list narrower than the view stays left-aligned.
        if (firstPosition + getChildCount() - 1 == count - 1 && last.getRight() < getWidth()) {
            int shift = getWidth() - last.getRight();
            if (firstPosition == 0) {
                shift = Math.min(shift, -getChildAt(0).getLeft());
            }
            if (shift > 0) {
                offsetItems(shift);
                fill();
            }
            free = false;
        }
        // Item 0 must not start right of 0; a left edge of 30 moves everything 30 px left.
        if (firstPosition == 0 && getChildAt(0).getLeft() > 0) {
            offsetItems(-getChildAt(0).getLeft());
            fill();
            free = false;
        }
        invalidate();
        return free;
    }

    private void offsetItems(int offset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(offset);
        }
        if (getChildCount() > 0) {
            firstLeft = getChildAt(0).getLeft();
        }
    }

    /**
     * Drops children that left the visible width and adds the ones that came into it.
     */
    private void fill() {
        int count = adapter.getCount();
        int width = getWidth();
        if (count == 0) {
            return;
        }
        if (getChildCount() == 0) {
            // An empty row is seeded with one item placed at firstLeft; firstPosition is clamped
            // in case the data shrank.
            firstPosition = Math.min(firstPosition, count - 1);
            addItem(firstPosition, firstLeft, true);
        }
        removeHiddenItems(width);
        // Fills a gap at the left with earlier items, each placed to end where child 0 begins.
        while (firstPosition > 0 && getChildAt(0).getLeft() > 0) {
            firstPosition--;
            addItem(firstPosition, getChildAt(0).getLeft(), false);
        }
        // Then fills a gap at the right with later items while the adapter has more.
        while (firstPosition + getChildCount() < count
                && getChildAt(getChildCount() - 1).getRight() < width) {
            addItem(firstPosition + getChildCount(), getChildAt(getChildCount() - 1).getRight(), true);
        }
        // A second pass drops items the loops placed fully outside the width, such as a seed whose
        // firstLeft lies beyond the width.
        removeHiddenItems(width);
        firstLeft = getChildAt(0).getLeft();
        if (onScrollListener != null) {
            // Called on every fill, including layouts and setSelection, not only while scrolling.
            onScrollListener.onScroll(this, firstPosition, getChildCount(), count);
        }
    }

    private void removeHiddenItems(int width) {
        // The getChildCount() > 1 check never drops the last child, which keeps an anchor for
        // firstPosition and firstLeft; each child dropped at the left advances firstPosition.
        while (getChildCount() > 1 && getChildAt(0).getRight() <= 0) {
            recycle(getChildAt(0));
            firstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= width) {
            recycle(getChildAt(getChildCount() - 1));
        }
    }

    private void addItem(int position, int edge, boolean toRight) {
        // poll gives null on an empty queue, so the adapter makes a new view.
        View child = adapter.getView(position, recycledViews.poll(), this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Index -1 appends at the right end and 0 puts the item first; passing true for
        // preventRequestLayout keeps an add during layout or scrolling from asking for another
        // layout.
        addViewInLayout(child, toRight ? -1 : 0, lp, true);
        measureItem(child);
        layoutItem(child, toRight ? edge : edge - child.getMeasuredWidth());
    }

    private void measureItem(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int widthSpec;
        if (lp.width > 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        } else if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int heightSpec;
        if (lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
    }

    private void layoutItem(View child, int left) {
        int top = getPaddingTop();
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private void recycle(View child) {
        removeViewInLayout(child);
        recycledViews.offer(child);
    }

    private void recycleAllChildren() {
        while (getChildCount() > 0) {
            recycle(getChildAt(0));
        }
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    public interface OnScrollListener {
        /**
         * scrollState: one of AbsListView.OnScrollListener's SCROLL_STATE_ values.
         */
        void onScrollStateChanged(AdapterView<?> parent, int scrollState);

        void onScroll(AdapterView<?> parent, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }
}
