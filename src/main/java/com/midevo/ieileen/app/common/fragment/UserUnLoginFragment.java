/*
 * Settings screen for a user who is not signed in. It opens the login and sign-up screens, and
 * lets the user bind or unbind Sina Weibo and WeChat accounts through the Umeng social SDK. On
 * creation it configures the shared Umeng controller, wires the views, and then fetches the
 * profile for any platform that is already authorised. Tapping a platform row authorises it first
 * if needed, then fetches the profile into the matching data listener. On success the listener
 * shows the platform nickname, makes the row unclickable and reveals its unbind button. Unbinding
 * reverses those view changes once ShareUtils.logout completes. SSO results reach the SDK through
 * onActivityResult.
 */
package com.midevo.ieileen.app.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.LoginMainActivity;
import com.midevo.ieileen.app.common.activity.UserSignUpActivity;
import com.midevo.ieileen.app.common.utils.ShareUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.common.widget.MyToast;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.util.Map;

public class UserUnLoginFragment extends Fragment {

    private View view;
    private TextView tvBack, tvLogin, tvSign, tvSinaBindCancle, tvWxBindCancle;
    private LinearLayout llWxLogin, llSinaLogin;
    private TextView tvWxUserName, tvSinaUserName;
    /**
     * Created in initView and shared by initLoginUser and both row click handlers, each of which
     * passes them to the profile requests.
     */
    private SocializeListeners.UMDataListener wxDataListener, sinaDataListener;


    /**
     * A single controller keyed by the descriptor "com.umeng.login". It is used for authorisation,
     * profile requests, unbinding, and the SSO handler lookup.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.user_unlogin_fragment, null);
        // initView must run before initLoginUser, because the data listeners it passes are only
        // assigned in initView; reversing the order would hand null listeners to the profile
        // requests.
        ShareUtils.init(getActivity(), mController);
        initView();
        initLoginUser();
        return view;
    }


    /**
     * Restores the bound state on entry: each platform already authorised on this device has its
     * profile fetched without a new login.
     */
    private void initLoginUser() {
        if (OauthHelper.isAuthenticated(getActivity(), SHARE_MEDIA.WEIXIN)) {
            ShareUtils.getWeixinUserInfo(getActivity(), mController, wxDataListener);
        }
        if (OauthHelper.isAuthenticated(getActivity(), SHARE_MEDIA.SINA)) {
            ShareUtils.getSinaUserInfo(getActivity(), mController, sinaDataListener);
        }

    }

    private void initView() {
        tvLogin = (TextView) view.findViewById(R.id.tv_user_unlogin_login);
        tvSign = (TextView) view.findViewById(R.id.tv_user_unlogin_sign);
        tvBack = (TextView) view.findViewById(R.id.tv_user_info_setting_back);

        llWxLogin = (LinearLayout) view.findViewById(R.id.ll_wx_login);
        llSinaLogin = (LinearLayout) view.findViewById(R.id.ll_sina_login);

        tvWxBindCancle = (TextView) view.findViewById(R.id.tv_bind_wx_cancle);
        tvSinaBindCancle = (TextView) view.findViewById(R.id.tv_bind_sina_cancle);

        tvWxUserName = (TextView) view.findViewById(R.id.tv_wx_username);
        tvSinaUserName = (TextView) view.findViewById(R.id.tv_sina_username);


        sinaDataListener = new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {

                // Success needs both status 200 and a non-null map; any other status, or a null
                // map, goes to the failure branch.
                if (status == 200 && info != null) {

                    MyToast.showToast(getActivity(), "登录成功",  0,Toast.LENGTH_SHORT);

                    // Sina reports the display name under "screen_name", whereas WeChat uses
                    // "nickname" below.
                    String userName = info.get("screen_name").toString();

                    tvSinaUserName.setText(userName);

                    // Making the row unclickable stops another bind attempt until the unbind
                    // handler makes it clickable again.
                    llSinaLogin.setClickable(false);
                    tvSinaBindCancle.setVisibility(View.VISIBLE);
                } else {

                    MyToast.showToast(getActivity(), "登录失败",R.drawable.xx,Toast.LENGTH_SHORT);
                    // Records the raw result for later inspection. For example, status 40000 with
                    // a null map is stored as "40000   null" under the "sinaLoginError" key.
                    Utils.writeInfo2Xml(getActivity(), "sinaLoginError", status + "   " + String.valueOf(info));
                }
            }
        };

        wxDataListener = new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {

                // Same check as the Sina listener, but a successful WeChat fetch shows no toast.
                if (status == 200 && info != null) {
                    String userName = info.get("nickname").toString();
                    tvWxUserName.setText(userName);

                    llWxLogin.setClickable(false);
                    tvWxBindCancle.setVisibility(View.VISIBLE);
                } else {
                    MyToast.showToast(getActivity(), "登录失败",R.drawable.xx,Toast.LENGTH_SHORT);
                    Utils.writeInfo2Xml(getActivity(), "weixinLoginError", status + "   " + String.valueOf(info));

                }
            }
        };

        // When WeChat is not yet authorised, profile loading waits until the login callback
        // completes; otherwise the profile is fetched directly. Start, error and cancel callbacks
        // do nothing, so a failed authorisation leaves the row unchanged.
        llWxLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!OauthHelper.isAuthenticated(getActivity(), SHARE_MEDIA.WEIXIN)) {
                    ShareUtils.weixinLogin(getActivity(), mController, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA shareMedia) {

                        }

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA shareMedia) {

                        }

                        @Override
                        public void onComplete(Bundle bundle, SHARE_MEDIA shareMedia) {

                            // Unlike the Sina path, the returned bundle is not inspected before
                            // the profile request.
                            ShareUtils.getWeixinUserInfo(getActivity(), mController, wxDataListener);
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA shareMedia) {

                        }
                    });
                } else {
                    ShareUtils.getWeixinUserInfo(getActivity(), mController, wxDataListener);

                }


            }
        });

        llSinaLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!OauthHelper.isAuthenticated(getActivity(), SHARE_MEDIA.SINA)) {
                    ShareUtils.sinaLogin(getActivity(), mController, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA shareMedia) {

                        }

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA shareMedia) {

                        }

                        @Override
                        public void onComplete(Bundle bundle, SHARE_MEDIA shareMedia) {

                            // Authorisation counts as successful only when the bundle carries a
                            // non-empty "uid". A null bundle or an empty uid shows a toast and
                            // requests no profile.
                            if (bundle != null && !TextUtils.isEmpty(bundle.getString("uid"))) {
                                Toast.makeText(getActivity(), "授权成功.", Toast.LENGTH_SHORT).show();

                                ShareUtils.getSinaUserInfo(getActivity(), mController, sinaDataListener);

                            } else {
                                Toast.makeText(getActivity(), "授权失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA shareMedia) {

                        }
                    });
                } else {

                    ShareUtils.getSinaUserInfo(getActivity(), mController, sinaDataListener);

                }

            }
        });


        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Settinglogin");
                Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                startActivity(intent);
            }
        });

        tvSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Settinglogin");
                Intent intent = new Intent(getActivity(), UserSignUpActivity.class);
                startActivity(intent);
            }
        });


        // After the SDK logout completes, the row becomes clickable again, the unbind button is
        // hidden and the label goes back to the default bind text. The WeChat handler below does
        // the same for its own views.
        tvSinaBindCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.logout(getActivity(), mController, SHARE_MEDIA.SINA, new ShareUtils.CompleteListener() {
                    @Override
                    public void onComplete() {
                        llSinaLogin.setClickable(true);
                        tvSinaBindCancle.setVisibility(View.INVISIBLE);
                        tvSinaUserName.setText(getResources().getString(R.string.bind_sina));
                    }
                });
            }
        });

        tvWxBindCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ShareUtils.logout(getActivity(), mController, SHARE_MEDIA.WEIXIN, new ShareUtils.CompleteListener() {
                    @Override
                    public void onComplete() {

                        llWxLogin.setClickable(true);
                        tvWxBindCancle.setVisibility(View.INVISIBLE);
                        tvWxUserName.setText(getResources().getString(R.string.bind_wx));
                    }
                });

            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /**使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        // getSsoHandler returns null for request codes that are not the SDK's, so only its own SSO
        // results are forwarded.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so the analytics SDK can time
        // each visit.
        MobclickAgent.onPageStart("UserUnLoginFragment"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("UserUnLoginFragment"); //统计页面

    }
}
