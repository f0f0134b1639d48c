/*
 * An ImageView that draws a soft black shadow behind its displayed image, shaped to the area the
 * drawable actually covers rather than the view bounds. init switches to a software layer, which
 * BlurMaskFilter needs, and reserves 3 dp of bottom padding. Each draw works out the drawable's
 * screen area from the image matrix, converts it to view-local coordinates, and draws the shadow
 * path before the image.
 */
package com.midevo.ieileen.app.gallery.widget;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.midevo.ieileen.app.gallery.animation.ImageViewAnimation;
import com.midevo.ieileen.app.gallery.util.MyUtils;

public class ShadowImageView extends ImageView{
    Paint paint;
    BlurMaskFilter blurMaskFilter;
    Path shadowPath;
    private boolean showShadow = true;

    public ShadowImageView(Context context){
        super(context);
        
        init();
    }

    public ShadowImageView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);

        init();
    }

    private void init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setPadding(0, 0, 0, MyUtils.dip2px(getContext(), 3));

        paint=new Paint();
        shadowPath=new Path();
        // With an OUTER blur only the 8 dp halo outside the path is painted, not the black fill
        // inside it.
        blurMaskFilter=new BlurMaskFilter(MyUtils.dip2px(getContext(),8), BlurMaskFilter.Blur.OUTER);
        paint.setColor(Color.argb(255, 0, 0, 0));
        paint.setMaskFilter(blurMaskFilter);
    }

    @Override
    protected void onDraw(Canvas canvas){
        if(showShadow){
            drawShadowPath(canvas);
        }
        // The shadow is drawn first so the image covers it.
        super.onDraw(canvas);
    }

    public void drawShadowPath(Canvas canvas){
        shadowPath.reset();
        Rect rect = getRect();
        // With no drawable, getRect returns null and no shadow is drawn.
        if(rect!=null){
            // Draws a five-point outline inset 8 dp from the left, 7 dp from the right and 10 dp
            // from the top. Its bottom edge rises to 6 dp above the bottom at the centre, against
            // 4 dp at the corners, so the halo shows most at the lower corners.
            shadowPath.moveTo(rect.left + MyUtils.dip2px(getContext(), 8), rect.top+MyUtils.dip2px(getContext(), 10));
            shadowPath.lineTo(rect.left + MyUtils.dip2px(getContext(), 8), rect.bottom-MyUtils.dip2px(getContext(), 4));
            shadowPath.lineTo((rect.left + rect.right) / 2, rect.bottom-MyUtils.dip2px(getContext(),6));
            shadowPath.lineTo(rect.right-MyUtils.dip2px(getContext(),7), rect.bottom-MyUtils.dip2px(getContext(), 4));
            shadowPath.lineTo(rect.right-MyUtils.dip2px(getContext(), 7), rect.top+MyUtils.dip2px(getContext(), 10));
            shadowPath.close();
            canvas.drawPath(shadowPath, paint);
        }
    }

    Rect getRect(){
        Rect rect = new Rect();
        int[] realLocation = new int[2];
        getLocationOnScreen(realLocation);

        ImageViewAnimation.ImageViewLocation drawableLocation = getImageViewLocation(this);
        if(drawableLocation!=null){
            // Subtracting the view's own screen position gives local coordinates, and adding 0.5
            // rounds non-negative values. For example, a drawable at screen x 120.6 in a view at
            // 100 gives left 21.
            rect.left= (int) (drawableLocation.getX() - realLocation[0] + 0.5);
            rect.top= (int) (drawableLocation .getY() - realLocation[1] + 0.5);
            rect.right= (int) (drawableLocation.getX() - realLocation[0] + drawableLocation.getWidth() + 0.5);
            rect.bottom= (int) (drawableLocation.getY() - realLocation[1] + drawableLocation.getHeight() + 0.5);
        }else{
            rect = null;
        }

        return rect;
    }

    //用于无视getScaleType影响获取ImageView显示范围
    public static ImageViewAnimation.ImageViewLocation getImageViewLocation(ImageView imageView){
        ImageViewAnimation.ImageViewLocation imageViewLocation = new ImageViewAnimation.ImageViewLocation();

        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // The drawable's bounds give its unscaled size, and the image matrix gives its scale
            // and offset inside the view.
            int dwidth = imageView.getDrawable().getBounds().width();
            int dheight = imageView.getDrawable().getBounds().height();
            Matrix m = imageView.getImageMatrix();
            float[] values = new float[10];
            m.getValues(values);
            // Indices 0 and 4 hold the x and y scale, and 2 and 5 hold the x and y translation.
            // For example, a 400×300 drawable at scale 0.5 covers 200×150.
            float sx = values[0];
            float sy = values[4];
            int cwidth = (int) (dwidth * sx);
            int cheight = (int) (dheight * sy);

            imageViewLocation.setWidth(cwidth);
            imageViewLocation.setHeight(cheight);

            int[] currentLocation = new int[2];
            imageView.getLocationOnScreen(currentLocation);
            // The matrix offset is added to the view's screen position to give the drawable's
            // top-left on screen.
            float cx = currentLocation[0] + values[2];
            float cy = currentLocation[1] + values[5];

            imageViewLocation.setX(cx);
            imageViewLocation.setY(cy);
        }else{
            imageViewLocation = null;
        }
        return imageViewLocation;
    }

    public boolean isShowShadow() {
        return showShadow;
    }

    /**
     * showShadow is read in onDraw, so a change shows on the next draw.
     */
    public void setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
    }
}
