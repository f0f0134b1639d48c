/*
 * Shows a compose screen for sharing text, an image and a link to Sina Weibo. The text and title
 * come from the launching intent's extras, the image from a static bitmap set beforehand, and the
 * link from an online config parameter with a built-in fallback. A counter limits the typed text
 * so that text plus link fit in 140 characters, and it turns Share off while over the limit. Share
 * checks the network, appends the link and hands everything to ShareUtils.shareSinaCustom with the
 * Umeng controller. Tapping the thumbnail zooms to a large copy and back.
 */
package com.midevo.ieileen.app.common.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.HttpUtils;
import com.midevo.ieileen.app.common.utils.ShareUtils;
import com.midevo.ieileen.app.common.widget.MyToast;
import com.midevo.ieileen.app.gallery.animation.ImageViewAnimation;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/**
 * @functionDescription 分享到新浪微博的界面
 */
public class SinaShareActivity extends Activity {

    // 照片按钮
    private ImageView img;
    // 照片放大
    private ImageView imgBig;
    // 取消按钮
    private TextView tvCancle;
    // 分享按钮
    private TextView tvShare;
    // 编辑框
    private EditText etContent;
    // 距离字限制总字数还有多少字的控件
    private TextView tvCounter;
    // 输入最大字数
    private int maxContentLength = 140;
    // 分享控制器
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    // 分享图片
    private static Bitmap sinaBitmap;
    // 分享图片UI
    private UMImage shareImg;
    // 分享内容
    private String shareContent;
    /**
     * Fallback link, used only when the online parameter "share_sina_url" is absent, empty or the
     * text "null"; initView then prefixes a mention to it.
     */
    private String shareUrl = "http://share.example/";
    private String shareTitle;

    /**
     * Static, so one bitmap is shared by every instance and must be set before the activity
     * starts; it fills both previews and the shared UMImage, and only Cancel clears it.
     */
    public static void setSinaBitmap(Bitmap sinaBitmap) {
        SinaShareActivity.sinaBitmap = sinaBitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sina_share_main);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Must run only once per instance, because it shrinks maxContentLength by the link length
     * each time it runs.
     */
    public void initView() {
        // Order matters here: maxContentLength has to be reduced before the initial counter and
        // Share state are computed further down, or they would use the full 140.
        Bundle bundle = getIntent().getExtras();

        shareContent = bundle.getString("content");
        shareUrl = parseOnlineString(shareUrl,
                "share_sina_url");
        // The mention prefix is part of the appended link and so also counts against the limit;
        // with the fallback link, 21 characters plus the 6-character prefix make 27, leaving 140 -
        // 27 = 113 for typed text.
        shareUrl = "@示例账号 " + shareUrl;

        shareTitle = bundle.getString("title");
        // 链接占用的字数从可输入字数中扣除
        maxContentLength = maxContentLength - shareUrl.length();
        tvCancle = (TextView) findViewById(R.id.tv_sina_cancle);
        tvShare = (TextView) findViewById(R.id.tV_sina_share);
        etContent = (EditText) findViewById(R.id.et_sina_share_content);
        img = (ImageView) findViewById(R.id.img_sina_share);
        imgBig = (ImageView) findViewById(R.id.img_sina_share_big);
        // The large view is made visible before the animation starts so it has something to grow
        // from the thumbnail's on-screen position.
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imgBig.setVisibility(View.VISIBLE);
                ImageViewAnimation.ImageViewLocation imageViewLocation = ImageViewAnimation
                        .getImageViewLocation(img);
                new ImageViewAnimation()
                        .setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                imgBig.setVisibility(View.VISIBLE);
                            }
                        })
                        .doFromAnimation(imgBig, imageViewLocation);
            }
        });
        // Reverses the zoom toward the thumbnail's current location, and hides the large view only
        // once the shrink animation has ended.
        imgBig.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageViewAnimation.ImageViewLocation imageViewLocation = ImageViewAnimation
                        .getImageViewLocation(img);
                new ImageViewAnimation()
                        .setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                imgBig.setVisibility(View.INVISIBLE);
                            }
                        }).doToAnimation(imgBig, imageViewLocation);
            }
        });
        tvCounter = (TextView) findViewById(R.id.tv_sina_text_counter);
        tvShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network the screen stays open with the typed text kept, so the user
                // can retry.
                if (!HttpUtils.isNetworkConnected(SinaShareActivity.this)) {
                    MyToast.showToast(SinaShareActivity.this, "当前网络不可用",
                            0, Toast.LENGTH_SHORT);
                } else {
                    shareContent = etContent.getText().toString();
                    // The limit excludes the link, so typed text within maxContentLength plus
                    // the link stays within 140 characters.
                    shareContent = shareContent + shareUrl;
                    shareImg = new UMImage(SinaShareActivity.this, sinaBitmap);
                    ShareUtils.shareSinaCustom(SinaShareActivity.this,
                            mController, shareContent, shareTitle, shareUrl,
                            shareImg, new SocializeListeners.SnsPostListener() {

                                @Override
                                public void onStart() {
                                    MyToast.showToast(SinaShareActivity.this,
                                            "正在分享", 0, Toast.LENGTH_SHORT);
                                }

                                @Override
                                public void onComplete(SHARE_MEDIA platform,
                                        int stCode, SocializeEntity entity) {
                                    MyToast.showToast(SinaShareActivity.this,
                                            stCode == 200 ? "分享成功" : "分享失败", 0, Toast.LENGTH_SHORT);
                                    // finish() below already closes the screen as soon as the
                                    // share starts, so this callback can arrive after the activity
                                    // is destroyed; the check skips a second finish in that case.
                                    if (!isDestroyed()) {
                                        finish();
                                    }
                                }
                            });
                    // Closes right after handing off the share, without waiting for onStart or
                    // onComplete; their toasts come from the listener.
                    finish();
                }
            }
        });
        // The text watcher is only registered further down, so this setText does not trigger it;
        // that is why the counter colour and Share state are computed here as well.
        etContent.setText(shareContent);
        // Exactly maxContentLength characters is still allowed. Only going over it disables
        // Share.
        if (etContent.getText().length() > maxContentLength) {
            tvCounter.setTextColor(getResources().getColor(R.color.red));
            tvShare.setTextColor(getResources().getColor(R.color.gray));
            tvShare.setClickable(false);
        } else {
            tvCounter.setTextColor(getResources().getColor(R.color.gray));
            tvShare.setClickable(true);
            tvShare.setTextColor(getResources().getColor(
                    R.color.selector_user_text_color));
        }
        // With no bitmap set, both image views keep whatever the layout gives them.
        if (sinaBitmap != null) {
            img.setImageBitmap(sinaBitmap);
            imgBig.setImageBitmap(sinaBitmap);
        }
        Typeface typeface = Typeface.create((String) null, Typeface.NORMAL);
        etContent.setTypeface(typeface);

        // Shows remaining characters, which goes negative when over; with a limit of 113 and 120
        // characters of text, it shows -7 in red and Share is disabled.
        tvCounter.setText(maxContentLength - etContent.getText().length()
                + "");
        etContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed on every edit with the same rule as the initial check, so the counter
                // and Share state always match the current text length.
                tvCounter.setText(maxContentLength
                        - etContent.getText().length() + "");
                if (etContent.getText().length() > maxContentLength) {
                    tvCounter.setTextColor(getResources().getColor(R.color.red));
                    tvShare.setTextColor(getResources().getColor(R.color.gray));
                    tvShare.setClickable(false);
                } else {
                    tvCounter.setTextColor(getResources()
                            .getColor(R.color.gray));
                    tvShare.setClickable(true);
                    tvShare.setTextColor(getResources().getColor(R.color.selector_user_text_color));
                }
            }
        });
        tvCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the static bitmap here keeps a later share screen from showing this
                // image when it is opened without a new setSinaBitmap call.
                sinaBitmap = null;
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each analytics resume is paired with the pause in onPause so both services can measure
        // time on this screen.
        MobclickAgent.onResume(this);
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        StatService.onPause(this);
    }
    /**
     * Reads an online config value by key and falls back to defaultValue when it is null, an empty
     * string or the literal text "null".
     */
    private String parseOnlineString(String defaultValue, String key) {
        String onlineStr = AVAnalytics
                .getConfigParams(this, key);
        if (onlineStr == null || "".equals(onlineStr)
                || "null".equals(onlineStr))
            onlineStr = defaultValue;
        return onlineStr;
    }
}
