/*
 * Exercises the phone sign-up screen, which moves through three panels. The main form asks for a
 * code, a validation panel checks it, and a set-info panel takes the nickname and finishes. The
 * first test goes through the panels in order against the test server, reading the code the server
 * sent. It then checks that the login landed in shared preferences, in the AVOS current user and
 * on the server. The second test covers the country picker, the agreement overlay and the resend
 * countdown, which it drives by advancing the main looper's clock.
 */
package com.midevo.ieileen.app.common.activity;

import static com.midevo.ieileen.app.common.Accounts.clickForToast;
import static com.midevo.ieileen.app.common.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.Accounts;
import com.midevo.ieileen.app.common.utils.UserUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserSignUpActivityTest {

    /**
     * Returns a view's current text as a String. The id must name a TextView, or the cast throws.
     */
    private static String text(UserSignUpActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Fills phone and password, asks for the code and returns the answer shown. */
    private static String ask(UserSignUpActivity a, String phone) {
        type(a, R.id.et_user_sign_up_main_phone, phone);
        type(a, R.id.et_user_sign_up_main_password, "secret1");
        return clickForToast(a.findViewById(R.id.tv_user_sign_up_main_commit));
    }

    @Test
    public void signsUpWithPhonePasswordCodeAndNickname() {
        IEileenApplication app = Accounts.app();
        String phone = Accounts.newPhone();
        Accounts.signUpOnServer(phone, "secret1", "Eileen");
        UserSignUpActivity a = Robolectric.buildActivity(UserSignUpActivity.class).setup().get();
        // A phone already signed up on the server is turned away at the code request, so the test
        // then switches to a fresh number.
        assertEquals("该手机号已经注册过，请直接登录", ask(a, phone));
        phone = Accounts.newPhone();
        assertEquals("验证码已发送，请注意查收短信", ask(a, phone));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_user_sign_up_validation).getVisibility());
        assertEquals(phone, text(a, R.id.tv_user_sign_up_validation_phone));

        View check = a.findViewById(R.id.tv_user_sign_up_validation_commit);
        type(a, R.id.et_user_sign_up_validation_code, "12");
        assertEquals("验证码输入错误", clickForToast(check));
        // The real code comes from the test server's record of the last code sent to this phone,
        // so no SMS is involved.
        type(a, R.id.et_user_sign_up_validation_code, TestSupport.server().lastCode(phone));
        // Clicked without reading a toast, because success is judged by the set-info panel
        // becoming visible.
        check.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_user_sign_up_set_info).getVisibility());

        View done = a.findViewById(R.id.tv_user_sign_up_set_info_commit);
        assertEquals("昵称不能为空", clickForToast(done));
        type(a, R.id.et_user_sign_up_set_info_name, "Eileen");
        assertEquals("注册成功", clickForToast(done));
        assertTrue(a.isFinishing());

        // The screen keeps the signed-up user in the "userInfo" preferences, read here with mode 0
        // (private).
        SharedPreferences prefs = app.getSharedPreferences("userInfo", 0);
        assertEquals("Eileen", prefs.getString("name", ""));
        assertEquals(phone, prefs.getString("phone", ""));
        assertTrue(UserUtils.isLogined(app));
        AVUser avos = AVUser.getCurrentUser();
        // The stored userId equals the AVOS username, which ties the local record to the cloud
        // account.
        assertEquals(prefs.getString("userId", ""), avos.getUsername());
        assertEquals("Eileen", avos.getString("nickName"));
        assertTrue(Accounts.passwordWorks(phone, "secret1"));
    }

    @Test
    public void countryPickerAgreementAndResendTimer() {
        Accounts.app();
        UserSignUpActivity a = Robolectric.buildActivity(UserSignUpActivity.class).setup().get();

        a.findViewById(R.id.tv_user_sign_up_main_address_name).performClick();
        // Item 1 of the picker dialog is expected to give 香港 with code +852; the index follows the
        // dialog's list order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("香港", text(a, R.id.tv_user_sign_up_main_address_name));
        assertEquals("+852", text(a, R.id.tv_user_sign_up_main_address_code));

        View agreement = a.findViewById(R.id.user_sign_up_protocol_new);
        a.findViewById(R.id.tv_user_sign_up_protocol).performClick();
        assertEquals(View.VISIBLE, agreement.getVisibility());
        assertTrue(text(a, R.id.tv_protocol).startsWith("用户协议"));
        a.findViewById(R.id.tv_user_sign_up_protocol_close).performClick();
        // Closing hides the agreement with INVISIBLE rather than GONE, so it keeps its layout
        // space.
        assertEquals(View.INVISIBLE, agreement.getVisibility());

        String phone = Accounts.newPhone();
        assertEquals("验证码已发送，请注意查收短信", ask(a, phone));
        TextView timer = (TextView) a.findViewById(R.id.tv_user_sign_up_validation_timer);
        // The countdown label is set only after the code request answers, so the test idles until
        // it reads 60 seconds before moving the clock.
        TestSupport.idleUntil(() -> timer.getText().toString().equals("60秒后重新获取"));
        // Five seconds pass, so the first countdown is part-way through when the user goes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // back and ask again within the minute: the countdown starts over, one second a step
        a.findViewById(R.id.tv_user_sign_up_validation_back).performClick();
        assertEquals("验证码已发送，请注意查收短信", ask(a, phone));
        TestSupport.idleUntil(() -> timer.getText().toString().equals("60秒后重新获取"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Thirty seconds into the new request the label reads 30. Had the first countdown kept
        // running, it would read 25, so this value shows that the countdown restarted.
        assertEquals("30秒后重新获取", timer.getText().toString());
        assertFalse(timer.isClickable());
        // Another 31 seconds take the countdown past its 60 seconds, so the resend label returns
        // and the timer becomes clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("重新获取验证码", timer.getText().toString());
        assertTrue(timer.isClickable());

        // Tapping the timer sends a new code, and the newest code from the test server is the one
        // accepted.
        assertEquals("验证码已发送，请注意查收短信", clickForToast(timer));
        type(a, R.id.et_user_sign_up_validation_code, TestSupport.server().lastCode(phone));
        a.findViewById(R.id.tv_user_sign_up_validation_commit).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_user_sign_up_set_info).getVisibility());
    }
}
