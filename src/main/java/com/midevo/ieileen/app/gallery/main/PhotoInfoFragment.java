/*
 * Shows a swipeable pager of photo groups with a one-based position counter, a total count and a
 * share button. The groups come from PhotoInfoActivity's photoGroupList. createPhotoFragment
 * builds the page for a position, choosing a PhotoFragment subtype by photo count and loading that
 * page's paragraph text from a JSON file. onCreateView must run before initImages, because
 * initImages writes to the views found there and creates the adapter. A page-change listener
 * passes drag offsets to the two visible pages and lets them release and reset when the pager
 * settles. The constructor stores each new instance in a static field for global access.
 */
package com.midevo.ieileen.app.gallery.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.utils.ScreenUtils;
import com.midevo.ieileen.app.gallery.object.BeautifulParagraph;
import com.midevo.ieileen.app.gallery.photofragment.ESinglePhotoFragment;
import com.midevo.ieileen.app.gallery.photofragment.FourPhotoFragment;
import com.midevo.ieileen.app.gallery.photofragment.PhotoFragment;
import com.midevo.ieileen.app.gallery.photofragment.SinglePhotoFragment;
import com.midevo.ieileen.app.gallery.photofragment.TwoPhotoFragment;
import com.midevo.ieileen.app.gallery.widget.BeautifulTextView;
import com.midevo.ieileen.app.gallery.widget.PhotoPagerAdapter;
import com.midevo.ieileen.app.gallery.widget.PhotoViewPager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoInfoFragment extends Fragment{

    //UI
    private TextView positionTextView;
    private TextView sumTextView;
    private PhotoViewPager photoViewPager;
    private PhotoPagerAdapter photoPagerAdapter;
    private View shareBtn;
    private View photoInfoShadowImageView;

    /**
     * Zero-based index of the shown group. It is set by onPageSelected and setGroupPosition, and
     * initPhotoViewPager applies it to the pager.
     */
    private int groupPosition;

    /**
     * The only group position whose single-photo page uses ESinglePhotoFragment instead of
     * SinglePhotoFragment.
     */
    public static final int PHOTOGROUP_EXCEPTION = 39;

    private static float photoInfoTextSize = 0;
    private static float photoInfoWidth = 0;
    private static float photoInfoLineSpace = 0;
    /**
     * getInstance returns the most recently constructed fragment, whether or not its view has been
     * created.
     */
    public PhotoInfoFragment() {
        instance = this;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.gallery_photoinfo_main,null);
        positionTextView = (TextView) root.findViewById(R.id.postionTextView);
        sumTextView = (TextView) root.findViewById(R.id.sumTextView);
        photoViewPager = (PhotoViewPager) root.findViewById(R.id.photoViewPager);
        shareBtn = root.findViewById(R.id.shareBtn);
        photoInfoShadowImageView = root.findViewById(R.id.photoInfoShadowImageView);

        // paint is reached through the class, so it is static and shared. The typeface and flags
        // set here therefore apply to every BeautifulTextView that draws with it.
        BeautifulTextView.paint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/SourceHanSansCN-Normal.otf"));
        BeautifulTextView.paint.setAntiAlias(true);
        BeautifulTextView.paint.setSubpixelText(true);
        initShareBtn();
        return root;
    }

    /**
     * Call only after onCreateView. Each call replaces the adapter with a new one.
     */
    public void initImages(){
        initPositionTextView();
        initSumTextView();
        initPhotoViewPager();
    }

    private void initPhotoViewPager(){
        FragmentManager fragmentManager = getChildFragmentManager();
        photoPagerAdapter = new PhotoPagerAdapter(fragmentManager);
        photoViewPager.setAdapter(photoPagerAdapter);
        // Passing false jumps straight to the stored group without a scroll animation.
        photoViewPager.setCurrentItem(groupPosition, false);

        photoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Lets onPageScrolled act only while a finger drags the pager, not during settling or
            // programmatic jumps.
            int pageScrollState = ViewPager.SCROLL_STATE_IDLE;

            boolean dragToRight = true;
            PhotoFragment leftFragment;
            PhotoFragment rightFragment;

            @Override

            public void onPageSelected(int position) {
                groupPosition = position;
                // Keeps the activity's group position in step with the pager.
                PhotoInfoActivity.getInstance().setGroupPosition(position);
                positionTextView.setText((position + 1) + "");
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if (pageScrollState != ViewPager.SCROLL_STATE_DRAGGING) return;

                // 调用 onDrag 方法
                dragToRight = position < photoViewPager.getCurrentItem();
                // Page position is on the left of the visible pair and position + 1 on the
                // right. Either can be null if the adapter has not created it yet.
                leftFragment = photoPagerAdapter.getFragment(position);
                rightFragment = photoPagerAdapter.getFragment(position + 1);
                if (leftFragment != null) {
                    leftFragment.onDrag(dragToRight, positionOffset);
                }
                if (rightFragment != null) {
                    rightFragment.onDrag(dragToRight, positionOffset);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                this.pageScrollState = state;

                // Only the settling state triggers release. The pages released are those stored by
                // the last drag callback.
                if (state != ViewPager.SCROLL_STATE_SETTLING) return;

                if (leftFragment != null) {
                    leftFragment.onRelease();
                    leftFragment.reset();
                }
                if (rightFragment != null) {
                    rightFragment.onRelease();
                    rightFragment.reset();
                }

            }
        });
    }

    /**
     * Photo counts other than 1, 2 and 4 leave the page null, which is returned without setup.
     * position must index photoGroupList. The height is read from the pager as currently laid out.
     */
    public PhotoFragment createPhotoFragment(int position){

        PhotoFragment photoFragment = null;

        int photoCount = PhotoInfoActivity.getInstance().
                photoGroupList.get(position).getPhotoCount();

        switch (photoCount){
            case 1: {
                if(position == PHOTOGROUP_EXCEPTION){
                    photoFragment = new ESinglePhotoFragment();
                } else {
                    photoFragment = new SinglePhotoFragment();
                }

                break;
            }
            case 2: {
                photoFragment = new TwoPhotoFragment();
                break;
            }
            case 4: {
                photoFragment = new FourPhotoFragment();
                break;
            }
        }
        if(photoFragment != null){
            photoFragment.setContentSize(ScreenUtils.getScreenWidthPixel(),
                    photoViewPager.getHeight());
            photoFragment.setGroupPosition(position);
            photoFragment.setOnBackClickListener(new PhotoFragment.OnBackClickListener() {
                @Override
                public void onBackClick() {
                    PhotoInfoActivity.getInstance().showPhotoListFragment();
                }
            });
            // For example, position 5 reads "<folder>/5.js" inside the activity's photo info
            // folder.
            String photoInfoFilePath = PhotoInfoActivity.getInstance().getTruePhotoInfoFolderName()+"/"+
                    position +".js";
            try {
                InputStream is = FileUtil.getFileInputStream(getActivity(),photoInfoFilePath);
                // The buffer is sized by available() and filled in one read. new String decodes
                // with the platform default charset.
                byte[] srcByte = new byte[is.available()];
                is.read(srcByte);
                String str = new String(srcByte);
                Gson gson = new GsonBuilder().create();
                // The JSON is a list of paragraph lists, and only the first inner list is applied.
                // Any failure here, such as a missing file, bad JSON or an empty outer list, is
                // printed, and the page is still returned without paragraphs.
                List<ArrayList<BeautifulParagraph>> paragraphList = gson.fromJson(str,
                        new TypeToken<ArrayList<ArrayList<BeautifulParagraph>>>(){}.getType());
                photoFragment.setParagraphList(paragraphList.get(0));
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return photoFragment;
    }



    private void initPositionTextView(){
        // Shown one-based: group 0 displays "1".
        positionTextView.setText((groupPosition+1)+"");
    }

    private void initShareBtn(){
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //记录友盟统计
                MobclickAgent.onEvent(PhotoInfoActivity.getInstance(), "SharephotoCount");
                // The adapter is null until initImages runs. Sharing goes to the page currently
                // shown, if the adapter has created it.
                if(photoPagerAdapter != null){
                    PhotoFragment photoFragment = photoPagerAdapter.getFragment(
                            photoViewPager.getCurrentItem());
                    if(photoFragment != null){
                        photoFragment.share();
                    }
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    public static PhotoInfoFragment getInstance(){
        return instance;
    }

    private void initSumTextView(){
        // Total count is the size of the activity's group list at the time of the call.
        sumTextView.setText(""+PhotoInfoActivity.getInstance().photoGroupList.size());
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    /**
     * Reads the pager directly, while getGroupPosition returns the stored field.
     */
    public int getCurrentGroup(){
        return photoViewPager.getCurrentItem();
    }
    /**
     * Before the view exists, this only stores the value for initPhotoViewPager to use. Afterwards
     * it hides the shadow, starts its fade-in 100 ms later, and jumps the pager without animation.
     */
    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
        if(photoViewPager != null){
            photoInfoShadowImageView.setAlpha(0f);
            photoInfoShadowImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPhotoInfoShadowImageView(true);
                }
            }, 100);
            photoViewPager.setCurrentItem(this.groupPosition,false);
        }
    }

    /**
     * Always animates from a fixed endpoint over 600 ms: 0 to 1 when showing, 1 to 0 when hiding,
     * regardless of the current alpha.
     */
    public void showPhotoInfoShadowImageView(boolean show){
        if(show){
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(photoInfoShadowImageView,
                    "alpha",0,1);
            objectAnimator.setDuration(600).start();
        } else {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(photoInfoShadowImageView,
                    "alpha",1,0);
            objectAnimator.setDuration(600).start();
        }
    }

    private static PhotoInfoFragment instance;

    /**
     * Requires initImages to have run, since the adapter is created there. Returns whatever the
     * adapter holds for that position.
     */
    public PhotoFragment getPhotoFragment(int position){

        return photoPagerAdapter.getFragment(position);
    }
}
