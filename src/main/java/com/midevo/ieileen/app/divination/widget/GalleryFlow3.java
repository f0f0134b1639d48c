/*
 * Scales each Gallery card by its distance from the content centre through a static matrix
 * transformation. A card is full size at the centre, shrinks linearly to 0.85 at half the width
 * away, and gets no smaller beyond that.
 */
package com.midevo.ieileen.app.divination.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Horizontally scrolling row of cards. The selected card sits in the centre at full size and the
 * others shrink a little with their distance from the centre.
 */
public class GalleryFlow3 extends Gallery {

    private static final float MIN_SCALE = 0.85f;

    public GalleryFlow3(Context context) {
        this(context, null);
    }

    public GalleryFlow3(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.galleryStyle);
    }

    public GalleryFlow3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without this, Gallery never calls getChildStaticTransformation.
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        int childCenter = child.getLeft() + child.getWidth() / 2;
        // Example with width 1000 and no padding: a child centred at 750 is 250 away, so scale = 1
        // - 0.15 × 2 × 250 / 1000 = 0.925. At 500 away it reaches 0.85. The max(1, width) term
        // avoids dividing by zero before layout.
        float scale = Math.max(MIN_SCALE,
                1f - (1f - MIN_SCALE) * 2 * Math.abs(center - childCenter) / Math.max(1, getWidth()));
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        Matrix matrix = t.getMatrix();
        matrix.setScale(scale, scale, child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }
}
