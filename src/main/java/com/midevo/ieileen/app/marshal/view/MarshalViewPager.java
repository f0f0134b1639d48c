/*
 * A ViewPager whose paging can be switched off: while the flag is cleared, both touch hooks return
 * false and never pass the event on to ViewPager, so no drag is intercepted and no page turns.
 */
package com.midevo.ieileen.app.marshal.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 阅读翻页: a ViewPager whose paging is locked while a text selection or its popup is active.
 */
public class MarshalViewPager extends ViewPager {

    /**
     * Starts true; a scrollDisabled call keeps the pager locked until a later scrollEnabled call.
     */
    private boolean isScrollEnabled = true;

    public MarshalViewPager(Context context) {
        super(context);
    }

    public MarshalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void scrollDisabled() {
        isScrollEnabled = false;
    }

    public void scrollEnabled() {
        isScrollEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && stops early, so while paging is off ViewPager's own drag tracking never sees any
        // part of the gesture.
        return isScrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isScrollEnabled && super.onTouchEvent(event);
    }
}
