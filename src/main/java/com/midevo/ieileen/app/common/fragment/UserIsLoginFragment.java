/*
 * Shows and edits the account of a signed-in user: the name and phone come from the user held by
 * the application, and the name can be saved to the server. Saving sends the edited user through a
 * shared Volley queue; a "success" reply is parsed into a new user, which replaces the stored copy
 * and is also pushed to AVOS. Logging out first checks the static download flags in
 * ManuscriptMainActivity. If any download is running, a confirmation dialog is shown, and
 * confirming it cancels every download task before signing out. The dialog is created once in
 * initView and dismissed in onPause.
 */
package com.midevo.ieileen.app.common.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.UserResetPasswordActivity;
import com.midevo.ieileen.app.common.model.AvosUser;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.common.widget.MyToast;
import com.midevo.ieileen.app.manuscript.activity.ManuscriptMainActivity;
import com.umeng.analytics.MobclickAgent;
import com.talrodex.download.DownloadManager;
import com.talrodex.download.DownloadTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIsLoginFragment extends Fragment {

    private View view;
    /**
     * The request queue is shared with the rest of the app through the application class, not
     * created per fragment.
     */
    private RequestQueue mQueue;
    private EditText etUserName;
    private TextView tvPhone, tvResetPassword, tvLogout, tvBack, tvSave;
    /**
     * Built once at the end of initView and reused. The logout button shows it, its cancel button
     * hides it, and onPause dismisses it.
     */
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's layout_ attributes are not applied
        // from the container.
        view = inflater.inflate(R.layout.user_islogin_fragment, null);
        initView();
        return view;
    }

    private void initView() {

        mQueue = IEileenApplication.mQueue;

        etUserName = (EditText) view.findViewById(R.id.et_user_islogin_username);
        tvPhone = (TextView) view.findViewById(R.id.tv_user_islogin_phone);
        tvResetPassword = (TextView) view.findViewById(R.id.tv_user_islogin_reset_password);
        tvLogout = (TextView) view.findViewById(R.id.tv_user_islogin_logout);
        tvSave = (TextView) view.findViewById(R.id.tv_user_info_setting_save);

        // Captured by the save listener below, which writes the typed name into this same object
        // before sending it.
        final User user = UserUtils.getUserFromApplication(getActivity());
        etUserName.setText(user.getName());
        tvPhone.setText(user.getPhone());

        tvBack = (TextView) view.findViewById(R.id.tv_user_info_setting_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        tvResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MobclickAgent.onEvent(getActivity(), "SettingAccount");
                Intent intent = new Intent(getActivity(), UserResetPasswordActivity.class);
                startActivity(intent);

            }
        });

        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single true entry in the shared flag array counts as an active download. For
                // example, {false, true} leads to the dialog, while {false, false} signs out at
                // once.
                boolean isDownloading = false;
                for (boolean b : ManuscriptMainActivity.isDownloadings) {
                    if (b) {
                        isDownloading = b;
                        break;
                    }
                }
                if (isDownloading) {
                    dialog.show();
                } else {
                    AVUser.logOut();
                    UserUtils.logout(getActivity());
                    getActivity().finish();
                }
            }
        });

        // The save button appears once the name field gains focus. Losing focus does not hide it;
        // only a successful save does.
        etUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tvSave.setVisibility(View.VISIBLE);
                }
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //编辑资料埋点
                MobclickAgent.onEvent(getActivity(), "editInfo");

                String newUserName = etUserName.getText().toString();
                // Whitespace-only input such as "   " is rejected by the trim check, but a
                // non-blank name is saved untrimmed.
                if (newUserName.trim().length() == 0) {
                    MyToast.showToast(getActivity(), "昵称不能为空", R.drawable.xx, Toast.LENGTH_SHORT);
                } else {
                    user.setName(newUserName);
                    UserUtils.editInfo(user, mQueue, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // Moves focus from the name field to the phone label and closes the
                            // keyboard, so editing ends whether or not the save succeeded.
                            tvPhone.setFocusable(true);
                            tvPhone.setFocusableInTouchMode(true);
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(tvSave.getWindowToken(), 0); //强制隐藏键盘

                            tvPhone.setFocusable(true);
                            tvPhone.setFocusableInTouchMode(true);
                            tvPhone.requestFocus();

                            try {
                                // Only a "message" of exactly "success" counts as saved. Any other
                                // value, or a missing key (JSONException), shows the failure
                                // toast.
                                if (response.getString("message").equals("success")) {

                                    tvSave.setVisibility(View.INVISIBLE);

                                    User userOld = UserUtils.getUserFromApplication(getActivity());
                                    // This local user shadows the captured one; from here on it
                                    // holds the server's version of the account.
                                    User user = UserUtils.json2User(response,getActivity());

                                    // The purchase flag is copied from the user stored before the
                                    // edit, so the value parsed from the reply is replaced by it.
                                    user.setBuyIEileen(userOld.isBuyIEileen());
                                    UserUtils.saveUserInfoIntoXml(getActivity(), user);
                                    UserUtils.setUserToApplication(getActivity(), user);
                                    etUserName.setText(user.getName());

                                    // The confirmed name is mirrored to the AVOS user with no
                                    // callback.
                                    AvosUserUtils.editUserName(user.getName(), null);

                                    MyToast.showToast(getActivity(), R.string.edit_success, 0, Toast.LENGTH_SHORT);
                                } else {
                                    MyToast.showToast(getActivity(), R.string.edit_fail, 0, Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                MyToast.showToast(getActivity(), R.string.edit_fail, 0, Toast.LENGTH_SHORT);
                            }
                        }


                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            MyToast.showToast(getActivity(), R.string.edit_fail, 0, Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        });


        // Tapping the background closes the keyboard and gives focus to the phone label, which
        // takes it off the name field.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘

                tvPhone.setFocusable(true);
                tvPhone.setFocusableInTouchMode(true);
                tvPhone.requestFocus();
            }
        });

        dialog = new Dialog(getActivity(), R.style.show_msg_dialog);
        dialog.setContentView(R.layout.dialog_user_logout);
        TextView tvLogout = (TextView) dialog.findViewById(R.id.tv_user_logout_logout);
        TextView tvLogoutCancel = (TextView) dialog.findViewById(R.id.tv_user_logout_cancle);
        // Confirming cancels every task in the application's download manager and resets the flags
        // to two false entries before signing out. When there is no manager, both steps are
        // skipped and only the sign-out runs.
        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IEileenApplication application = (IEileenApplication) getActivity().getApplicationContext();
                DownloadManager downloadManager = application.getDownloadManager();
                if (downloadManager != null) {
                    for (DownloadTask downloadTask : downloadManager.getAllDownloadTask()) {
                        downloadManager.cancelDownload(downloadTask);
                    }
                    ManuscriptMainActivity.isDownloadings = new boolean[]{false, false};
                }
                AvosUser.logOut();
                UserUtils.logout(getActivity());

                getActivity().finish();

            }
        });

        tvLogoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide() keeps the dialog so the next logout press can show it again.
                dialog.hide();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("UserIsLoginFragment"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("UserIsLoginFragment"); //统计页面
        // Dismissed here so the dialog does not stay attached once the fragment is paused.
        dialog.dismiss();
    }
}
