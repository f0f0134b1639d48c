/*
 * Home screen with a pager of four picture cards, each opening one feature screen, plus share,
 * settings and buy buttons. onCreate checks for app updates, sets up advertising for this screen
 * and builds the views, and the lifecycle hooks report to two analytics SDKs. Card, share and
 * settings clicks log an analytics event before starting the next activity. Opening a card also
 * fades out the shared background music. Results from social-login activities are passed to the
 * matching SSO handler.
 */
package com.midevo.ieileen.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.midevo.ieileen.app.common.activity.BackMusicActivity;
import com.midevo.ieileen.app.common.activity.SettingActivity;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.AdvertisementUtils;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.divination.activity.DivinationMainActivity;
import com.midevo.ieileen.app.divination.activity.DivinationStartupActivity;
import com.midevo.ieileen.app.divination.activity.DivinationStartupMain3Activity;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.manuscript.activity.ManuscriptMainActivity;
import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.update.UmengUpdateAgent;

@SuppressWarnings("deprecation")
public class MainActivity extends BackMusicActivity {

    /**
     * 友盟
     */
    UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

    private Display display;
    private Point p;
    private MainKKViewPager viewPager;
    private MainViewPagerAdapter adapter;
    private TextView tvShare;
    private TextView tvSetting;
    private TextView tvBuy;


    /**
     * Card images indexed by pager position. data, targetClasses and youmentStrs are parallel
     * arrays that must keep the same length and order, since a click at pos reads all three.
     */
    private String[] data = {"script_pic.png",
            "marshal_pic.png",
            "divine_pic.png",
            "album_pic.png"};

    private Class[] targetClasses = {ManuscriptMainActivity.class,
            ActivityMain.class,
            DivinationMainActivity.class,
            PhotoInfoActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        UmengUpdateAgent.setUpdateOnlyWifi(false);     // 目前我们默认在Wi-Fi接入情况下才进行自动提醒。如需要在其他网络环境下进行更新自动提醒，则请添加该行代码
        UmengUpdateAgent.update(this);

        AdvertisementUtils.initAdvertisement(this, "Main");

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records an app open for cloud analytics each time the activity becomes visible, using
        // the intent that launched it.
        AVAnalytics.trackAppOpened(getIntent());
    }

    /**
     * Each resume is reported to both analytics SDKs, paired with the report in onPause.
     */
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        StatService.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        StatService.onPause(this);
    }


    /**
     * Event names per card, in the same order as data and targetClasses.
     */
    private String[] youmentStrs = {"Manuscript","YoungMarshal", "Divine", "Album"};

    private void initView() {
        display = getWindowManager().getDefaultDisplay();
        viewPager = (MainKKViewPager) findViewById(R.id.main_kkviewpager);
        // With four pages and a limit of two on each side, all pages stay alive once the pager
        // shows position 1.
        viewPager.setOffscreenPageLimit(2);
        adapter = new MainViewPagerAdapter(viewPager, this, data, display);
        adapter.setOnItemClickListener(new MainViewPagerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Example: tapping position 2 logs "Divine" and targets DivinationMainActivity.
                MobclickAgent.onEvent(MainActivity.this, youmentStrs[pos]);
                final Intent intent = new Intent(MainActivity.this, targetClasses[pos]);

                // Until the divination startup flag is saved as true, the divination card opens
                // the startup screen instead, by redirecting the same intent.
                if (targetClasses[pos] == DivinationMainActivity.class) {
                    boolean isDivinationStartup = Utils.readBooleanInfoFromXml(MainActivity.this,
                            "divination_startup", "startup");
                    if (!isDivinationStartup) {

                        intent.setClass(MainActivity.this, DivinationStartupActivity.class);
                    }
                }

                startActivity(intent);
                // Fades the music out during the transition; the player pauses when the 3-second
                // fade ends.
                IEileenApplication.getInstance().pauseBackMusic();
            }
        });
        viewPager.setAdapter(adapter);
        // A negative margin makes pages overlap so the neighbouring cards show beside the centre
        // one; on a 1080-pixel-wide display it is (int)(-475.2) = -475 pixels.
        viewPager.setPageMargin((int) (-display.getWidth() * 0.44));
        // Starts on the second card, the one that opens ActivityMain.
        viewPager.setCurrentItem(1);

        tvShare = (TextView) findViewById(R.id.tv_main_share_dialog);
        tvSetting = (TextView) findViewById(R.id.tv_main_setting);

        tvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainActivity.this, "Setting");
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MobclickAgent.onEvent(MainActivity.this, "MainViewShare");
                String where = "main";
                Bitmap bitmap;
                String targetPath = "main/share.png";
                // Prefers a share image on the SD card and falls back to the copy bundled in
                // assets.
                if (FileUtil.isExists(targetPath)) {
                    bitmap = BitmapUtils.createBitmapFromSDCard(MainActivity.this,
                            targetPath);
                } else {
                    bitmap = BitmapUtils.createBitmapFromAssert(MainActivity.this,
                            targetPath);
                }
                // The bitmap is handed over through a static setter before the share screen
                // starts, and the tag marks the main screen as the source.
                ShareActivity.setShareImg(bitmap);
                Intent intent = new Intent(MainActivity.this, ShareActivity.class);
                intent.putExtra("tag", where);
                startActivity(intent);
            }
        });

        tvBuy = (TextView) findViewById(R.id.tv_buy);

        tvBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DivinationStartupMain3Activity.class));
            }
        });

        adapter.notifyDataSetChanged();
    }


    /**
     * 根据requestCode获取对应的SsoHandler
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null handler means the result is not from a social login, so it is ignored here.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
        if(ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
