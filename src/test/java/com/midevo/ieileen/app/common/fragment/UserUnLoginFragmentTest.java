/*
 * Tests the logged-out part of the settings screen. It covers the login and sign-up links, and the
 * switch to the user view when a login happens while the screen is paused. It also covers the wx
 * and sina bindings, whose results arrive asynchronously, so the tests idle until the labels
 * change. The second test closes settings and opens them again to show that both bindings are
 * still displayed, then unbinds wx only.
 */
package com.midevo.ieileen.app.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.Accounts;
import com.midevo.ieileen.app.common.activity.LoginMainActivity;
import com.midevo.ieileen.app.common.activity.SettingActivity;
import com.midevo.ieileen.app.common.activity.UserSignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserUnLoginFragmentTest {

    /**
     * Returns a view's current text as a String; the id must name a TextView.
     */
    private static String text(SettingActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void opensLoginAndSignUpAndShowsTheUserOnceLoggedIn() {
        Accounts.app();
        // The controller is kept so the test can pause and resume this same activity instance.
        ActivityController<SettingActivity> c = Accounts.openSettings();
        SettingActivity s = c.get();
        s.findViewById(R.id.tv_user_unlogin_login).performClick();
        assertEquals(LoginMainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.tv_user_unlogin_sign).performClick();
        assertEquals(UserSignUpActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        String phone = Accounts.newPhone();
        Accounts.signUpOnServer(phone, "secret1", "Eileen");
        // The login happens between pause and resume, so the user view is expected to be filled
        // when the screen resumes.
        c.pause();
        Accounts.logIn(phone, "secret1");
        c.resume();
        assertEquals("Eileen", text(s, R.id.et_user_islogin_username));
        assertEquals(phone, text(s, R.id.tv_user_islogin_phone));
    }

    @Test
    public void weChatAndWeiboStayBoundWhenTheSettingsOpenAgainAndUnbind() {
        Accounts.app();
        SettingActivity s = Accounts.openSettings().get();
        s.findViewById(R.id.ll_wx_login).performClick();
        TestSupport.idleUntil(() -> text(s, R.id.tv_wx_username).equals("WEIXIN user"));
        s.findViewById(R.id.ll_sina_login).performClick();
        TestSupport.idleUntil(() -> text(s, R.id.tv_sina_username).equals("SINA user"));
        // The toast is read once, after both bindings, and holds the login-success message.
        assertEquals("登录成功", Accounts.toast());
        s.findViewById(R.id.tv_user_info_setting_back).performClick();
        assertTrue(s.isFinishing());

        // A new settings screen loads both bindings again, so its labels are awaited the same way.
        SettingActivity again = Accounts.openSettings().get();
        TestSupport.idleUntil(() -> text(again, R.id.tv_wx_username).equals("WEIXIN user")
                && text(again, R.id.tv_sina_username).equals("SINA user"));
        View wx = again.findViewById(R.id.ll_wx_login);
        View wxCancel = again.findViewById(R.id.tv_bind_wx_cancle);
        assertEquals(View.VISIBLE, wxCancel.getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_bind_sina_cancle).getVisibility());
        // While wx is bound, its row is not clickable; only its cancel button acts.
        assertFalse(wx.isClickable());
        wxCancel.performClick();
        // Unbinding resets the label to the bind prompt, hides the cancel button and makes the row
        // clickable again.
        TestSupport.idleUntil(() -> text(again, R.id.tv_wx_username).equals("绑定微信"));
        assertEquals(View.INVISIBLE, wxCancel.getVisibility());
        assertTrue(wx.isClickable());
        // The sina binding is untouched by the wx unbind.
        assertEquals("SINA user", text(again, R.id.tv_sina_username));
    }
}
