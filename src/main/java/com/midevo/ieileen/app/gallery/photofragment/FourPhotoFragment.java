/*
 * Shows a group of four photos at one shared size inside a pull-to-go-back scroll view, with the
 * group's text paragraphs under them. onCreateView inflates the scroll shell and the four-photo
 * content, and collects the image views, back view, content layout and text view. It then runs
 * initView, which sizes the images from the first loaded bitmap and wires the back actions.
 * resetBitmapList loads the bitmaps from the current group in PhotoInfoActivity, and they must be
 * in place before the view is created. share loads a separate share image and opens ShareActivity.
 */
package com.midevo.ieileen.app.gallery.photofragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVAnalytics;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.object.BeautifulParagraph;
import com.midevo.ieileen.app.gallery.widget.BeautifulTextView;
import com.midevo.ieileen.app.gallery.widget.pullToBackScrollView.XScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FourPhotoFragment extends PhotoFragment{
    /**
     * 每一个图片的宽度屏幕宽度的比例
     */
    private static float imageWidthF = 0.43f;
    private void initView(){
        for (int i=0;i<imageViewList.size();i++){
            initImageView(imageViewList.get(i),i);
        }
        initPhotoInfoBTextView();
        initScrollView();
        initImageViews();
        initBackView();
    }
    private void initBackView(){
        // This click and onRefresh in initScrollView end in the same onBackClick call, and both do
        // nothing when no listener is set.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackClickListener !=null){
                    onBackClickListener.onBackClick();
                }
            }
        });
    }
    /**
     * 调整四张图片的大小并且考虑宝贝说话的位置关系
     */
    private void initImageViews(){
        // All four images get the same size, taken from the first bitmap's aspect ratio, so
        // bitmapList must already hold a bitmap at index 0. Example: a 464-pixel width and an
        // 800x600 first bitmap give a height of (int)(464 * 600 / 800) = 348.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm=(WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth=dm.widthPixels;
        int imageWidth = (int)(screenWidth*imageWidthF);
        int imageHeight = (int)((float)imageWidth*bitmapList.get(0).getHeight()/bitmapList.get(0).getWidth());
        RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams)imageViewList.get(0).getLayoutParams();
        params0.width = imageWidth;
        params0.height = imageHeight;
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)imageViewList.get(1).getLayoutParams();
        params1.width = imageWidth;
        params1.height = imageHeight;
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)imageViewList.get(2).getLayoutParams();
        params2.width = imageWidth;
        params2.height = imageHeight;
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)imageViewList.get(3).getLayoutParams();
        params3.width = imageWidth;
        params3.height = imageHeight;
        //考虑宝贝说话的位置 如果需要图片较短,图片应该考生上下剧中
        contentLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measuring with UNSPECIFIED specs gives the content's natural height, free of any parent
        // constraint.
        int contentLayoutHeight =  contentLayout.getMeasuredHeight();
        // When the content is shorter than contentHeight, the layout is stretched to contentHeight
        // + 2. When it is also shorter than contentHeight minus two top margins, the first image
        // is pushed down by half the gap. Example: contentHeight 1500, measured height 1000 and a
        // 20-pixel margin dimension give 1000 < 1460, so topMargin = 250.
        if(contentLayoutHeight <contentHeight) {
            contentLayout.getLayoutParams().height = contentHeight + 2;
            if(contentLayoutHeight < (contentHeight - 2* getResources().getDimension(R.dimen.gallery_photoinfo_photoLayout_marginTop)) ) {
                params0.topMargin = (contentHeight - contentLayoutHeight) / 2;
            }
        }
    }

    private void initScrollView(){
        // onPull fades the back view as the pull grows, so yPercent 0.25 gives alpha 0.75.
        // onRelease restores full alpha, and onRefresh goes back the same way the back view does.
        scrollView.setIXScrollViewListener(new XScrollView.IXScrollViewListener() {
            @Override
            public void onRefresh() {
                if (onBackClickListener !=null){
                    onBackClickListener.onBackClick();
                }
            }
            @Override
            public void onPull(float yPercent) {
                backView.setAlpha(1-yPercent);
            }
            @Override
            public void onRelease() {
                alphaViewToFull(backView);
            }
        });
    }

    private void initPhotoInfoBTextView(){
        photoInfoBTextView.setTextSize(PhotoInfoActivity.getPhotoInfoTextSize());
        photoInfoBTextView.setParagraphList(paragraphList);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The scroll shell and the four-photo content are inflated separately, and the content is
        // attached with scrollView.setView. Every lookup below searches the content view, not the
        // shell.
        View rootView = inflater.inflate(R.layout.gallery_photoinfo_scrollview, null);
        scrollView = (XScrollView) rootView.findViewById(R.id.scrollView);
        View scrollViewChildView = inflater.inflate(R.layout.gallery_photoinfo_four, null);
        imageViewList = new ArrayList<ImageView>();
        imageViewList.add((ImageView)scrollViewChildView.findViewById(R.id.imageView0));
        imageViewList.add((ImageView)scrollViewChildView.findViewById(R.id.imageView1));
        imageViewList.add((ImageView)scrollViewChildView.findViewById(R.id.imageView2));
        imageViewList.add((ImageView)scrollViewChildView.findViewById(R.id.imageView3));
        backView = scrollViewChildView.findViewById(R.id.backView);
        contentLayout = scrollViewChildView.findViewById(R.id.contenLayout);
        photoInfoBTextView = (BeautifulTextView) scrollViewChildView.findViewById(R.id.photoInfoBTextView);
        scrollView.setView(scrollViewChildView);
        // initView needs every field above assigned and bitmapList already loaded.
        initView();
        return rootView;
    }
    @Override
    public void setParagraphList(ArrayList<BeautifulParagraph> paragraphList) {
        super.setParagraphList(paragraphList);
        // Before onCreateView has found the text view, only the superclass call runs;
        // initPhotoInfoBTextView later hands paragraphList to the view.
        if (photoInfoBTextView!=null){
            photoInfoBTextView.setParagraphList(paragraphList);
        }
    }
    @Override
    protected void resetBitmapList() {
        // With no attached activity nothing changes and the old bitmaps are kept. Otherwise the
        // old bitmaps are recycled before the list is replaced, and one entry is loaded for each
        // photo of the group at groupPosition, in photo order.
        if (getActivity()!=null) {
            if (bitmapList!=null){
                for (int i=0; i<bitmapList.size(); i++) {
                    if (bitmapList.get(i) != null) bitmapList.get(i).recycle();
                }
            }
            bitmapList = new ArrayList<Bitmap>();
            // A bitmap whose read throws stays as null, so every photo keeps its index.
            for (int i = 0; i < PhotoInfoActivity.getInstance().photoGroupList.get(groupPosition).getPhotoCount(); i++) {
                String imgFilePath = PhotoInfoActivity.getInstance().getPhotoFilePath(groupPosition, i);
                InputStream is = FileUtil.getFileInputStream(getActivity(), imgFilePath);
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapUtils.createBitmapFromInputStream(is, 2);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bitmapList.add(bitmap);
            }
        }
    }

    @Override
    public void share() {
        // The share image path is looked up per group, not taken from the photos shown on the
        // page. An IOException in the try block prints its stack trace, and no share screen opens.
        InputStream is = FileUtil.getFileInputStream(getActivity(), PhotoInfoActivity.getInstance().getPhotoShareFilePath(groupPosition));
        Bitmap bitmap;
        try {
            bitmap = BitmapUtils.createBitmapFromInputStream(is,1);
            is.close();
            Intent intent = new Intent(getActivity(),ShareActivity.class);
            intent.putExtra("shareType", 32);
            // Title and content come from remote config parameters and fall back to string
            // resources when a parameter is null.
            String title = AVAnalytics.getConfigParams(getActivity(), "gallery_share_wx_title");
            String content = AVAnalytics.getConfigParams(getActivity(), "gallery_share_wx_content");
            if (title==null){
                title =  getString(R.string.gallery_share_title);
            }
            if (content==null){
                content =  getString(R.string.gallery_share_content);
            }
            intent.putExtra("tag", "gallery");
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("targetUrl", "url");
            // The bitmap reaches ShareActivity through its static setter rather than as an intent
            // extra.
            ShareActivity.setShareImg(bitmap);
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause pair page start and page end under the same page name.
        MobclickAgent.onPageStart( "FourPhotoFragment" );
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd( "FourPhotoFragment" );
    }
}
