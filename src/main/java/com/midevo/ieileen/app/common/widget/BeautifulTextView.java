/*
 * Sets up a TextView whose three constructors all run initView, so every way of building it gets
 * the same look: font padding switched off, the application's shared typeface when one exists, and
 * an anti-aliased, subpixel-positioned paint.
 */
package com.midevo.ieileen.app.common.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.midevo.ieileen.app.IEileenApplication;

public class BeautifulTextView extends TextView {

    public BeautifulTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public BeautifulTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BeautifulTextView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        this.setIncludeFontPadding(false);
        IEileenApplication app = IEileenApplication.getInstance();
        // A null application instance or a null font skips setTypeface, leaving the default
        // typeface in place.
        Typeface tf = app == null ? null : app.getTypeFaceSiYuan();
        if (tf != null) { //修改字体
            this.setTypeface(tf);
        }

        Paint tp = this.getPaint();
        tp.setAntiAlias(true);
        tp.setStrokeMiter(3.0f);
        tp.setStrokeWidth(3.0f);
        tp.setStrokeJoin(Paint.Join.ROUND);
        tp.setSubpixelText(true);
    }


}
