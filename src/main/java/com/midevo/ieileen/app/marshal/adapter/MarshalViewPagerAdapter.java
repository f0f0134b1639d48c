/*
 * A pager adapter over a list of BigPageInfo. For each position it wraps either a ReaderTextView
 * for text pages or a MarshalImageView for all other pages in a full-size RelativeLayout. It
 * records the inner view by position so findViewFromObject can return it. destroyItem removes that
 * record. Because getItemPosition returns POSITION_NONE, every page is rebuilt after
 * notifyDataSetChanged, and setBigPageInfoList swaps the list and starts a fresh map.
 */
package com.midevo.ieileen.app.marshal.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.midevo.ieileen.app.marshal.model.BigPageInfo;
import com.midevo.ieileen.app.marshal.view.MarshalImageView;
import com.midevo.ieileen.app.marshal.view.ReaderTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Description:遗稿界面适配器 <br>
 */

public class MarshalViewPagerAdapter extends PagerAdapter{

    @Override
    public void destroyItem(View container, int position, Object object){
        // Drops the map entry for this position so findViewFromObject returns null for pages that
        // have been destroyed.
        mViews.remove(Integer.valueOf(position));
        ((ViewPager)container).removeView((View)object);
    }

    ArrayList<BigPageInfo> bigPageInfoList;

    public MarshalViewPagerAdapter(ArrayList<BigPageInfo> bigPageInfoList){
        this.bigPageInfoList = bigPageInfoList;
    }

    @Override
    public int getCount(){
        return bigPageInfoList.size();
    }

    @Override
    public Object instantiateItem(View container, int position){
        RelativeLayout relativeLayout = new RelativeLayout(ActivityMain.getInstance());

        try{
            // Only PAGETYPE_TEXT selects the text reader; any other type is shown as an image
            // page.
            if(bigPageInfoList.get(position).getPageType() == BigPageInfo.PAGETYPE_TEXT){
                ReaderTextView readerTextView = new ReaderTextView(ActivityMain.getInstance());
                readerTextView.setBigPageInfo(bigPageInfoList.get(position));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                relativeLayout.addView(readerTextView, params);
                ((ViewPager)container).addView(relativeLayout);
                setObjectForPosition(readerTextView, position);
            }
            else{
                MarshalImageView marshalImageView = new MarshalImageView(ActivityMain.getInstance());
                marshalImageView.setBigPageInfo(bigPageInfoList.get(position));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                relativeLayout.addView(marshalImageView, params);
                ((ViewPager)container).addView(relativeLayout);
                setObjectForPosition(marshalImageView, position);
            }
        }
        catch(JSONException e){
            // The stack trace is printed and the layout is still returned.
            e.printStackTrace();
        }

        return relativeLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object){
        return view == object;
    }

    @Override
    public int getItemPosition(Object object){

        // Marks every existing page as changed, so the pager destroys and re-instantiates pages
        // after each data change.
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Maps a position to the inner reader or image view, not to the wrapping layout that the pager
     * holds.
     */
    private HashMap<Integer, View> mViews = new HashMap<>();

    public void setObjectForPosition(View view, int position){
        mViews.put(position, view);
    }

    public View findViewFromObject(int position){
        return mViews.get(position);
    }

    public void setBigPageInfoList(ArrayList<BigPageInfo> bigPageInfoList){
        this.bigPageInfoList = bigPageInfoList;
        // A new map is created so views of the old list cannot be returned for positions in the
        // new one.
        mViews = new HashMap<>();
    }
}
