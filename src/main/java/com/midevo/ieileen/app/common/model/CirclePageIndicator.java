/*
 * Draws a row of dots for the attached ViewPager and slides the filled dot with the scroll offset.
 * setViewPager installs this view as the pager's page-change listener, replacing any earlier one.
 * Every callback is forwarded to the optional listener given to setOnPageChangeListener, so
 * callers register their own listener here rather than on the pager. The page count is read from
 * the adapter on every measure and draw, so notifyDataSetChanged only re-measures and redraws.
 */
package com.midevo.ieileen.app.common.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of the ViewPager in a centred row; the filled circle follows the current
 * page while the pager scrolls.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint paintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float pageOffset;
    private int scrollState;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 3 dp; at density 2.0 that is 6 px, which gives a 12 px dot and an 18 px
        // centre-to-centre step in onDraw.
        radius = 3 * context.getResources().getDisplayMetrics().density;
        paintPage.setStyle(Paint.Style.FILL);
        paintPage.setColor(0x44000000);
        paintCurrent.setStyle(Paint.Style.FILL);
        paintCurrent.setColor(0xAA000000);
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // One step is three radii: a diameter plus a gap of one radius.
        float step = radius * 3;
        // This centres the row inside the padding. With width 100, no padding, 3 pages and a step
        // of 18, startX = (100 - 36) / 2 = 32, so the centres are 32, 50 and 68.
        float startX = (getWidth() + getPaddingLeft() - getPaddingRight() - (count - 1) * step) / 2f;
        float centerY = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * step, centerY, radius, paintPage);
        }
        // The filled dot is drawn last, over the plain ones. At page 1 scrolled 0.5 its centre is
        // startX + 1.5 * step, halfway between the second and third dots.
        canvas.drawCircle(startX + (currentPage + pageOffset) * step, centerY, radius, paintCurrent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // count diameters plus count - 1 one-radius gaps make 3r * count - r, matching onDraw's
        // spacing, plus the padding and 1 px for truncation.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Passing the same pager again changes nothing, so its listener and the current page are
        // kept.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // The old pager is detached before this view takes over the new pager's single
            // page-change listener slot.
            viewPager.setOnPageChangeListener(null);
        }
        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        // view must not be null; it is dereferenced here.
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // setViewPager must have run first, because viewPager is used without a null check.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While a drag or settle is under way, onPageScrolled already moves the dot, so a
        // selection only snaps it when the pager is idle.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            pageOffset = 0;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored only for the idle check in onPageSelected.
        scrollState = state;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
