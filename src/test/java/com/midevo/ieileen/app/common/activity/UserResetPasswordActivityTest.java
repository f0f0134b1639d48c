/*
 * Drives the password-change screen under Robolectric. The first test opens it from the settings
 * screen of a freshly signed-up, logged-in account and walks through the validation toast, the
 * wrong-old-password toast and the success toast in that order. It then checks on the server that
 * the new password works and the old one does not. The second test opens the screen with nobody
 * logged in.
 */
package com.midevo.ieileen.app.common.activity;

import static com.midevo.ieileen.app.common.Accounts.clickForToast;
import static com.midevo.ieileen.app.common.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.Accounts;
import com.midevo.ieileen.app.common.utils.UserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserResetPasswordActivityTest {

    /**
     * Fills the old password and both new password fields, clicks save and returns the toast text.
     * Each call overwrites what the previous call typed, so one activity serves every attempt.
     */
    private static String save(UserResetPasswordActivity a, String old, String new1, String new2) {
        type(a, R.id.et_user_reset_password_old, old);
        type(a, R.id.et_user_reset_password_new1, new1);
        type(a, R.id.et_user_reset_password_new2, new2);
        return clickForToast(a.findViewById(R.id.tv_user_reset_password_save));
    }

    @Test
    public void changesThePasswordWhileLoggedIn() {
        Accounts.app();
        String phone = Accounts.newPhone();
        Accounts.signUpOnServer(phone, "secret1", "Eileen");
        Accounts.logIn(phone, "secret1");
        SettingActivity s = Accounts.openSettings().get();
        s.findViewById(R.id.tv_user_islogin_reset_password).performClick();
        // The activity is built from the intent that the settings click started, so it receives
        // whatever that click put in.
        UserResetPasswordActivity a = Robolectric.buildActivity(UserResetPasswordActivity.class,
                shadowOf(s).getNextStartedActivity()).setup().get();

        // The padded " 12345 " still gives the too-short toast, so the length check runs on
        // trimmed text: five characters against the minimum of six.
        assertEquals("密码不能少于6位", save(a, "secret1", " 12345 ", " 12345 "));
        assertEquals("两次输入的密码不一致", save(a, "secret1", "newpass1", "newpass2"));
        // A wrong old password with matching new ones fails at the server, and the screen stays
        // open for another try.
        assertEquals("密码修改失败", save(a, "secret9", "newpass1", "newpass1"));
        assertFalse(a.isFinishing());
        // The second new password has a trailing space yet counts as matching, so both are trimmed
        // before they are compared. Success closes the screen.
        assertEquals("密码修改成功", save(a, "secret1", "newpass1", "newpass1 "));
        assertTrue(a.isFinishing());
        assertTrue(Accounts.passwordWorks(phone, "newpass1"));
        assertFalse(Accounts.passwordWorks(phone, "secret1"));
    }

    @Test
    public void aLoggedOutUserIsToldSo() {
        UserUtils.logout(Accounts.app());
        // This activity is built without an intent after logout, and the not-logged-in toast is
        // checked as the answer to save.
        UserResetPasswordActivity a = Robolectric.buildActivity(UserResetPasswordActivity.class).setup().get();
        assertEquals("您还没有登录", save(a, "secret1", "newpass1", "newpass1"));
    }
}
