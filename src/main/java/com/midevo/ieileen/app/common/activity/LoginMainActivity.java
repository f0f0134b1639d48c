/*
 * Runs the whole sign-in screen in one Activity: phone-and-password login, a three-step password
 * recovery (request a code, enter it, set a new password), an extra SMS check after login when the
 * check reply does not allow skipping it, and WeChat and Sina authorization through the Umeng
 * social controller. Each step is a LinearLayout panel in the same layout, and the click listeners
 * wired in bindViewAction swap panels by starting fadeOut and fadeIn and toggling VISIBLE and
 * INVISIBLE, so one panel shows at a time. Server calls go through UserUtils on the shared Volley
 * queue, and their listeners write the fields phone, valCode, valPhone and user that later steps
 * read. A resend countdown shares counter and isRunning with the valTimer Runnable, which redraws
 * through the Handler built in onCreate.
 */
package com.midevo.ieileen.app.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.model.HandlerCallBack;
import com.midevo.ieileen.app.common.model.JsonObjectBaseAuthRequest;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.common.widget.MyToast;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every panel's views are looked up once in initView and kept in fields, so all listeners below
 * act on the same view objects for the life of the Activity.
 */
public class LoginMainActivity extends Activity {

    private LinearLayout llLoginMain;
    private TextView tvLoginCancle;
    private TextView tvSignUp;
    private EditText etPhone;
    private EditText etPassword;
    private TextView tvLogin;
    private TextView tvForgotPwd;
    /**
     * Set only after a password login reply parses into a User; the SMS check panel is shown only
     * inside that branch, so tvValClientSubmit always finds it filled.
     */
    private User user;
    /**
     * Shared Volley queue taken from the application's static field; initExtend and onCreate both
     * assign it from that same field.
     */
    private RequestQueue mQueue;
    /**
     * Dialog shown after WeChat returns profile data, offering sign-up or dismissal; initView
     * gives it its own layout and stops outside touches from cancelling it.
     */
    private Dialog extendDialog;

    // 第三方登陆
    private TextView tvLoginWeixin;
    private TextView tvLoginWeibo;

    // 找回密码
    private LinearLayout llFindPwd;
    private TextView tvFindPwdBack;
    private EditText etFindPwdPhone;
    private TextView tvFindPwdSubmit;

    // 找回密码 验证码
    private LinearLayout llFindPwdVal;
    private TextView tvFindPwdPhoneTip;
    private EditText etValCode;
    private TextView tvFindPwdComplete;
    private TextView tvValTimer;
    private TextView tvFindPwdInputBack;

    // 验证完成 重置密码
    private LinearLayout llRestPwd;
    private TextView tvRestPwdBack;
    private EditText etNewPwd1;
    private EditText etNewPwd2;
    private TextView tvRestPwdSubmit;

    private Animation fadeIn;
    private Animation fadeOut;

    /**
     * Built in onCreate on the main thread, so its messages and posted runs execute there; message
     * what 1 carries a HandlerCallBack whose callBack is invoked.
     */
    private Handler handler;

    /**
     * Umeng social controller used by both OAuth flows and by onActivityResult to route SSO
     * results; initExtend registers the Sina SSO and WeChat handlers on its config.
     */
    UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

    // 用戶名Tv, 未注冊Tv, 注册登陆Tv，關閉
    private TextView tvUserName;
    private TextView tvNoSign;
    private TextView tvLoginOrSign;
    private TextView tvDialogClosed;

    // umeng
    UMWXHandler wxHandler;

    // val code
    private LinearLayout llValClient;
    private TextView tvValClientBack;
    private TextView tvValClientPhone;
    private EditText etValClientValCode;
    private TextView tvValClientSubmit;
    /**
     * Code from the last request reply with code 1; both code checks compare the typed text to it,
     * and until such a reply arrives it keeps this initial text.
     */
    private String valCode = "----";
    /**
     * Number the server echoes back with the code; the password reset sends this value rather than
     * the typed phone.
     */
    private String valPhone = "----";
    /**
     * Phone shared across listeners: the login and recovery submits overwrite it from their own
     * fields, while the resend click and the SMS check request reuse whatever was stored last.
     */
    private String phone = "";
    /**
     * Seconds left before a resend is allowed; each tick shows it and then decrements it, and it
     * goes back to 60 whenever a code is requested or a step is left.
     */
    int counter = 60;
    /**
     * Gate read at the start of every valTimer run; clearing it makes the next run send nothing
     * and post nothing, which ends the chain.
     */
    private boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_main);
        // Runs before any listener exists, so the Sina and WeChat handlers are registered before a
        // click can start an OAuth request.
        initExtend();
        mQueue = IEileenApplication.mQueue;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what 1 is handled; any other message is ignored.
                switch (msg.what) {
                    case 1:
                        HandlerCallBack callBack = (HandlerCallBack) msg.obj;
                        callBack.callBack();
                        break;
                }
            }
        };

        // Both animations are reused by every panel swap, fadeOut on the panel leaving and fadeIn
        // on the panel arriving.
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.win_fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.win_fade_out);

        // initView must precede bindViewAction because the listeners are attached to the fields it
        // fills; reversing the calls would leave those fields null.
        initView();
        bindViewAction();
    }

    private void initView() {
        llLoginMain = (LinearLayout) findViewById(R.id.ll_user_login_main);
        tvLoginCancle = (TextView) findViewById(R.id.tv_user_login_main_cancle);
        tvSignUp = (TextView) findViewById(R.id.tv_user_login_main_sign_up);
        etPhone = (EditText) findViewById(R.id.et_user_login_main_phone);
        etPassword = (EditText) findViewById(R.id.et_user_login_main_password);
        tvLogin = (TextView) findViewById(R.id.tv_user_login_main_commit);
        tvForgotPwd = (TextView) findViewById(R.id.tv_user_forgot_password);
        tvLoginWeixin = (TextView) findViewById(R.id.tv_user_login_weixin);
        tvLoginWeibo = (TextView) findViewById(R.id.tv_user_login_weibo);
        etPhone.requestFocus();

        llFindPwd = (LinearLayout) findViewById(R.id.ll_user_login_find_pwd);
        tvFindPwdBack = (TextView) findViewById(R.id.tv_user_find_pwd_back);
        etFindPwdPhone = (EditText) findViewById(R.id.et_user_find_pwd_phone);
        tvFindPwdSubmit = (TextView) findViewById(R.id.tv_user_find_pwd_commit);

        llFindPwdVal = (LinearLayout) findViewById(R.id.ll_user_find_pwd_validation);
        tvFindPwdPhoneTip = (TextView) findViewById(R.id.tv_user_find_pwd_validation_phone);
        etValCode = (EditText) findViewById(R.id.et_user_find_pwd_validation_code);
        tvFindPwdComplete = (TextView) findViewById(R.id.tv_user_find_pwd_validation_commit);
        tvValTimer = (TextView) findViewById(R.id.tv_user_find_pwd_validation_timer);
        tvFindPwdInputBack = (TextView) findViewById(R.id.tv_user_find_pwd_validation_back);

        llRestPwd = (LinearLayout) findViewById(R.id.ll_user_find_pwd_complete);
        tvRestPwdBack = (TextView) findViewById(R.id.tv_user_find_pwd_complete_return);
        etNewPwd1 = (EditText) findViewById(R.id.et_user_find_pwd_new_1);
        etNewPwd2 = (EditText) findViewById(R.id.et_user_find_pwd_new_2);
        tvRestPwdSubmit = (TextView) findViewById(R.id.tv_user_find_pwd_complete_commit);

        // The dialog has its own layout, so its four views below are found through the dialog
        // rather than the Activity.
        extendDialog = new Dialog(this, R.style.show_msg_dialog);

        extendDialog.setContentView(R.layout.user_login_back_dialog);
        extendDialog.setCanceledOnTouchOutside(false);

        tvUserName = (TextView) extendDialog.findViewById(R.id.tv_user_login_three_title);
        tvNoSign = (TextView) extendDialog.findViewById(R.id.tv_user_login_three_nosign);
        tvLoginOrSign = (TextView) extendDialog.findViewById(R.id.tv_user_login_three_login_or_sign);
        tvDialogClosed = (TextView) extendDialog.findViewById(R.id.tv_user_login_three_cancle);

        // Panel for the extra SMS check after a password login whose check reply did not say to
        // skip it.
        llValClient = (LinearLayout) findViewById(R.id.ll_check_client_validation);
        tvValClientBack = (TextView) findViewById(R.id.tv_check_client_validation_back);
        tvValClientPhone = (TextView) findViewById(R.id.tv_check_client_validation_phone);
        etValClientValCode = (EditText) findViewById(R.id.et_check_client_validation_code);
        tvValClientSubmit = (TextView) findViewById(R.id.tv_check_client_validation_commit);
    }

    private void bindViewAction() {
        Utils.showSoftInput( this);
        // 关闭
        tvLoginCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close only finishes the Activity; no field is saved.
                finish();
            }
        });

        // 跳转注冊
        tvSignUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens sign-up with a slide transition and finishes this screen, so pressing back
                // in sign-up does not come back here.
                startActivity(new Intent(LoginMainActivity.this, UserSignUpActivity.class));
                overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
                finish();
            }
        });

        tvLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in the field instead of a local because the nested login callbacks and
                // the later SMS check request read it.
                phone = etPhone.getText().toString();
                final String password = etPassword.getText().toString();
                // Only lengths are checked: the phone must be exactly 11 characters and the
                // password at least 6, so a 10-character phone is rejected before any request and
                // digits are not verified.
                if (phone.length() != 11) {
                    MyToast.showToast(LoginMainActivity.this, R.string.phone_tip, R.drawable.xx,
                            Toast.LENGTH_SHORT);
                } else if (password.length() < 6) {
                    MyToast.showToast(LoginMainActivity.this, R.string.password_tip, R.drawable.xx,
                            Toast.LENGTH_SHORT);
                } else {
                    // Sends the credentials through UserUtils.login; its result receives
                    // showDialog with the login title and message resources before the reply
                    // arrives.
                    UserUtils.login(phone, password, mQueue, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // An error reply has message "false" or "failed" plus a code: code
                                // "0" shows the wrong-password toast and "1" the user-not-found
                                // toast, each returning early. Any other code, no message key, or
                                // a JSONException (caught and ignored) falls through to parsing a
                                // user.
                                if (response.has("message")) {
                                    if ("false".equals(response.getString("message"))
                                        || "failed".equals(response.getString("message"))) {
                                        String code = response.getString("code");
                                        if ("0".equals(code)){
                                            MyToast.showToast(LoginMainActivity.this, R.string.user_login_fail_pass_fail, R.drawable.xx, Toast.LENGTH_SHORT);
                                            return;
                                        }
                                        if ("1".equals(code)) {
                                            MyToast.showToast(LoginMainActivity.this, R.string.user_login_fail_user_bot_exist, R.drawable.xx, Toast.LENGTH_SHORT);
                                            return;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                            // json2User decides the outcome: a non-null User continues the login,
                            // null shows the generic failure toast in the else branch.
                            final User user = UserUtils.json2User(response, LoginMainActivity.this);
                            if (user != null) {
                                LoginMainActivity.this.user = user;
                                // AvosUserUtils.signAvosUser gets the typed phone and password
                                // with the server's user id and name, then loginAvosUser gets the
                                // user id, a fixed password literal and the phone.
                                AvosUserUtils.signAvosUser(phone, password,
                                        LoginMainActivity.this.user.getUserid(), LoginMainActivity.this.user.getName(), null);
                                AvosUserUtils.loginAvosUser(LoginMainActivity.this.user.getUserid(), "DEFAULT_PASSWORD_PLACEHOLDER", phone);

                                // checkClient is called with the new user id; its reply decides
                                // between finishing now and requiring the SMS check, and
                                // showDialog is given empty title and message strings.
                                UserUtils.checkClient(LoginMainActivity.this,
                                mQueue, LoginMainActivity.this.user.getUserid(),
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // A reply without skip_sms shows the network failure toast
                                        // and leaves the screen on the login panel.
                                        if (response.has("skip_sms")) {
                                            try {
                                                String result = response
                                                        .getString("skip_sms");
                                                // Only the text "true", in any letter case, skips
                                                // the SMS step; the user is then handed to
                                                // saveUserInfoIntoXml and setUserToApplication
                                                // before checkBuy runs.
                                                if ("true".equalsIgnoreCase(result)) {
                                                    UserUtils.saveUserInfoIntoXml(
                                                            LoginMainActivity.this,
                                                            user);
                                                    UserUtils.setUserToApplication(
                                                            LoginMainActivity.this,
                                                            user);
                                                    // checkBuy gets the user id and a fixed string; of
                                                    // this listener only onEnd acts, finishing the
                                                    // screen and showing the success toast, while the
                                                    // other hooks return null.
                                                    UserUtils.checkBuy(
                                                            LoginMainActivity.this,
                                                            mQueue, user.getUserid(),
                                                            "973f1d758c666ff189d790c8eedc7325",
                                                            new UserUtils.Listener() {

                                                                @Override
                                                                public JsonObjectBaseAuthRequest onSuccess() {
                                                                    return null;
                                                                }

                                                                @Override
                                                                public JsonObjectBaseAuthRequest onStart() {
                                                                    return null;
                                                                }

                                                                @Override
                                                                public JsonObjectBaseAuthRequest onListener() {
                                                                    return null;
                                                                }

                                                                @Override
                                                                public JsonObjectBaseAuthRequest onFail() {
                                                                    return null;
                                                                }

                                                                @Override
                                                                public JsonObjectBaseAuthRequest onEnd() {
                                                                    finish();
                                                                    MyToast.showToast(LoginMainActivity.this, R.string.user_login_success, 0, Toast.LENGTH_SHORT);
                                                                    return null;
                                                                }
                                                            });
                                                } else {
                                                    // Otherwise a check code is requested for the stored
                                                    // phone, and the SMS check panel appears only when
                                                    // that reply's code is 1.
                                                    UserUtils.getCheckClientCode(
                                                            phone, mQueue,
                                                            new Response.Listener<JSONObject>() {
                                                                @Override
                                                                public void onResponse(
                                                                        JSONObject response) {
                                                                    try {
                                                                        int code = response
                                                                                .getInt("code");
                                                                        // Same reply codes as the recovery request: 0
                                                                        // unknown user, 1 code sent, 2 too many requests.
                                                                        if (code == 0) {
                                                                            MyToast.showToast(
                                                                                    LoginMainActivity.this,
                                                                                    R.string.user_sign_up_not_exsit,
                                                                                    R.drawable.xx,
                                                                                    Toast.LENGTH_SHORT);
                                                                        } else if (code == 1) {
                                                                            MyToast.showToast(
                                                                                    LoginMainActivity.this,
                                                                                    R.string.acquire_validation_code_success,
                                                                                    0,
                                                                                    Toast.LENGTH_SHORT);
                                                                            // Keeps the code and echoed number so
                                                                            // tvValClientSubmit can compare the typed code
                                                                            // against valCode.
                                                                            valCode = response
                                                                                    .getString("validation_code");
                                                                            valPhone = response
                                                                                    .getString("mobile_number");
                                                                            // The tip resource is formatted with the echoed
                                                                            // number and passed through Html.fromHtml so any
                                                                            // markup in the resource takes effect.
                                                                            String str = getString(
                                                                                    R.string.user_sign_up_validation_client_tip,
                                                                                    valPhone);
                                                                            tvValClientPhone
                                                                                    .setText(Html
                                                                                            .fromHtml(str));
                                                                            // Swaps from login to the check panel; INVISIBLE
                                                                            // keeps the login panel's layout space, so the later
                                                                            // swap back restores it in place.
                                                                            llLoginMain.startAnimation(fadeOut);
                                                                            llValClient.startAnimation(fadeIn);
                                                                            llLoginMain.setVisibility(View.INVISIBLE);
                                                                            llValClient.setVisibility(View.VISIBLE);
                                                                        } else if (code == 2) {
                                                                            MyToast.showToast(
                                                                                    LoginMainActivity.this,
                                                                                    R.string.user_sign_up_retry_acquire_validation_code_too_many,
                                                                                    R.drawable.xx,
                                                                                    Toast.LENGTH_SHORT);
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        // A malformed reply only prints its stack trace; no
                                                                        // toast appears and the login panel stays.
                                                                        e.printStackTrace();
                                                                    }

                                                                }
                                                            },
                                                            new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(
                                                                        VolleyError error) {
                                                                    MyToast.showToast(
                                                                            LoginMainActivity.this,
                                                                            R.string.net_work_conn_fail,
                                                                            R.drawable.xx,
                                                                            Toast.LENGTH_SHORT);
                                                                }
                                                            });
                                                }
                                            } catch (JSONException e) {
                                                // A JSONException while reading skip_sms also ends
                                                // in the network failure toast.
                                                MyToast.showToast(
                                                        LoginMainActivity.this,
                                                        R.string.net_work_conn_fail,
                                                        R.drawable.xx,
                                                        Toast.LENGTH_SHORT);
                                                e.printStackTrace();
                                            }
                                        } else {
                                            MyToast.showToast(
                                                    LoginMainActivity.this,
                                                    R.string.net_work_conn_fail,
                                                    R.drawable.xx,
                                                    Toast.LENGTH_SHORT);
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Transport failures of the check request land here with
                                        // the same toast as a malformed reply.
                                        MyToast.showToast(
                                                LoginMainActivity.this,
                                                R.string.net_work_conn_fail,
                                                R.drawable.xx,
                                                Toast.LENGTH_SHORT);
                                    }
                                })
                .showDialog(LoginMainActivity.this, "", "", true);
                            } else {
                                // Reached when the reply did not parse into a User.
                                MyToast.showToast(LoginMainActivity.this, R.string.user_login_fail, R.drawable.xx, Toast.LENGTH_SHORT);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Transport failures of the login request itself.
                            MyToast.showToast(LoginMainActivity.this, R.string.net_work_conn_fail, R.drawable.xx,
                                    Toast.LENGTH_SHORT);
                        }
                    }).showDialog(LoginMainActivity.this, R.string.dialog_title, R.string.dialog_loging, true);
                }
            }
        });

        tvForgotPwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens recovery; its phone field is prefilled from the login field only when that
                // has 11 characters, otherwise cleared so a partial number is not carried over.
                llLoginMain.startAnimation(fadeOut);
                llFindPwd.startAnimation(fadeIn);
                llLoginMain.setVisibility(View.INVISIBLE);
                llFindPwd.setVisibility(View.VISIBLE);

                // phone takes the login field's value here even when invalid; the recovery submit
                // overwrites it before any request uses it.
                phone = etPhone.getText().toString();
                if (phone.length() == 11) {
                    etFindPwdPhone.setText(phone);
                } else {
                    etFindPwdPhone.setText("");
                }
            }
        });

        // Back from recovery only swaps panels; the typed recovery phone stays in its field.
        tvFindPwdBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                llFindPwd.startAnimation(fadeOut);
                llLoginMain.startAnimation(fadeIn);
                llLoginMain.setVisibility(View.VISIBLE);
                llFindPwd.setVisibility(View.INVISIBLE);
            }
        });

        // Recovery step one: rejects a phone that is not 11 characters, then requests a
        // FIND_PWD_CODE code with the getcode dialog message.
        tvFindPwdSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = etFindPwdPhone.getText().toString();
                if (phone.length() != 11) {
                    MyToast.showToast(LoginMainActivity.this, R.string.phone_tip, R.drawable.xx,
                            Toast.LENGTH_SHORT);
                } else {
                    UserUtils.getCode(
                            phone,
                            UserUtils.CodeType.FIND_PWD_CODE,
                            mQueue,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        int code = response.getInt("code");
                                        if (code == 0) {
                                            MyToast.showToast(
                                                    LoginMainActivity.this,
                                                    R.string.user_sign_up_not_exsit,
                                                    R.drawable.xx,
                                                    Toast.LENGTH_SHORT);
                                        } else if (code == 1) {
                                            MyToast.showToast(
                                                    LoginMainActivity.this,
                                                    R.string.acquire_validation_code_success,
                                                    0, Toast.LENGTH_SHORT);
                                            // Both values are read in the code 1 branch, so they
                                            // change only on a successful request; earlier values
                                            // remain after codes 0 or 2.
                                            valCode = response.getString("validation_code");
                                            valPhone = response.getString("mobile_number");

                                            // Shows the number the server echoed, not the typed
                                            // one.
                                            tvFindPwdPhoneTip.setText(valPhone);
                                            llFindPwd.startAnimation(fadeOut);
                                            llFindPwdVal.startAnimation(fadeIn);
                                            llFindPwdVal.setVisibility(View.VISIBLE);
                                            llFindPwd.setVisibility(View.INVISIBLE);

                                            // Starts the countdown: isRunning on and counter at
                                            // 60, then a pending reposted run is removed so the
                                            // new start is not doubled by an earlier chain. The
                                            // first run starts on a new Thread; later runs come
                                            // from handler.postDelayed.
                                            isRunning = true;
                                            counter = 60;
                                            handler.removeCallbacks(valTimer);
                                            new Thread(valTimer).start();

                                        } else if (code == 2) {
                                            MyToast.showToast(
                                                    LoginMainActivity.this,
                                                    R.string.user_sign_up_retry_acquire_validation_code_too_many,
                                                    R.drawable.xx,
                                                    Toast.LENGTH_SHORT);
                                        }
                                    } catch (JSONException e) {
                                        // A parse failure of the code reply shows the network
                                        // failure toast and stays on the phone panel.
                                        MyToast.showToast(
                                                LoginMainActivity.this,
                                                R.string.net_work_conn_fail,
                                                R.drawable.xx,
                                                Toast.LENGTH_SHORT);
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    MyToast.showToast(LoginMainActivity.this, R.string.net_work_conn_fail,
                                            R.drawable.xx, Toast.LENGTH_SHORT);
                                }
                            })
                            .showDialog(LoginMainActivity.this, R.string.dialog_title,
                                    R.string.dialog_getcode, true);
                }
            }
        });

        // Back from code entry returns to the phone panel without touching isRunning or counter,
        // so an active countdown keeps ticking.
        tvFindPwdInputBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                llFindPwdVal.startAnimation(fadeOut);
                llFindPwd.startAnimation(fadeIn);
                llFindPwdVal.setVisibility(View.INVISIBLE);
                llFindPwd.setVisibility(View.VISIBLE);
            }
        });

        // The timer text doubles as the resend link: every counting tick sets it unclickable and
        // the final tick, once counter drops below zero, makes it clickable again.
        tvValTimer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resends for the stored phone and handles the same reply codes as the first
                // request, updating valCode and valPhone on code 1.
                UserUtils.getCode(phone, UserUtils.CodeType.FIND_PWD_CODE, mQueue, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 0) {
                                MyToast.showToast(LoginMainActivity.this,
                                        R.string.user_sign_up_not_exsit, 0, Toast.LENGTH_SHORT);
                            } else if (code == 1) {
                                MyToast.showToast(LoginMainActivity.this,
                                        R.string.acquire_validation_code_success, 0, Toast.LENGTH_SHORT);
                                valCode = response.getString("validation_code");
                                valPhone = response.getString("mobile_number");
                                tvFindPwdPhoneTip.setText(valPhone);
                                // Restarts the countdown from 60 and launches valTimer on a new
                                // Thread.
                                isRunning = true;
                                counter = 60;
                                new Thread(valTimer).start();
                            } else if (code == 2) {
                                MyToast.showToast(
                                        LoginMainActivity.this,
                                        R.string.user_sign_up_retry_acquire_validation_code_too_many,
                                        R.drawable.xx, Toast.LENGTH_SHORT);
                            }
                        } catch (JSONException e) {
                            MyToast.showToast(LoginMainActivity.this, R.string.net_work_conn_fail,
                                    R.drawable.xx, Toast.LENGTH_SHORT);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MyToast.showToast(LoginMainActivity.this, R.string.net_work_conn_fail,
                                R.drawable.xx, Toast.LENGTH_SHORT);
                    }
                }).showDialog(LoginMainActivity.this, R.string.dialog_title, R.string.dialog_getcode, true);
            }
        });

        // The code check is local: the typed text must equal valCode exactly, so a stray space
        // fails. On a match the countdown stops and the reset panel appears.
        tvFindPwdComplete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String val = etValCode.getText().toString();
                if (val.equals(valCode)) {
                    // With isRunning cleared, the next scheduled tick sends nothing and posts
                    // nothing, leaving the timer text as it was.
                    isRunning = false;
                    counter = 60;
                    llFindPwdVal.startAnimation(fadeOut);
                    llRestPwd.startAnimation(fadeIn);
                    llRestPwd.setVisibility(View.VISIBLE);
                    llFindPwdVal.setVisibility(View.INVISIBLE);
                } else {
                    MyToast.showToast(LoginMainActivity.this,
                            R.string.user_sign_up_validation_code_input_fail, R.drawable.xx,
                            Toast.LENGTH_SHORT);
                }
            }
        });

        // Back from the reset panel stops the countdown and clears the typed code and both new
        // passwords, so the code has to be typed again before reaching this panel.
        tvRestPwdBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isRunning = false;
                counter = 60;
                etValCode.setText("");
                etNewPwd1.setText("");
                etNewPwd2.setText("");
                llRestPwd.startAnimation(fadeOut);
                llFindPwdVal.startAnimation(fadeIn);
                llFindPwdVal.setVisibility(View.VISIBLE);
                llRestPwd.setVisibility(View.INVISIBLE);
            }
        });

        // Both new passwords need at least 6 characters and must match: "abcdef" and "abcdeg" pass
        // the length test but show the mismatch toast.
        tvRestPwdSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPwd1 = etNewPwd1.getText().toString();
                String newPwd2 = etNewPwd2.getText().toString();

                if (newPwd1.length() < 6 || newPwd2.length() < 6) {
                    MyToast.showToast(LoginMainActivity.this, R.string.password_tip, R.drawable.xx,
                            Toast.LENGTH_SHORT);
                } else {
                    if (newPwd1.equals(newPwd2)) {
                        // The reset sends valPhone and valCode from the last successful reply, not
                        // the text fields, together with the new password.
                        UserUtils.resetPwdByValCode(valPhone, valCode, newPwd1, mQueue,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // A reply that parses to a User counts as success; that
                                        // user is saved and set in the application, the login
                                        // fields are cleared and the screen closes.
                                        User user = UserUtils.json2User(response,
                                                LoginMainActivity.this);
                                        if (user != null) {
                                            UserUtils.saveUserInfoIntoXml(LoginMainActivity.this,
                                                    user);
                                            UserUtils.setUserToApplication(LoginMainActivity.this,
                                                    user);
                                            etPhone.setText("");
                                            etPassword.setText("");
                                            MyToast.showToast(LoginMainActivity.this,
                                                    R.string.user_reset_pwd_success,
                                                    0, Toast.LENGTH_SHORT);
                                            finish();
                                        } else {
                                            MyToast.showToast(LoginMainActivity.this,
                                                    R.string.user_reset_pwd_fail, R.drawable.xx,
                                                    Toast.LENGTH_SHORT);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        MyToast.showToast(LoginMainActivity.this, R.string.net_work_conn_fail,
                                                R.drawable.xx, Toast.LENGTH_SHORT);
                                    }
                                }).showDialog(LoginMainActivity.this, R.string.dialog_title,
                                R.string.dialog_saving,
                                true);
                    } else {
                        // Mismatched passwords keep the reset panel open with both fields intact.
                        MyToast.showToast(LoginMainActivity.this, R.string.user_find_pwd_pwd_not_same,
                                R.drawable.xx, Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        // Starts the WeChat flow, which ends by showing extendDialog with the returned nickname.
        tvLoginWeixin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                weixinLogin(LoginMainActivity.this);
            }
        });

        // Starts the Sina flow; its profile data is only written out, with no dialog or login.
        tvLoginWeibo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sinaLogin(LoginMainActivity.this);
            }
        });

        // Both this and the close view only hide the dialog; it stays built, so showExtendDialog
        // can show it again.
        tvNoSign.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extendDialog.hide();
            }
        });

        // Goes to sign-up and finishes this screen.
        tvLoginOrSign.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginMainActivity.this, UserSignUpActivity.class));
                finish();
            }
        });

        tvDialogClosed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extendDialog.hide();
            }
        });

        // Completes the SMS check: on a match the user from the login reply is saved and set in
        // the application, checkBuy runs with a null listener, and the screen closes with the
        // success toast.
        tvValClientSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = etValClientValCode.getText().toString();
                if (code.equals(valCode)) {
                    UserUtils.saveUserInfoIntoXml(LoginMainActivity.this, user);
                    UserUtils.setUserToApplication(LoginMainActivity.this, user);
                    UserUtils.checkBuy(LoginMainActivity.this, mQueue, user.getUserid(),
                            "973f1d758c666ff189d790c8eedc7325", null);
                    finish();
                    MyToast.showToast(LoginMainActivity.this, R.string.user_login_success, 0, Toast.LENGTH_SHORT);
                    finish();
                } else {
                    MyToast.showToast(LoginMainActivity.this,
                            R.string.user_sign_up_validation_code_input_fail, R.drawable.xx,
                            Toast.LENGTH_SHORT);
                }
            }
        });

        // Back from the check panel returns to login; user keeps the value from the login reply.
        tvValClientBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                llValClient.startAnimation(fadeOut);
                llLoginMain.startAnimation(fadeIn);
                llValClient.setVisibility(View.INVISIBLE);
                llLoginMain.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Tick body run by the Handler: sets the hint colour and the timer text with the current
     * count, then decrements it, e.g. counter 60 shows 60 and leaves 59.
     */
    HandlerCallBack callBack = new HandlerCallBack() {
        @Override
        public void callBack() {
            tvValTimer.setTextColor(getResources().getColor(R.color.hint3));
            tvValTimer.setText(getString(R.string.user_sign_up_retry_acquire_validation_code_timer,
                    "" + counter));
            counter--;
        }
    };

    /**
     * Countdown loop. While isRunning holds and counter is 0 or more, each run disables the link,
     * sends the tick callback and reposts itself 1000 ms later. Since the callback decrements
     * counter, 61 ticks show 60 down to 0; the next run sees -1, sends the restore callback and
     * does not repost, ending about 61 seconds after the start.
     */
    private Runnable valTimer = new Runnable() {
        @Override
        public void run() {
            // When isRunning is false no message is sent and no repost is made.
            if (isRunning) {
                if (counter < 0) {
                    Message message = handler.obtainMessage(1,
                            new HandlerCallBack() {
                                @Override
                                public void callBack() {
                                    tvValTimer.setClickable(true);
                                    tvValTimer.setTextColor(getResources().getColor(R.color.blue));
                                    tvValTimer.setText(getResources().getString(
                                            R.string.user_sign_up_retry_acquire_validation_code));
                                    // Reset here so the next countdown again starts from 60.
                                    counter = 60;
                                }
                            });
                    message.sendToTarget();

                } else {
                    tvValTimer.setClickable(false);
                    Message message = handler.obtainMessage(1,
                            callBack);
                    message.sendToTarget();
                    // Reposting through the handler makes every run after the first execute on the
                    // handler's thread, and the message sent just before is handled before this
                    // delayed run.
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Sina OAuth: only a Bundle with a non-empty uid counts as success and leads to the profile
     * fetch; errors, cancels and starts are only logged.
     */
    public void sinaLogin(Context context) {
        mController.doOauthVerify(context, SHARE_MEDIA.SINA, new UMAuthListener() {
            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {

                Log.d("新浪登录失败", e.toString());
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // 获取uid
                if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                    // 授权成功
                    MyToast.showToast(LoginMainActivity.this, "授权成功.", 0, Toast.LENGTH_SHORT);
                    Log.d("新浪登录", "授权成功");
                    getSinaUserInfo(LoginMainActivity.this);
                } else {
                    Log.d("新浪登录", "授权失败");
                    MyToast.showToast(LoginMainActivity.this, "授权失败.", R.drawable.xx, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Log.d("新浪登录", "取消登录");
            }

            @Override
            public void onStart(SHARE_MEDIA platform) {
                Log.d("新浪登录", "开始登录");
            }

        });
    }

    /**
     * Sina profile fetch: on status 200 with a map, each entry becomes a key=value line ending in
     * CRLF and the text goes to Utils.writeInfo2Xml under "sina"; any other status does nothing.
     */
    public void getSinaUserInfo(Context context) {
        mController.getPlatformInfo(context, SHARE_MEDIA.SINA, new UMDataListener() {
            @Override
            public void onStart() {
                MyToast.showToast(LoginMainActivity.this, "获取平台数据开始...", 0,
                        Toast.LENGTH_SHORT);
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                if (status == 200 && info != null) {
                    StringBuilder sb = new StringBuilder();
                    Set<String> keys = info.keySet();
                    for (String key : keys) {
                        // Lines follow the key set's iteration order and each value is turned into
                        // text with toString.
                        sb.append(key + "=" + info.get(key).toString() + "\r\n");
                    }
                    Utils.writeInfo2Xml(LoginMainActivity.this, "sina", sb.toString());
                }
            }
        });
    }

    /**
     * WeChat OAuth, with the profile fetch chained inside onComplete; each stage shows a toast,
     * and onError passes the exception message to writeInfo2Xml.
     */
    public void weixinLogin(final Context context) {
        mController.doOauthVerify(context,
                SHARE_MEDIA.WEIXIN,
                new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                        Toast.makeText(context, "授权开始", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA platform) {
                        Utils.writeInfo2Xml(LoginMainActivity.this, "weixin onError", e.getMessage());
                        Toast.makeText(context, "授权错误", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(Bundle value,
                            SHARE_MEDIA platform) {
                        Toast.makeText(context, "授权完成", Toast.LENGTH_SHORT).show();
                        // 获取微信平台的用户信息
                        mController.getPlatformInfo(context,
                                SHARE_MEDIA.WEIXIN,
                                new UMDataListener() {
                                    @Override
                                    public void onStart() {
                                        Toast.makeText(context, "获取平台数据开始...",
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onComplete(int status,
                                            Map<String, Object> info) {
                                        // On status 200 with a map, the same key=value text is
                                        // built, the nickname goes to the dialog, and the text is
                                        // written and logged; any other outcome shows the status
                                        // and writes it with the map.
                                        if (status == 200 && info != null) {
                                            StringBuilder sb = new StringBuilder();
                                            Set<String> keys = info.keySet();
                                            for (String key : keys) {
                                                sb.append(key
                                                        + "="
                                                        + info.get(key).toString()
                                                                + "\r\n");
                                            }
                                            // Reads the "nickname" entry of the profile map and
                                            // passes it to showExtendDialog.
                                            showExtendDialog(info.get("nickname").toString());
                                            Utils.writeInfo2Xml(LoginMainActivity.this, "weixinLogin", sb.toString());
                                            Log.d("TestData", sb.toString());
                                        } else {
                                            Toast.makeText(context,
                                                    "发生错误：" + status,
                                                    Toast.LENGTH_SHORT).show();
                                            Utils.writeInfo2Xml(LoginMainActivity.this, "weixinLoginError", status + "   " + info);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                        Toast.makeText(context, "授权取消", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /** 使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        // Only request codes that the controller's config maps to an SSO handler are forwarded;
        // other results get just the superclass handling.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Called from onCreate before initView: sets the Sina SSO handler on the controller's config
     * and builds the WeChat handler from the app id and secret strings.
     */
    private void initExtend() {
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        // 微信
        wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        // addToSocialSDK registers the WeChat handler so doOauthVerify with SHARE_MEDIA.WEIXIN can
        // use it.
        wxHandler.addToSocialSDK();
        mQueue = IEileenApplication.mQueue;
    }

    public void showExtendDialog(String userName) {
        // The title is the string resource formatted with the given name before the dialog shows.
        tvUserName.setText(getResources().getString(R.string.dialog_user_login_name, userName));
        extendDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng and Tencent analytics are resumed here and paused in onPause, keeping each resume
        // paired with a pause.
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
