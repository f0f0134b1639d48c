package com.midevo.ieileen.app.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.fragment.UserIsLoginFragment;
import com.midevo.ieileen.app.common.fragment.UserUnLoginFragment;
import com.midevo.ieileen.app.common.utils.UserUtils;

/**
 * Account settings: UserIsLoginFragment for a logged-in user, UserUnLoginFragment otherwise.
 * Login and sign-up run in their own activities on top of this one, so the choice is made again
 * each time the screen comes back. Logging out closes the screen (done by the fragment).
 */
public class SettingActivity extends FragmentActivity {

    private Fragment fragment;
    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        boolean login = UserUtils.isLogined(this);
        if (fragment == null || login != isLogin) {
            isLogin = login;
            fragment = login ? new UserIsLoginFragment() : new UserUnLoginFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_setting_content, fragment).commit();
        }
    }

    /**
     * The UMeng SSO result arrives here; UserUnLoginFragment hands it to its controller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
