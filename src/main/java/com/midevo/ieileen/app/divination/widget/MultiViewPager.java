package com.midevo.ieileen.app.divination.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager whose pages are narrower than the pager, so the neighbouring pages show at both
 * sides: an eighth of the screen width is left as unclipped padding on each side.
 */
public class MultiViewPager extends ViewPager {

    public MultiViewPager(Context context) {
        this(context, null);
    }

    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = getResources().getDisplayMetrics().widthPixels / 8;
        setPadding(padding, 0, padding, 0);
        setClipToPadding(false);
        setClipChildren(false);
        setPageMargin(padding / 4);
        setOffscreenPageLimit(2);
    }
}
