/*
 * Runs the splash screen. onCreate starts the Tencent statistics service, animates a dark overlay
 * and schedules two delayed tasks on the word view. After 1 s the background music starts if the
 * app is in the foreground, and the word image's drawWidth is animated from −255 to the view's
 * width over 5 s. After 5 s MainActivity is opened and this activity finishes. The destroy flag,
 * set in onDestroy, stops either task from acting once the activity is gone, and the resume and
 * pause callbacks are forwarded to both analytics SDKs.
 */
package com.midevo.ieileen.app.startup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.MainActivity;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.divination.widget.WordView;
import com.nineoldandroids.animation.ObjectAnimator;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;

public class StartupActivity extends Activity {

    private View darkView;
    private WordView wordView;
    /**
     * Written in onDestroy and read by both delayed tasks, all on the main thread.
     */
    private boolean destroy=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_main);




        try {
            StatService.startStatService(this, "MTA_APP_KEY_PLACEHOLDER", "2.0.2"); //腾讯统计分析SDK
        } catch (MtaSDkException e) {
            e.printStackTrace();
        }

        darkView = findViewById(R.id.darkImgView);
        wordView= (WordView) findViewById(R.id.wordImgView);
        initView();
    }

    private void initView(){
        initDarkView();
        initWordView();
    }

    private void initWordView() {
        // Starts at −255, the same value the animator begins from, so the view already holds the
        // animation's first state.
        wordView.setDrawWidth(-255);
        wordView.setBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.startup_word));

        wordView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!destroy) {
                    // not in the background: onPause, which pauses the music there, may have run already
                    if (IEileenApplication.getInstance().isAppOnForeground())
                        IEileenApplication.getInstance().startBackMusic();
                    // Read inside the delayed task rather than in onCreate, where the view has not
                    // been measured yet and reports 0.
                    int wordWidth = wordView.getMeasuredWidth();
                    // ObjectAnimator sets the value through WordView's setDrawWidth, which the
                    // property name "drawWidth" refers to.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofInt(wordView, "drawWidth", -255,wordWidth);
                    objectAnimator.setDuration(5000);
                    objectAnimator.start();
                }
            }
        }, 1000);

        wordView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!destroy) {
                    Intent intent = new Intent(StartupActivity.this, MainActivity.class);
                    startActivity(intent);
                    // finish removes the splash from the back stack, so Back from MainActivity
                    // does not return here.
                    finish();
                }
            }
        }, 5000);

    }

    private void initDarkView() {
        Animation startupDarkAnim = AnimationUtils.loadAnimation(this, R.anim.startup_dark);
        // Keeps the dark view in the animation's end state instead of snapping back.
        startupDarkAnim.setFillAfter(true);
        darkView.startAnimation(startupDarkAnim);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroy=true;
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟统计分析SDK
        com.umeng.analytics.MobclickAgent.onResume(this);
        //腾讯统计分析SDK
        StatService.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        //友盟统计分析SDK
        com.umeng.analytics.MobclickAgent.onPause(this);
        //腾讯统计分析SDK
        StatService.onPause(this);
        //应用不在前台时暂停背景音乐
        if(!IEileenApplication.getInstance().isAppOnForeground()){
            IEileenApplication.getInstance().pauseBackMusic();
        }

    }





    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving the splash with Back stops the music outright, while onPause only pauses it.
        IEileenApplication.getInstance().stopBackMusic();
    }
}
