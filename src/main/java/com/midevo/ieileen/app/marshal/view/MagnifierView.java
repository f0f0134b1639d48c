/*
 * Draws a circular magnifier over the screen. setContentView snapshots a given view at screen
 * size, enlarges it by FACTOR and wraps it in an oval ShapeDrawable shader. moveTo then shifts
 * that shader and the oval's bounds to follow a touch point and asks for a redraw. onDraw paints
 * the frame bitmap centred on the stored point and the lens inside it; until setContentView has
 * run the lens is null and only the frame is drawn. Each constructor call resets the static RADIUS
 * and WIDTH_MAGNIFIER, which every instance shares.
 */
package com.midevo.ieileen.app.marshal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.ScreenUtils;

public class MagnifierView extends View {
    
    
    private Matrix matrix = new Matrix();
    int x;
    int y;
    public Context context;
    private static final float FACTOR = 1.2f; // 放大系数
    /**
     * Half the frame bitmap's width, recomputed by every constructor; a 200 px wide frame gives
     * 100.
     */
    private static int RADIUS; // 放大的半径
    private static int WIDTH_MAGNIFIER; // 放大边框宽度
    private ShapeDrawable drawable; // 用于裁剪图片
    private Bitmap magnifierBackBitmap;

    public MagnifierView(Context context) {
        super(context);
        this.context = context ;
        magnifierBackBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ieileen_magnifierview);
        RADIUS = magnifierBackBitmap.getWidth() / 2;
        WIDTH_MAGNIFIER = ScreenUtils.dp2px(5);
    }

    
    public void setContentView(View view){
        // 将用户的view转换成bitmap
        Bitmap bmp = convertViewToBitmap(view, ScreenUtils.getScreenWidthPixel(), ScreenUtils.getScreenHeightPixel());
        // Scaling the whole snapshot by 1.2 puts a screen pixel at x at 1.2·x inside the shader;
        // CLAMP repeats the edge pixels wherever the lens reaches past the image.
        BitmapShader renderer = new BitmapShader(Bitmap.createScaledBitmap(
                bmp, (int) (bmp.getWidth() * FACTOR), (int) (bmp
                        .getHeight() * FACTOR), true),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setShader(renderer);
        // These bounds are only a starting value; moveTo replaces them on every call.
        drawable.setBounds(0, 0, RADIUS, RADIUS);
    }
    

    // 根据手动滑动的位置，设置放大镜放大的区域
    public void moveTo(float touchX, float touchY) {
        x = (int) touchX;
        // The centre sits RADIUS above the finger. With RADIUS 100 and a touch at (300, 500): x =
        // 300, y = 400, moveX = 100 − 360 = −260, moveY = −480, and the lens spans 200+W to 400−W
        // across and 300+W to 500−W down, W being WIDTH_MAGNIFIER.
        y = (int) (touchY - RADIUS);
        matrix = new Matrix();
        float moveX = RADIUS - x * FACTOR;
        float moveY = -y * FACTOR;
        matrix.setTranslate(moveX, moveY);
        
        if(drawable!=null){
            drawable.getPaint().getShader().setLocalMatrix(matrix);
            // Insetting by WIDTH_MAGNIFIER on every side leaves a ring of the frame bitmap visible
            // around the lens.
            drawable.setBounds(x - RADIUS + WIDTH_MAGNIFIER, y - RADIUS
                    + WIDTH_MAGNIFIER, x + RADIUS - WIDTH_MAGNIFIER, y
                    + RADIUS - WIDTH_MAGNIFIER);
        }

        invalidate();
    }
    
    

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame is 2·RADIUS wide, so this offset centres it on (x, y); it is drawn first so
        // the lens covers its middle.
        canvas.drawBitmap(magnifierBackBitmap, x - RADIUS, y - RADIUS, null);
        if(drawable!=null){
            drawable.draw(canvas);
        }
    }
    
    
    /** 
     * 将一个view转换为bitmap图 
     * bmWidth和bmHeight是生成的bitmap的尺寸（像素数值） 
     */  
     public Bitmap convertViewToBitmap(View currentView,int bmWidth,int bmHeight){  
        // The view draws at its current layout size, and any area it does not cover stays
        // transparent.
        Bitmap bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(bitmap);  
        currentView.draw(canvas);  
        return bitmap;  
    }  
  
    
    /**
     * 根据传递进来的View 生成对应的bitmap
     * */
    Bitmap getViewBitmap(View v) {  
        // Clearing focus and pressed state keeps those highlights out of the captured image.
        v.clearFocus();  
        v.setPressed(false);  
  
        boolean willNotCache = v.willNotCacheDrawing();  
        v.setWillNotCacheDrawing(false);  
  
        int color = v.getDrawingCacheBackgroundColor();  
        // The cache is built on a zero background; if a non-zero colour was set before, any cache
        // drawn with it is discarded first.
        v.setDrawingCacheBackgroundColor(0);  
  
        if (color != 0) {  
            v.destroyDrawingCache();  
        }  
        v.buildDrawingCache();  
        Bitmap cacheBitmap = v.getDrawingCache();  
        if (cacheBitmap == null) {  
            return null;  
        }  
  
        // The result is taken from the cache before destroyDrawingCache runs, then the caching
        // flag and background colour saved above are put back.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);  
  
        v.destroyDrawingCache();  
        v.setWillNotCacheDrawing(willNotCache);  
        v.setDrawingCacheBackgroundColor(color);  
  
        return bitmap;  
    }
}
