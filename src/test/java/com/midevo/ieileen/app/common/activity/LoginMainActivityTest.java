/*
 * Drives the login screen against the local account server. Each test starts the server through
 * Accounts.app(), registers a phone number from newPhone so tests never share an account, then
 * types into the screen's fields, clicks, and waits for a toast or for the activity to finish.
 * Results are checked in three places: the toast text, the user UserUtils reads back from the
 * app's stored info, and AVUser.getCurrentUser(). The second-device and forgot-password tests read
 * the SMS code with lastCode, so that call has to come after the click that asked for a code.
 */
package com.midevo.ieileen.app.common.activity;

import static com.midevo.ieileen.app.common.Accounts.clickForToast;
import static com.midevo.ieileen.app.common.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.Accounts;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.utils.UserUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LoginMainActivityTest {

    /**
     * Runs create, start and resume so the views exist before a test types into them.
     */
    private static LoginMainActivity open() {
        return Robolectric.buildActivity(LoginMainActivity.class).setup().get();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden; the tests use it to tell
     * which panel of the screen is showing.
     */
    private static boolean shown(LoginMainActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(LoginMainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void logsInWithPhoneAndPasswordAsAnUnpaidUser() {
        IEileenApplication app = Accounts.app();
        String phone = Accounts.newPhone();
        User server = Accounts.signUpOnServer(phone, "secret1", "Eileen");
        Accounts.logIn(phone, "secret1");

        assertEquals("登录成功", Accounts.toast());
        User saved = UserUtils.getUserInfoFromXml(app);
        // Id, name and phone are joined into one string so that a failing run shows all three
        // values at once.
        assertEquals(server.getUserid() + " Eileen " + phone, saved.getUserid() + " " + saved.getName() + " " + saved.getPhone());
        assertTrue(UserUtils.isLogined(app));
        // The read defaults to true, so false shows that the login wrote the flag; an absent key
        // would fail here.
        assertFalse(app.getSharedPreferences("userInfo", 0).getBoolean("isBuyIEileen", true));
        assertFalse(UserUtils.isBuy(app));
        // The same joined form checks the AVOS user: its username holds the server's user id, and
        // nickName and phoneNum are custom fields.
        AVUser avos = AVUser.getCurrentUser();
        assertEquals(server.getUserid() + " Eileen " + phone,
                avos.getUsername() + " " + avos.getString("nickName") + " " + avos.getString("phoneNum"));
    }

    @Test
    public void wrongOrShortInputIsAnsweredAndNobodyIsLoggedIn() {
        IEileenApplication app = Accounts.app();
        String phone = Accounts.newPhone();
        Accounts.signUpOnServer(phone, "secret1", "Eileen");
        LoginMainActivity a = open();
        View login = a.findViewById(R.id.tv_user_login_main_commit);

        // Both fields are still empty, so the phone-length toast comes first.
        assertEquals("请输入11位手机号码", clickForToast(login));
        type(a, R.id.et_user_login_main_phone, phone);
        type(a, R.id.et_user_login_main_password, "12345");
        // With a valid phone typed, the five characters of "12345" are one short of the
        // six-character minimum.
        assertEquals("密码不能少于6位", clickForToast(login));
        type(a, R.id.et_user_login_main_password, "secret2");
        assertEquals("密码错误", clickForToast(login));
        // "secret2" stays in the password field, so this click differs from the last one only by a
        // number nobody registered.
        type(a, R.id.et_user_login_main_phone, Accounts.newPhone());
        assertEquals("用户不存在", clickForToast(login));
        // None of the four rejected attempts may close the screen or leave a login behind, either
        // locally or in AVOS.
        assertFalse(a.isFinishing());
        assertFalse(UserUtils.isLogined(app));
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void aSecondDeviceConfirmsWithTheSmsCodeAndLogsInToAvosAgain() {
        IEileenApplication app = Accounts.app();
        String phone = Accounts.newPhone();
        User server = Accounts.signUpOnServer(phone, "secret1", "Eileen");
        Accounts.logIn(phone, "secret1");
        // Logging out of both AVOS and the app means the next login starts from nothing, so the
        // different MAC set below is what makes it look like another device.
        AVUser.logOut();
        UserUtils.logout(app);

        // the device check takes the MAC address as the device id
        WifiInfo other = ShadowWifiInfo.newInstance();
        shadowOf(other).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(other);
        LoginMainActivity a = open();
        type(a, R.id.et_user_login_main_phone, phone);
        type(a, R.id.et_user_login_main_password, "secret1");
        // The click only sends the code: the validation panel appears, it names the phone, and the
        // app stays logged out until the code is confirmed.
        assertEquals("验证码已发送，请注意查收短信", clickForToast(a.findViewById(R.id.tv_user_login_main_commit)));
        assertTrue(shown(a, R.id.ll_check_client_validation));
        assertTrue(text(a, R.id.tv_check_client_validation_phone).contains(phone));
        assertFalse(UserUtils.isLogined(app));

        View submit = a.findViewById(R.id.tv_check_client_validation_commit);
        type(a, R.id.et_check_client_validation_code, "x");
        assertEquals("验证码输入错误", clickForToast(submit));
        // TestSupport.server() returns the server that is already running, so lastCode reads the
        // code that the click above sent.
        type(a, R.id.et_check_client_validation_code, TestSupport.server().lastCode(phone));
        assertEquals("登录成功", clickForToast(submit));
        assertTrue(a.isFinishing());
        // The confirmed code logs the same server user in both locally and in AVOS.
        assertEquals(server.getUserid(), UserUtils.getUserInfoFromXml(app).getUserid());
        assertEquals(server.getUserid(), AVUser.getCurrentUser().getUsername());
    }

    @Test
    public void forgotPasswordSetsANewOneBySmsCode() {
        IEileenApplication app = Accounts.app();
        String phone = Accounts.newPhone();
        User server = Accounts.signUpOnServer(phone, "secret1", "Eileen");
        LoginMainActivity a = open();
        type(a, R.id.et_user_login_main_phone, phone);
        // The link carries the phone typed on the login panel over into the find-password field,
        // as the next assertion shows.
        a.findViewById(R.id.tv_user_forgot_password).performClick();
        assertTrue(shown(a, R.id.ll_user_login_find_pwd));
        assertEquals(phone, text(a, R.id.et_user_find_pwd_phone));

        View send = a.findViewById(R.id.tv_user_find_pwd_commit);
        type(a, R.id.et_user_find_pwd_phone, Accounts.newPhone());
        assertEquals("该手机号尚未注册", clickForToast(send));
        type(a, R.id.et_user_find_pwd_phone, phone);
        assertEquals("验证码已发送，请注意查收短信", clickForToast(send));
        assertTrue(shown(a, R.id.ll_user_find_pwd_validation));
        // The label reads 60 once the answer has arrived and the countdown has started; the test
        // waits for it before moving the clock.
        TestSupport.idleUntil(() -> text(a, R.id.tv_user_find_pwd_validation_timer).equals("60秒后重新获取"));
        // Moves the looper's clock on by 5 s, so the first countdown is at about 55 when the user
        // goes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // back and ask again within the minute: one countdown, one second a step
        a.findViewById(R.id.tv_user_find_pwd_validation_back).performClick();
        assertEquals("验证码已发送，请注意查收短信", clickForToast(send));
        TestSupport.idleUntil(() -> text(a, R.id.tv_user_find_pwd_validation_timer).equals("60秒后重新获取"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Tracing from the restarted 60: ten one-second steps give exactly 50. A countdown left
        // over from the first request would also write to the label, and the text would not read
        // exactly 50.
        assertEquals("50秒后重新获取", text(a, R.id.tv_user_find_pwd_validation_timer));

        View check = a.findViewById(R.id.tv_user_find_pwd_validation_commit);
        type(a, R.id.et_user_find_pwd_validation_code, "000");
        assertEquals("验证码输入错误", clickForToast(check));
        type(a, R.id.et_user_find_pwd_validation_code, TestSupport.server().lastCode(phone));
        // No toast is waited for here; the new-password panel appearing is what shows that the
        // code was accepted.
        check.performClick();
        assertTrue(shown(a, R.id.ll_user_find_pwd_complete));

        View save = a.findViewById(R.id.tv_user_find_pwd_complete_commit);
        type(a, R.id.et_user_find_pwd_new_1, "newpass1");
        type(a, R.id.et_user_find_pwd_new_2, "newpass2");
        assertEquals("两次输入的密码不一致", clickForToast(save));
        type(a, R.id.et_user_find_pwd_new_2, "newpass1");
        // A successful save closes the screen and leaves this user logged in locally.
        assertEquals("密码修改成功", clickForToast(save));
        assertTrue(a.isFinishing());
        assertEquals(server.getUserid(), UserUtils.getUserInfoFromXml(app).getUserid());
        assertTrue(UserUtils.isLogined(app));
        // A separate server login with the new password shows that the change reached the account
        // server.
        assertTrue(Accounts.passwordWorks(phone, "newpass1"));
    }

    /**
     * WeChat login greets the user by the third-party nickname and offers sign-up. Weibo login
     * only saves the profile under "sina" in the "info" preferences and logs nobody in.
     */
    @Test
    public void weChatOffersSignUpAndWeiboKeepsTheProfile() {
        IEileenApplication app = Accounts.app();
        LoginMainActivity a = open();
        a.findViewById(R.id.tv_user_login_weixin).performClick();
        // The dialog appears only after asynchronous work, so the test waits until it both exists
        // and is showing.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("WEIXIN user，欢迎回来", ((TextView) dialog.findViewById(R.id.tv_user_login_three_title)).getText().toString());
        dialog.findViewById(R.id.tv_user_login_three_login_or_sign).performClick();
        // The dialog's button starts UserSignUpActivity, which the test checks by the class name
        // in the next started intent.
        assertEquals(UserSignUpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Weibo is tried on a new login screen rather than on the one that has just started the
        // sign-up activity.
        open().findViewById(R.id.tv_user_login_weibo).performClick();
        TestSupport.idleUntil(() -> app.getSharedPreferences("info", 0).contains("sina"));
        // Only the screen_name entry is looked for inside the stored string.
        assertTrue(app.getSharedPreferences("info", 0).getString("sina", "").contains("screen_name=SINA user"));
        assertFalse(UserUtils.isLogined(app));
    }
}
