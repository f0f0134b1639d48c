package com.midevo.ieileen.app.common.activity;

import android.app.Activity;

import com.midevo.ieileen.app.IEileenApplication;

/**
 * Base of activities that keep the looping background music: it (re)starts when the activity
 * comes to the front, fades out when the app leaves the foreground, and stops on Back.
 */
public class BackMusicActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        IEileenApplication.getInstance().startBackMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!IEileenApplication.getInstance().isAppOnForeground()) {
            IEileenApplication.getInstance().pauseBackMusic();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        IEileenApplication.getInstance().stopBackMusic();
    }
}
