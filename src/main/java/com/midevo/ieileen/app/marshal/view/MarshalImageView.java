/*
 * Shows one book page as an image with a caption under it, both loaded from the BigPageInfo passed
 * to setBigPageInfo, and uses taps on the page to toggle ActivityMain's top and bottom menus.
 * onTouchEvent records where a touch began and, on release, marks it as a drag if it moved more
 * than 5 dp on either axis. The framework delivers the click from inside super.onTouchEvent on
 * ACTION_UP, so that mark is already set when onClick reads it. onClick also drops taps that come
 * within 500 ms of the last handled one.
 */
package com.midevo.ieileen.app.marshal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.utils.ScreenUtils;
import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.midevo.ieileen.app.marshal.model.BigPageInfo;
import com.midevo.ieileen.app.marshal.model.NovelReadProgress;
import com.midevo.ieileen.app.marshal.utils.MarshalUtil;

import java.io.IOException;
import java.io.InputStream;

public class MarshalImageView extends RelativeLayout  implements View.OnClickListener{
    
   
    /**
     * Half the display density, so a 400 px wide image on a density-3 screen is shown 600 px wide
     * (400 × 1.5).
     */
    private static float proportion = IEileenApplication.getInstance().getResources().getDisplayMetrics().density/2;    // 图片缩放大小
    private ImageView imageView ;
    private TextView textView ;
    private BigPageInfo bigPageInfo ;
    /**
     * Time of the last click that toggled the menus, compared against by onClick for the 500 ms
     * gap.
     */
    long lastClickTime ;
    /**
     * Set in onTouchEvent when the touch moved too far to count as a tap, and read by onClick.
     */
    boolean donotHandleClickAction = false ;
    private float actionDownX = 0;
    private float actionDownY = 0;
    

    public MarshalImageView(Context context) {
        super(context);
        View rootView = inflate(context, R.layout.marshal_image, this) ;
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        textView = (TextView)  rootView.findViewById(R.id.textView);
        setOnClickListener(this);
    }

    private void initTextView(){
        // The caption follows the reader's scan mode: getText for ScanMode_VerticalCH, getEnText
        // for every other mode.
        if(ActivityMain.getInstance().novelReadProgress.getScanMode()==NovelReadProgress.ScanMode_VerticalCH){
            textView.setText(bigPageInfo.getImageInfo().getText());
        }else {
            textView.setText(bigPageInfo.getImageInfo().getEnText());
        }
    
    }
    
    private void initImageView(){
        InputStream inputStream;
        // A read error (IOException) or a file that does not decode leaves the image and the
        // caption width unchanged.
        try {
            inputStream = FileUtil.getFileInputStream(ActivityMain.getInstance(), bigPageInfo.getFileName());
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // The stream is closed before the null check, so a file that does not decode still
            // releases it.
            inputStream.close();
            if (bitmap == null) {
                return;
            }
        
            // 设置imageView的尺寸
            LayoutParams parameter = (LayoutParams) imageView.getLayoutParams();
            // Both sides are scaled by proportion, and the caption is then given the same width so
            // it wraps to the image.
            parameter.width = (int)( bitmap.getWidth() * proportion);
            parameter.height = (int)( bitmap.getHeight() * proportion);
             
            imageView.setImageBitmap(bitmap);
            
            // 设置TextView的宽度
            textView.getLayoutParams().width = parameter.width;
            
           
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    
    public BigPageInfo getBigPageInfo() {
        return bigPageInfo;
    }


    /**
     * bigPageInfo must not be null, because both init methods read from it. The image is loaded
     * first because it sets the caption's width, and the caption text comes after.
     */
    public void setBigPageInfo(BigPageInfo bigPageInfo) {
        this.bigPageInfo = bigPageInfo;
        
        initImageView();
        initTextView();
    }


    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis(); 
        if(!donotHandleClickAction){
            // Clicks within 500 ms of the last handled click are ignored. lastClickTime starts at 0,
            // so the first click always passes.
            if(clickTime - lastClickTime>500){
                // 点击显示或者隐藏底部的菜单
                if(ActivityMain.getInstance().layout_bottom.getPaddingBottom()<0){
                    ActivityMain.getInstance().refreshLayoutBottom(1 , null);
                    if(MarshalUtil.checkIsBookMarkPage(ActivityMain.bigPageInfoList.get(ActivityMain.getInstance().marshalViewPager.getCurrentItem()))!=null){
                        ActivityMain.getInstance().refreshLayoutTop(1);
                    }
                    else{
                        ActivityMain.getInstance().refreshLayoutTop(2);
                    }
                }else{
                    ActivityMain.getInstance().refreshLayoutBottom(2 , null);
                    if(MarshalUtil.checkIsBookMarkPage(ActivityMain.bigPageInfoList.get(ActivityMain.getInstance().marshalViewPager.getCurrentItem()))!=null){
                        ActivityMain.getInstance().refreshLayoutTop(3);
                    }else
                    {
                        ActivityMain.getInstance().refreshLayoutTop(4);
                    }
                }
                
                lastClickTime = clickTime ;
            }
        }
    }
    
    
    
   
    /*
     * 判断触摸是否为单击
     * */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reset on each event, so a flag left by an earlier drag cannot block a later tap.
        donotHandleClickAction = false ;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            actionDownX = event.getX();
            actionDownY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
            // 判断是否手指滑动了，如果偏移了5个dp，则不是一个点击事件
            if (Math.abs(ScreenUtils.px2dp(actionDownX - event.getX())) > 5
                    || Math.abs(ScreenUtils
                            .px2dp(actionDownY - event.getY())) > 5) {
                donotHandleClickAction = true;
            }
            break;

        }
        // Passing the event on keeps the normal click detection, which ends in onClick.
        return super.onTouchEvent(event);
    }
}
