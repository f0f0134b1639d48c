/*
 * Extends ListView so that, once a SwipeMenuCreator is set, every row sits in a MenuRow whose
 * buttons lie just past its right edge and slide in as the row scrolls. On each down, touchDown
 * records the point and row; on a move, checkSwipe picks list scrolling or a horizontal swipe,
 * after which onTouchEvent drags the row and on release snaps it open or shut. At most one row is
 * recorded as open, and a touch outside its buttons closes it and swallows that gesture.
 */
package com.midevo.ieileen.app.marshal.uilib.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows slide left on a horizontal swipe to show the buttons the SwipeMenuCreator
 * put into their SwipeMenu. Without a creator it behaves as a plain ListView.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Gesture direction, reset by touchDown and set once per gesture by checkSwipe: NONE until a
     * move passes the touch slop, then X for a row swipe or Y for list scrolling.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_X = 1;
    private static final int TOUCH_Y = 2;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;

    private int mTouchSlop;
    private float mDownX, mDownY;
    private int mTouchState;
    /**
     * Adapter position under the down point, or INVALID_POSITION when the down hits no row;
     * reported to OnSwipeListener.
     */
    private int mTouchPosition;
    /**
     * The row's scroll when the swipe began, so dragging a half-open row continues from where it
     * is.
     */
    private int mStartScrollX;
    /**
     * True for a gesture whose down closed an open menu; onTouchEvent then consumes every event
     * until UP or CANCEL.
     */
    private boolean mSwallow;
    private MenuRow mTouchRow;
    private MenuRow mOpenRow;

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Rows of the old adapter are dropped, so the open-row record would otherwise point at a
        // stale view.
        mOpenRow = null;
        // Each non-null adapter is wrapped so every row passes through MenuAdapter.getView.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                // Intercepting the down keeps it from the row under the finger; the rest of the
                // gesture then comes to onTouchEvent, which swallows it.
                if (mSwallow) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a horizontal swipe starts, the list takes the gesture from the child row;
                // later events arrive in onTouchEvent.
                if (checkSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (mSwallow) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSwallow = false;
            }
            return true;
        }
        if (mTouchState == TOUCH_X) {
            if (action == MotionEvent.ACTION_MOVE) {
                // Dragging left raises the scroll: with mStartScrollX 0, a down at x 300 and the
                // finger now at 200, the row scrolls to 0 - (200 - 300) = 100, showing 100 pixels
                // of menu; swipeTo clamps the value.
                mTouchRow.swipeTo(mStartScrollX - (int) (ev.getX() - mDownX));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // past half the menu width it stays open, otherwise it snaps back
                if (mTouchRow.getScrollX() > mTouchRow.getMenuWidth() / 2) {
                    // With a 240-pixel menu, a release at scroll 130 passes 120 and animates to
                    // 240; at 120 or less the row returns to 0.
                    mTouchRow.smoothOpen();
                    mOpenRow = mTouchRow;
                } else {
                    mTouchRow.smoothClose();
                    mOpenRow = null;
                }
                mTouchState = TOUCH_NONE;
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeEnd(mTouchPosition);
                }
            }
            return true;
        }
        // If no child consumed the down, later events skip onInterceptTouchEvent and come straight
        // here, so the swipe check is repeated.
        if (action == MotionEvent.ACTION_MOVE && checkSwipe(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private void touchDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mTouchState = TOUCH_NONE;
        mSwallow = false;
        // Outside any row this is INVALID_POSITION, and getChildAt returns null for the
        // out-of-range index, leaving mTouchRow null so no swipe can start.
        mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
        View child = getChildAt(mTouchPosition - getFirstVisiblePosition());
        // Header or footer views, and rows built without a creator, are not MenuRows and so never
        // swipe.
        mTouchRow = child instanceof MenuRow ? (MenuRow) child : null;
        if (mOpenRow != null) {
            // a touch on the open menu's buttons goes to them; any other touch just closes it
            if (mOpenRow == mTouchRow
                    && mDownX >= mOpenRow.getLeft() + mOpenRow.getWidth() - mOpenRow.getScrollX()) {
                return;
            }
            mOpenRow.smoothClose();
            mOpenRow = null;
            mSwallow = true;
        }
    }

    private boolean checkSwipe(MotionEvent ev) {
        // Decided only once per gesture, and never for rows whose menu width is zero.
        if (mTouchState != TOUCH_NONE || mTouchRow == null || mTouchRow.getMenuWidth() == 0) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Vertical movement is tested first, so when both deltas pass the slop the list scrolls.
        if (Math.abs(dy) > mTouchSlop) {
            mTouchState = TOUCH_Y;
        } else if (Math.abs(dx) > mTouchSlop) {
            mTouchState = TOUCH_X;
            mStartScrollX = mTouchRow.getScrollX();
            // drop the list's own press / click tracking for this gesture
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipeStart(mTouchPosition);
            }
            return true;
        }
        return false;
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        /**
         * onSwipeStart fires when checkSwipe recognizes a horizontal drag; onSwipeEnd fires on its
         * UP or CANCEL, whether the row opens or closes.
         */
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    /**
     * Row container: the adapter's row fills the width, the menu sits just right of it and is
     * brought in by scrolling the container.
     */
    private class MenuRow extends ViewGroup {

        private View mContent;
        private LinearLayout mMenuView;
        private SwipeMenu mMenu;
        private int mMenuWidth;
        /**
         * Set by MenuAdapter on every bind and read when a button is clicked, so a recycled row
         * reports its current item.
         */
        private int mPosition;
        private Scroller mScroller;

        MenuRow(View content, SwipeMenu menu) {
            super(SwipeMenuListView.this.getContext());
            mMenu = menu;
            mScroller = new Scroller(getContext());
            mMenuView = new LinearLayout(getContext());
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final SwipeMenuItem item = items.get(i);
                final int index = i;
                LinearLayout itemView = new LinearLayout(getContext());
                itemView.setGravity(Gravity.CENTER);
                itemView.setBackgroundDrawable(item.getBackground());
                if (item.getIcon() != null) {
                    ImageView icon = new ImageView(getContext());
                    icon.setImageDrawable(item.getIcon());
                    itemView.addView(icon);
                }
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMenuItemClickListener != null) {
                            mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
                        }
                        smoothClose();
                        if (mOpenRow == MenuRow.this) {
                            mOpenRow = null;
                        }
                    }
                });
                mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        LayoutParams.MATCH_PARENT));
                mMenuWidth += item.getWidth();
            }
            addView(mMenuView);
            setContent(content);
        }

        void setContent(View content) {
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            addView(content, 0);
        }

        int getMenuWidth() {
            return mMenuWidth;
        }

        void swipeTo(int x) {
            // Clamps to 0 through mMenuWidth: with a 240-pixel menu, 300 becomes 240 and -50
            // becomes 0.
            scrollTo(Math.max(0, Math.min(mMenuWidth, x)), 0);
        }

        void smoothOpen() {
            // Animates from the current scroll to the full menu width over 250 ms; invalidate
            // makes computeScroll drive the frames.
            mScroller.startScroll(getScrollX(), 0, mMenuWidth - getScrollX(), 0, 250);
            invalidate();
        }

        void smoothClose() {
            mScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 250);
            invalidate();
        }

        void closeNow() {
            mScroller.forceFinished(true);
            scrollTo(0, 0);
        }

        @Override
        public void computeScroll() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                postInvalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = mContent.getLayoutParams();
            // The content gets exactly the row width and a height from its own layout params
            // against the list's height spec.
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            int height = mContent.getMeasuredHeight();
            // The menu is measured to its summed width and the content's height, so the buttons
            // fill the row vertically.
            mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            mContent.layout(0, 0, width, height);
            // The menu begins at the row's right edge, so a scroll of mMenuWidth shows it exactly.
            mMenuView.layout(width, 0, width + mMenuWidth, height);
        }
    }

    /**
     * Hands the wrapped adapter's rows out inside MenuRows (once a creator is set), giving the
     * adapter back its own row view as convertView.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mMenuCreator == null) {
                // With no creator the caller's rows go out bare, and a recycled MenuRow is not
                // passed back as convertView since the caller did not create it.
                return mAdapter.getView(position, convertView instanceof MenuRow ? null : convertView, parent);
            }
            MenuRow row;
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                // The caller receives its own earlier row view as convertView; if it returns a
                // different view, that view replaces the old content.
                View content = mAdapter.getView(position, row.mContent, parent);
                if (content != row.mContent) {
                    row.setContent(content);
                }
                // A row reused for another item closes instantly so the new item does not appear
                // with its menu open.
                if (row.mPosition != position) {
                    row.closeNow();
                    if (mOpenRow == row) {
                        mOpenRow = null;
                    }
                }
            } else {
                SwipeMenu menu = new SwipeMenu();
                // The creator fills a fresh SwipeMenu once per new MenuRow; reused rows keep their
                // buttons.
                mMenuCreator.create(menu);
                row = new MenuRow(mAdapter.getView(position, null, parent), menu);
            }
            row.mPosition = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
