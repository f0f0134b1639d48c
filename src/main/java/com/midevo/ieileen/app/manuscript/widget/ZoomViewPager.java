/*
 * A ViewPager that treats any exception thrown while deciding whether to intercept a touch as "do
 * not intercept", and that finds page views by the tag "rl" + position, which ZoomViewPagerAdapter
 * sets on the root layout of each page it creates.
 */
package com.midevo.ieileen.app.manuscript.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ZoomViewPager extends ViewPager {

	public ZoomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// If the base class throws, the pager returns false, so the event goes on to the child
		// views instead of crashing the touch dispatch.
		try {
			return super.onInterceptTouchEvent(event);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * 获得当前view
	 * 
	 * @return 当前view
	 */
	public View getCurrentView() {
		// Returns null when the current page has not been instantiated or carries no such tag.
		return findViewWithTag("rl" + getCurrentItem());
	}

	/**
	 * 获得指定位置的view
	 * @param position
	 *            位置
	 * @return view
	 */
	public View getChildViewAt(int position) {
		return findViewWithTag("rl" + position);
	}
}
