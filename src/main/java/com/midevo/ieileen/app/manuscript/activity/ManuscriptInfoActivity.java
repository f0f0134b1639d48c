/*
 * Shows one of three manuscripts as a swipeable, zoomable pager of page images, where each page
 * also holds a translation image that can be cross-faded in and out. onCreate picks the original
 * and translation resource arrays from the intent's manuscriptType and reverses both so the first
 * page sits at the last pager index. initView then wires the pager, the top menu, and the share,
 * translation and back controls. Each page change writes the 0-based page number to shared
 * preferences, and onPause pushes it to the logged-in LeanCloud user as a JSON field; on start the
 * server value wins over the local one.
 */
package com.midevo.ieileen.app.manuscript.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.manuscript.widget.ZoomImageView;
import com.midevo.ieileen.app.manuscript.widget.ZoomViewPager;
import com.midevo.ieileen.app.manuscript.widget.ZoomViewPagerAdapter;
import com.easyandroidanimations.library.FadeInAnimation;
import com.easyandroidanimations.library.FadeOutAnimation;
import com.easyandroidanimations.library.SlideInAnimation;
import com.easyandroidanimations.library.SlideOutAnimation;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManuscriptInfoActivity extends Activity {

    /**
     * Top menu bar: tapping a page toggles it, while dragging a page or switching translation only
     * hides it.
     */
    private RelativeLayout rlTopMenu;

    /**
     * Tracks whether rlTopMenu is shown so the tap listener knows which slide animation to play;
     * every path that changes the menu's visibility also updates this flag.
     */
    private boolean isTopMenuShow = false;
    /**
     * True while translations are displayed; refreshViewPager and createShareBitmap read it to
     * pick which image view of a page is in use.
     */
    private boolean isShowTranslation = false;
    private boolean isAnimating = false;

    // 动画
    private Animation animationTopIn;
    private Animation animationTopOut;

    private TextView tvCounter;

    private ImageView imgShare;
    private ZoomViewPager viewPager;
    private ImageView imgTranslation;
    private TextView tvBack;

    private List<String> imgList;
    private List<String> imgTranslationList;
    /**
     * Indexed by manuscriptType; each name is both the JSON key in the server progress record and
     * the manuscriptName extra passed to ShareActivity.
     */
    private String[] manuscriptNames = new String[]{"review", "lust", "tLust"};
    /**
     * Must be 0, 1 or 2: it indexes manuscriptNames and selects the resource arrays in onCreate,
     * and any other value leaves imgList null.
     */
    private int manuscriptType = 0;

    private ZoomViewPagerAdapter adapter;

    /**
     * Number of pages, fixed in onCreate; pager index p shows page counter - p, so index counter -
     * 1 is page 1.
     */
    private int counter;

    /**
     * Pager index last reported by onPageSelected; onPause turns it into a 0-based page number
     * with counter - currentItem - 1.
     */
    private int currentItem = 0;

    /**
     * Runs the cross-fade on the current page: message 1 fades to the translation, message 2 fades
     * back to the original.
     */
    private Handler handler;


    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_manuscript_info);


        // Without an intent the type stays 0.
        Intent intent = getIntent();
        if (intent != null) {
            manuscriptType = intent.getIntExtra("manuscriptType", 0);
        }

        // Both lists are reversed so the pager's last index holds the first page; Arrays.asList is
        // backed by the array, so Collections.reverse works in place even though the list cannot
        // change size.
        switch (manuscriptType) {

            case 0:
                imgList = Arrays.asList(getResources().getStringArray(R.array.manuscript_review_original));
                Collections.reverse(imgList);
                imgTranslationList = Arrays.asList(getResources().getStringArray(R.array.manuscript_review_translate));
                Collections.reverse(imgTranslationList);
                break;
            case 1:
                imgList = Arrays.asList(getResources().getStringArray(R.array.manuscript_lust_original));
                Collections.reverse(imgList);
                imgTranslationList = Arrays.asList(getResources().getStringArray(R.array.manuscript_lust_translate));
                Collections.reverse(imgTranslationList);
                break;
            case 2:
                imgList = Arrays.asList(getResources().getStringArray(R.array.manuscript_tan_lust_original));
                Collections.reverse(imgList);
                imgTranslationList = Arrays.asList(getResources().getStringArray(R.array.manuscript_tan_lust_translate));
                Collections.reverse(imgTranslationList);
                break;
        }

        counter = imgList.size();

        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case 1:

                        // Only the current page is faded; its neighbours are switched without
                        // animation by refreshViewPager.
                        final View page = viewPager.getCurrentView();
                        ZoomImageView original = (ZoomImageView) page.findViewById(R.id.zv_manuscript_info_item);
                        ZoomImageView translation = (ZoomImageView) page.findViewById(R.id.zv_manuscript_info_item_translation);
                        // Copying the original's matrix makes the translation appear at the same
                        // zoom and pan, so the swap does not jump.
                        translation.setImageMatrix(original.getImageMatrix());

                        new FadeOutAnimation(original).animate();
                        new FadeInAnimation(translation).animate();

                        break;

                    case 2:
                        final View currentPage = viewPager.getCurrentView();
                        ZoomImageView originalImage = (ZoomImageView) currentPage.findViewById(R.id.zv_manuscript_info_item);
                        ZoomImageView translationImage = (ZoomImageView) currentPage.findViewById(R.id.zv_manuscript_info_item_translation);
                        // Mirror of case 1: the original takes the translation's matrix before it
                        // fades back in.
                        originalImage.setImageMatrix(translationImage.getImageMatrix());

                        new FadeOutAnimation(translationImage).animate();
                        new FadeInAnimation(originalImage).animate();
                        break;
                }
            }
        };

        initView();
    }

    public void initView() {

        // These XML slide animations drive every show and hide of the top menu below.
        animationTopIn = AnimationUtils.loadAnimation(this,
                R.anim.manuscript_slide_in_top);
        animationTopOut = AnimationUtils.loadAnimation(this,
                R.anim.manuscript_slide_out_top);

        tvCounter = (TextView) findViewById(R.id.tv_manuscript_info_counter);
        rlTopMenu = (RelativeLayout) findViewById(R.id.rl_top_menu);

        new SlideOutAnimation(rlTopMenu).setDuration(500).setDirection(SlideOutAnimation.DIRECTION_UP);
        new SlideInAnimation(rlTopMenu).setDuration(500).setDirection(SlideInAnimation.DIRECTION_UP);

        // A tap toggles the top menu; visibility is also set because a view animation alone does
        // not change a view's visibility.
        ZoomImageView.OnClickListener clickListener = new ZoomImageView.OnClickListener() {
            @Override
            public void onClick(ZoomImageView zoomImageView) {
                if (isTopMenuShow) {
                    rlTopMenu.startAnimation(animationTopOut);
                    rlTopMenu.setVisibility(View.INVISIBLE);
                } else {
                    rlTopMenu.startAnimation(animationTopIn);
                    rlTopMenu.setVisibility(View.VISIBLE);
                }
                isTopMenuShow = !isTopMenuShow;
            }
        };

        // Dragging a page only ever hides the menu, never shows it.
        ZoomImageView.OnDragListener onDragListener = new ZoomImageView.OnDragListener() {
            @Override
            public void onDragListener(ZoomImageView zoomImageView) {
                if (isTopMenuShow) {
                    rlTopMenu.startAnimation(animationTopOut);
                    rlTopMenu.setVisibility(View.INVISIBLE);
                    isTopMenuShow = false;
                }
            }
        };

        viewPager = (ZoomViewPager) findViewById(R.id.vp_manuscript_info);
        // Keeps two pages on each side of the current one alive rather than rebuilt as the user
        // swipes.
        viewPager.setOffscreenPageLimit(2);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Shown page number is size - position: with 10 pages, position 9 shows 1/10 and
                // position 0 shows 10/10. The saved value counter - 1 - position is that page
                // number minus one, so 0 means the first page.
                tvCounter.setText(imgList.size() - position + "/" + counter);
                setReadCount(manuscriptType, counter - 1 - position);
                currentItem = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        adapter = new ZoomViewPagerAdapter(this, imgList, imgTranslationList, clickListener, onDragListener, manuscriptType);
        viewPager.setPageMargin(80);
        viewPager.setAdapter(adapter);

        // -1 means no progress was found anywhere; otherwise read is the 0-based page number, e.g.
        // read 3 of 10 selects index 10 - 1 - 3 = 6 and shows 4/10, matching the formula in
        // onPageSelected.
        int read = getReadCount(manuscriptType);

        if (read != -1) {
            viewPager.setCurrentItem(counter - 1 - read);
            tvCounter.setText((read + 1) + "/" + counter);
        } else {

            // Fresh start: the last index holds the first page because of the reversal in
            // onCreate.
            viewPager.setCurrentItem(imgList.size() - 1);
            tvCounter.setText("1" + "/" + counter);
        }

        imgTranslation = (ImageView) findViewById(R.id.img_translation);
        imgShare = (ImageView) findViewById(R.id.img_share);
        tvBack = (TextView) findViewById(R.id.tv_manuscript_info_back);

        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MobclickAgent.onEvent(ManuscriptInfoActivity.this, "manuscriptshare");
                // The composed bitmap is handed over through a static setter before ShareActivity
                // starts, since it is not put in the intent.
                ShareActivity.setShareImg(createShareBitmap());

                Intent intent = new Intent(ManuscriptInfoActivity.this, ShareActivity.class);
                intent.putExtra("tag", "manuscript");
                intent.putExtra("manuscriptName", manuscriptNames[manuscriptType]);
                startActivity(intent);
            }
        });

        imgTranslation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MobclickAgent.onEvent(ManuscriptInfoActivity.this, "manuscripttranslate");

                // Switching mode hides the top menu first, the same way a drag does.
                if (isTopMenuShow) {
                    rlTopMenu.startAnimation(animationTopOut);
                    rlTopMenu.setVisibility(View.INVISIBLE);
                    isTopMenuShow = false;
                }

                // The adapter is told the new mode before the fade message is queued; the message
                // is handled on a later pass of the main looper, after this click handler,
                // including refreshViewPager, returns.
                if (isShowTranslation) {

                    adapter.setShowTranslation(false);
                    handler.obtainMessage(2).sendToTarget();
                    isAnimating = true;

                } else {

                    adapter.setShowTranslation(true);
                    handler.obtainMessage(1).sendToTarget();
                    isAnimating = true;
                }

                // The flag flips before refreshViewPager, which reads it to set the neighbours to
                // the new mode.
                isShowTranslation = !isShowTranslation;
                refreshViewPager();
            }
        });

        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    /**
     * Sets the pages at the current index minus one and plus one straight to the current mode by
     * visibility, with no fade, so swiping after a toggle shows the matching image; a null
     * neighbour is skipped.
     */
    public void refreshViewPager() {
        int position = viewPager.getCurrentItem();
        View previousPage = viewPager.getChildViewAt(position - 1);
        View nextPage = viewPager.getChildViewAt(position + 1);
        if (previousPage != null) {
            View original = previousPage.findViewById(R.id.zv_manuscript_info_item);
            View translation = previousPage.findViewById(R.id.zv_manuscript_info_item_translation);
            if (isShowTranslation) {
                original.setVisibility(View.INVISIBLE);
                translation.setVisibility(View.VISIBLE);
            } else {
                original.setVisibility(View.VISIBLE);
                translation.setVisibility(View.INVISIBLE);
            }
        }
        if (nextPage != null) {
            View original = nextPage.findViewById(R.id.zv_manuscript_info_item);
            View translation = nextPage.findViewById(R.id.zv_manuscript_info_item_translation);
            if (isShowTranslation) {
                original.setVisibility(View.INVISIBLE);
                translation.setVisibility(View.VISIBLE);
            } else {
                original.setVisibility(View.VISIBLE);
                translation.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Builds the share image from whichever view of the current page is showing, then scales it
     * with BitmapUtils.zoomBitmap toward the 760 px slot it is drawn into.
     */
    private Bitmap createShareBitmap() {
        // 获取当前item的Bitmap
        Bitmap bitmap = null;
        View view = viewPager.getCurrentView();

        if (isShowTranslation) {
            ZoomImageView image = (ZoomImageView) view.findViewById(R.id.zv_manuscript_info_item_translation);
            bitmap = image.getBitmap();
        } else {
            ZoomImageView image = (ZoomImageView) view.findViewById(R.id.zv_manuscript_info_item);
            bitmap = image.getBitmap();
        }

        bitmap = BitmapUtils.zoomBitmap(bitmap, 760, 0);

        Bitmap middle = BitmapUtils.createBitmapFromAssert(this, "manuscript/share/share_manuscript_mid.png");
        Bitmap header = BitmapUtils.createBitmapFromAssert(this, "manuscript/share/share_manuscript_top.png");
        Bitmap footer = BitmapUtils.createBitmapFromAssert(this, "manuscript/share/share_manuscript_bottom.png");

        // 由三部分的图片合成
        int width = 840;
        // The canvas is the middle piece plus 160 px high, or taller when the header, the page, the
        // 60 px below it and the footer need more.
        int height = Math.max(middle.getHeight() + 160, header.getHeight() + bitmap.getHeight() + 60 + footer.getHeight());

        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(canvasBitmap);

        Rect dst = new Rect(0, 0, width, height);
        // The middle piece is stretched over the whole canvas as a background before the header,
        // page and footer are drawn on top.
        canvas.drawBitmap(middle, new Rect(0, 0, middle.getWidth(), middle.getHeight()), dst, null);

        canvas.drawBitmap(header, 0, 0, null);

        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The page goes in a 760 px wide slot, 40 px in from each side of the 840 px canvas and 20
        // px under the header, at the bitmap's own height. Example: with a 100 px header and a
        // 1000 px page, the page spans y 120 to 1120.
        int left = 40;
        int top = header.getHeight() + 20;
        int right = 800;
        int bottom = bitmap.getHeight() + top;
        Rect des = new Rect(left, top, right, bottom);
        canvas.drawBitmap(bitmap, src, des, null);

        // The footer starts 40 px below the page's bottom edge, e.g. at 100 + 1000 + 60 = 1160;
        // with a 120 px footer and a shorter middle piece, the canvas height from the max above is
        // 1280.
        canvas.drawBitmap(footer, 0, header.getHeight() + bitmap.getHeight() + 60, null);


        // The source pieces are recycled once drawn; only canvasBitmap is returned, and the
        // drawing has already copied their pixels into it.
        middle.recycle();
        header.recycle();
        footer.recycle();
        bitmap.recycle();

        return canvasBitmap;
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        StatService.onPause(this);
        // Progress goes to the server only here; counter - currentItem - 1 gives the same 0-based
        // page number that setReadCount stores.
        saveReadprogress2AVOS(counter - currentItem - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.quit();
    }

    /**
     * 获取读取进度，服务器有记录时以服务器为准
     *
     * @param manuscriptType 手稿类型
     * @return 如果服务器不存在，返回本地存储，如果本地也没有存储，则返回-1
     */
    private int getReadCount(int manuscriptType) {

        // The local value under the key "type" plus the type number defaults to -1 when nothing
        // was saved.
        SharedPreferences sharedPreferences = getSharedPreferences("manuscript_read_info", Context.MODE_PRIVATE);
        int localCurrentItem = sharedPreferences.getInt("type" + manuscriptType, -1);

        // 获取服务器的manuscript_readProgress
        AVUser avosUser = AvosUserUtils.getCurrentUser();

        // With a logged-in user and a non-empty server record, the server's value for this
        // manuscript replaces the local one. getInt throws JSONException for a missing key or bad
        // JSON, and that falls back to the local value. Without a user the local value is returned
        // as is.
        if (avosUser != null) {
            String result = avosUser.getString("iEileen_manuscript_readProgress");
            if (result == null || "".equals(result)) {
                // 如果服务器不存在，本地是否有存储
                return localCurrentItem;
            } else {
                String currentType = manuscriptNames[manuscriptType];
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    localCurrentItem = json.getInt(currentType);
                } catch (JSONException e) {
                    return localCurrentItem;
                }
            }
        }
        return localCurrentItem;
    }

    /**
     * 存储到本地
     *
     * @param manuscriptType
     * @param currentItem
     */
    private void setReadCount(int manuscriptType, int currentItem) {

        // Called on every page change, so the local progress follows the pager; commit writes
        // synchronously.
        SharedPreferences sharedPreferences = getSharedPreferences("manuscript_read_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("type" + manuscriptType, currentItem);
        editor.commit();
    }

    /**
     * 存至LeanCloud
     *
     * @param currentItem
     */
    private void saveReadprogress2AVOS(int currentItem) {
        // 获取服务器的manuscript_readProgress
        AVUser avosUser = AvosUserUtils.getCurrentUser();

        // Without a logged-in user nothing is sent, and only the local progress from setReadCount
        // remains.
        if (avosUser != null) {
            String result = avosUser.getString("iEileen_manuscript_readProgress");
            if (result == null || "".equals(result)) {
                // An absent record starts with all three keys at 0, so the other manuscripts'
                // entries exist after the first save.
                result = "{ \"review\": 0, \"lust\": 0,\"tLust\": 0 }";
            }

            JSONObject json;
            try {
                json = new JSONObject(result);
                // The key comes from the field manuscriptType; only this manuscript's entry
                // changes, and the others are kept from the existing record.
                json.put(manuscriptNames[manuscriptType], currentItem);

                // 存入服务器
                AvosUserUtils.update("iEileen_manuscript_readProgress", json.toString());

            } catch (JSONException e) {
                // Bad JSON in the existing record means nothing is sent to the server.
                e.printStackTrace();
            }

        }
    }
}
