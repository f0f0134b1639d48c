/*
 * Hosts the divination screens in one fragment container and picks the first screen from the int
 * extra "type". Type 0 shows the welcome fragment. Type 1 shows welcome and then pushes the
 * publish fragment on top, giving it all of the intent's extras as arguments. Fragment callbacks
 * arrive in onFragmentInteraction, which ignores them.
 */
package com.midevo.ieileen.app.divination.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.divination.fragment.BaseFragment;
import com.midevo.ieileen.app.divination.fragment.DivinationInfoPublishFragment;
import com.midevo.ieileen.app.divination.fragment.DivinationWelcomeFragment;

public class DivinationMainActivity extends FragmentActivity implements BaseFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_divination_main);
        Intent intent = getIntent();
        //判断是否要直接进入编辑界面
        int type=0;
        // With no intent or no extras, type stays 0 and the welcome screen is shown.
        if (null != intent && null != intent.getExtras()) {
            type = intent.getExtras().getInt("type", 0);
        }
        // A recreated screen gets its fragments and back stack back from the saved state.
        if (savedInstanceState != null) {
            return;
        }
        // Any type other than 0 or 1 commits nothing, leaving the container empty.
        if (type == 0) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frgment_main_content, new DivinationWelcomeFragment()).commit();
        } else if (type == 1) {
            DivinationInfoPublishFragment fragment = new DivinationInfoPublishFragment();
            fragment.setArguments(intent.getExtras());
            // Welcome is committed first with no back-stack entry, so back on the publish screen
            // pops the "main" entry and returns to welcome instead of leaving the activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.frgment_main_content, new DivinationWelcomeFragment()).commit();
            getSupportFragmentManager().beginTransaction().addToBackStack("main").replace(R.id.frgment_main_content, fragment).commit();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
