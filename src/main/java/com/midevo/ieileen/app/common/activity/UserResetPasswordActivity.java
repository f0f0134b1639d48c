/*
 * Lets a logged-in user change their password by entering the old one and the new one twice. Save
 * first requires a user with a phone number, then requires each field to be at least 6 characters
 * after trimming and the two new entries to match after trimming. It then sends the phone, old
 * password and first new password, untrimmed, through UserUtils.resetPwdByLogin on the app-wide
 * Volley queue. A response whose "message" is "success" shows a success toast and closes the
 * screen; any other message, a missing field or a request error shows a failure toast and keeps
 * the screen open.
 */
package com.midevo.ieileen.app.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.common.widget.MyToast;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @functionDescription 重置密码
 */
public class UserResetPasswordActivity extends Activity {
    /**
     * Taken from the application object so requests share the app-wide Volley queue instead of
     * creating one per screen.
     */
    private RequestQueue mQueue;
    // 返回
    private TextView tvBack;
    // 原密码
    private EditText etOldPwd;
    // 新密码
    private EditText etNewPwd1;
    // 再次新密码
    private EditText etNewPwd2;
    // 保存
    private TextView tvSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reset_password);
        initView();
    }

    private void initView() {
        mQueue = IEileenApplication.mQueue;
        tvBack = (TextView) findViewById(R.id.tv_user_reset_password_back);
        etOldPwd = (EditText) findViewById(R.id.et_user_reset_password_old);
        etNewPwd1 = (EditText) findViewById(R.id.et_user_reset_password_new1);
        etNewPwd2 = (EditText) findViewById(R.id.et_user_reset_password_new2);
        tvSave = (TextView) findViewById(R.id.tv_user_reset_password_save);
        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A missing user, or one without a phone number, stops here with the not-logged-in
                // tip, because the request is keyed by phone.
                User user = UserUtils
                        .getUserFromApplication(UserResetPasswordActivity.this);
                if (user == null || user.getPhone() == null) {
                    MyToast.showToast(UserResetPasswordActivity.this,
                            R.string.unlogin_tip, R.drawable.xx, Toast.LENGTH_SHORT);
                    return;
                }
                String oldPass = etOldPwd.getText().toString();
                String newPass1 = etNewPwd1.getText().toString();
                String newPass2 = etNewPwd2.getText().toString();
                // Lengths are checked after trimming, so " 12345 " counts as 5 characters and is
                // rejected even though it is 7 long.
                if (oldPass.trim().length() < 6
                		|| newPass1.trim().length() < 6
                		|| newPass2.trim().length() < 6) {
					MyToast.showToast(UserResetPasswordActivity.this,
							R.string.password_tip, R.drawable.xx, Toast.LENGTH_SHORT);
					return;
				}

                // Only the trimmed forms are compared, but the untrimmed newPass1 is what gets
                // sent below.
                if (!newPass1.trim().equals(newPass2.trim())) {
					MyToast.showToast(UserResetPasswordActivity.this,
							R.string.user_find_pwd_pwd_not_same, R.drawable.xx,
							Toast.LENGTH_SHORT);
					return;
				}
                UserUtils.resetPwdByLogin(user.getPhone(), oldPass, newPass1,
                        mQueue, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // getString throws JSONException when "message" is missing,
                                    // which falls into the catch below and shows the same failure
                                    // toast.
                                    if (response.getString("message").equals(
                                            "success")) {
                                        // 重置密码成功
                                        MyToast.showToast(
                                                UserResetPasswordActivity.this,
                                                R.string.user_reset_pwd_success,
                                                0, Toast.LENGTH_SHORT);
                                        // The screen closes only on confirmed success; every
                                        // failure path leaves the fields filled so the user can
                                        // correct and retry.
                                        finish();
                                    } else {
                                        MyToast.showToast(
                                                UserResetPasswordActivity.this,
                                                R.string.user_reset_pwd_fail,
                                                R.drawable.xx, Toast.LENGTH_SHORT);
                                    }
                                } catch (JSONException e) {
                                    MyToast.showToast(
                                            UserResetPasswordActivity.this,
                                            R.string.user_reset_pwd_fail,
                                            R.drawable.xx, Toast.LENGTH_SHORT);
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network and HTTP errors from Volley end here and show the same
                                // failure toast as a server-side rejection.
                                MyToast.showToast(UserResetPasswordActivity.this,
                                        R.string.user_reset_pwd_fail,
                                        R.drawable.xx, Toast.LENGTH_SHORT);
                            }
                        });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the pause calls in onPause so both analytics services record time spent on
        // this screen.
        MobclickAgent.onResume(this);
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        StatService.onPause(this);
    }
}
