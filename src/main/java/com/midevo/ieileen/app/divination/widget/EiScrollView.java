/*
 * A ScrollView subclass that adds no behaviour: each constructor forwards its arguments to the
 * matching ScrollView constructor.
 */
package com.midevo.ieileen.app.divination.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class EiScrollView extends ScrollView {
    
    public EiScrollView(Context context) {
        super(context);
    }

    public EiScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EiScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This ScrollView constructor exists only from Lollipop, hence the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EiScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
