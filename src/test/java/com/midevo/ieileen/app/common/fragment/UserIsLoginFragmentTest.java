/*
 * Tests the logged-in part of the settings screen: showing and editing the nickname, opening the
 * password screen, and logging out. Each test calls logInAndOpenSettings, which signs up a new
 * account, logs in, opens settings and fills the phone and user fields that later asserts read.
 * Logout is checked in three places together: the application, the "userInfo" preferences and the
 * AVOS session. The second test also sets ManuscriptMainActivity's static download flags to force
 * a confirm dialog, and restores them in a finally block.
 */
package com.midevo.ieileen.app.common.fragment;

import static com.midevo.ieileen.app.common.Accounts.clickForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.Accounts;
import com.midevo.ieileen.app.common.activity.SettingActivity;
import com.midevo.ieileen.app.common.activity.UserResetPasswordActivity;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.manuscript.activity.ManuscriptMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserIsLoginFragmentTest {

    /**
     * Set by logInAndOpenSettings and used later to log the same account back in.
     */
    private String phone;
    /**
     * The user returned by the server sign-up; its userid is compared with the AVOS username after
     * logging in again.
     */
    private User user;

    private SettingActivity logInAndOpenSettings() {
        Accounts.app();
        phone = Accounts.newPhone();
        user = Accounts.signUpOnServer(phone, "secret1", "Eileen");
        Accounts.logIn(phone, "secret1");
        return Accounts.openSettings().get();
    }

    /**
     * Logged out means all three stores are empty: the user held by the application, every
     * "userInfo" preference, and the AVOS current user.
     */
    private void assertLoggedOut(IEileenApplication app) {
        assertNull(UserUtils.getUserFromApplication(app));
        assertTrue(app.getSharedPreferences("userInfo", 0).getAll().isEmpty());
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void showsTheUserAndSavesANewNickname() {
        SettingActivity s = logInAndOpenSettings();
        IEileenApplication app = (IEileenApplication) s.getApplication();
        EditText name = (EditText) s.findViewById(R.id.et_user_islogin_username);
        View save = s.findViewById(R.id.tv_user_info_setting_save);
        assertEquals("Eileen", name.getText().toString());
        assertEquals(phone, ((TextView) s.findViewById(R.id.tv_user_islogin_phone)).getText().toString());

        // Focusing the name field is what makes the save button appear.
        name.requestFocus();
        assertEquals(View.VISIBLE, save.getVisibility());
        // A name made only of spaces counts as empty, so the nickname is trimmed before the check.
        name.setText("  ");
        assertEquals("昵称不能为空", clickForToast(save));
        name.setText("Ailing");
        assertEquals("修改成功", clickForToast(save));
        // A successful save hides the button again and writes the name both to local preferences
        // and to the AVOS user.
        assertEquals(View.INVISIBLE, save.getVisibility());
        assertEquals("Ailing", app.getSharedPreferences("userInfo", 0).getString("name", ""));
        assertEquals("Ailing", AVUser.getCurrentUser().getString("nickName"));

        s.findViewById(R.id.tv_user_islogin_reset_password).performClick();
        assertEquals(UserResetPasswordActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutClosesTheScreenAsksFirstDuringADownloadAndAvosTakesTheUserBack() {
        SettingActivity s = logInAndOpenSettings();
        IEileenApplication app = (IEileenApplication) s.getApplication();
        s.findViewById(R.id.tv_user_islogin_logout).performClick();
        assertTrue(s.isFinishing());
        assertLoggedOut(app);
        Accounts.logIn(phone, "secret1");
        // After logging in again, the AVOS username equals the userid returned at sign-up.
        assertEquals(user.getUserid(), AVUser.getCurrentUser().getUsername());

        s = Accounts.openSettings().get();
        // A true entry in this static array makes logout ask for confirmation first. Index 1 is
        // set here and is expected to be cleared by the logout.
        ManuscriptMainActivity.isDownloadings = new boolean[] {false, true};
        try {
            View logout = s.findViewById(R.id.tv_user_islogin_logout);
            logout.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Cancel closes the dialog and leaves the user logged in.
            dialog.findViewById(R.id.tv_user_logout_cancle).performClick();
            assertFalse(dialog.isShowing());
            assertTrue(UserUtils.isLogined(app));

            logout.performClick();
            dialog.findViewById(R.id.tv_user_logout_logout).performClick();
            assertTrue(s.isFinishing());
            // Confirming the logout clears the download flag it found set.
            assertFalse(ManuscriptMainActivity.isDownloadings[1]);
            assertLoggedOut(app);
        } finally {
            // The array is static and outlives the test, so it is reset even when an assert fails.
            ManuscriptMainActivity.isDownloadings = new boolean[] {false, false};
        }
    }
}
