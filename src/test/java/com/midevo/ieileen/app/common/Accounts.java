package com.midevo.ieileen.app.common;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.MainActivity;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.activity.LoginMainActivity;
import com.midevo.ieileen.app.common.activity.SettingActivity;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.utils.UserUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the account tests share: the app, new phone numbers, server accounts, logging in, the settings and toasts. */
public final class Accounts {

    private static final AtomicInteger next = new AtomicInteger((int) (System.nanoTime() % 10000000));

    private Accounts() {
    }

    /** Starts the local server and waits until the launch sync has read the (empty) stored login. */
    public static IEileenApplication app() {
        TestSupport.server();
        final IEileenApplication app = (IEileenApplication) RuntimeEnvironment.getApplication();
        TestSupport.idleUntil(() -> app.getCurrentUser() != null);
        return app;
    }

    /** An 11-digit phone number no other test has used. */
    public static String newPhone() {
        return String.format("139%08d", next.incrementAndGet() % 100000000);
    }

    /** Registers a user on the account server through the app's own request and returns it. */
    public static User signUpOnServer(String phone, String password, String name) {
        final AtomicReference<JSONObject> res = new AtomicReference<JSONObject>();
        UserUtils.signUp("", name, password, phone, IEileenApplication.mQueue, res::set, null);
        TestSupport.idleUntil(() -> res.get() != null);
        User user = UserUtils.json2User(res.get(), RuntimeEnvironment.getApplication());
        assertNotNull(user);
        return user;
    }

    /** Whether the account server takes this phone and password. */
    public static boolean passwordWorks(String phone, String password) {
        final AtomicReference<JSONObject> res = new AtomicReference<JSONObject>();
        UserUtils.login(phone, password, IEileenApplication.mQueue, res::set, null);
        TestSupport.idleUntil(() -> res.get() != null);
        return UserUtils.json2User(res.get(), RuntimeEnvironment.getApplication()) != null;
    }

    /** Logs in from the login screen as a person does and waits until the screen closes. */
    public static void logIn(String phone, String password) {
        final LoginMainActivity a = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        type(a, R.id.et_user_login_main_phone, phone);
        type(a, R.id.et_user_login_main_password, password);
        a.findViewById(R.id.tv_user_login_main_commit).performClick();
        TestSupport.idleUntil(() -> a.isFinishing());
    }

    /** Opens the settings as the home screen's setting button does. */
    public static ActivityController<SettingActivity> openSettings() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.tv_main_setting).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the view, waits for the next toast and returns its text. */
    public static String clickForToast(View view) {
        final int shown = ShadowToast.shownToastCount();
        view.performClick();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return toast();
    }

    /** The text of the last toast (MyToast puts it in R.id.tv_toast). */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }
}
