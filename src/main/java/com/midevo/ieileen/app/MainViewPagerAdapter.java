/*
 * Turns an array of picture names into pages of a MainKKViewPager. instantiateItem builds each
 * page, adds it to the container and registers it with the pager by position. The page view itself
 * is the key object, which is why isViewFromObject compares by identity and destroyItem removes
 * the key directly. The click handler reads the pager's current item at tap time, so whether a tap
 * scrolls or reports depends on where the pager stands then, not when the page was built.
 */
package com.midevo.ieileen.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.midevo.ieileen.app.common.utils.FileUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Home carousel: one card per picture name (SD card copy first, else the asset). A page is as wide
 * as the pager and its picture takes the middle 56 %, the width one page step covers with the
 * pager's -0.44 * width margin. Tapping the current card reports its position; tapping a
 * neighbour scrolls it to the middle.
 */
@SuppressWarnings("deprecation")
public class MainViewPagerAdapter extends PagerAdapter {

    private MainKKViewPager viewPager;
    private Context context;
    private String[] data;
    private Display display;
    private OnItemClickListener onItemClickListener;

    public MainViewPagerAdapter(MainKKViewPager viewPager, Context context, String[] data, Display display) {
        this.viewPager = viewPager;
        this.context = context;
        this.data = data;
        this.display = display;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        FrameLayout page = new FrameLayout(context);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        // When no stream comes back the image view stays empty, but the page is still added, so
        // page positions stay in step with the data array.
        InputStream is = FileUtil.getFileInputStream(context, data[position]);
        if (is != null) {
            // The picture is decoded at full size before the stream is closed; a failure to close
            // is only logged.
            imageView.setImageBitmap(BitmapFactory.decodeStream(is));
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured per page, so the check compares this page's own index with
                // the pager's current one.
                if (position != viewPager.getCurrentItem()) {
                    viewPager.setCurrentItem(position);
                } else if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        // The width comes from the whole display, not the container: on a 1080 px wide display it
        // is (int)(1080 * 0.56) = 604 px, and adjustViewBounds lets the height follow the bitmap's
        // aspect ratio.
        page.addView(imageView, new FrameLayout.LayoutParams((int) (display.getWidth() * 0.56f),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container.addView(page);
        // The pager is given each page with its index; this same page object is returned as the
        // key that isViewFromObject and destroyItem later receive.
        viewPager.setObjectForPosition(page, position);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }
}
