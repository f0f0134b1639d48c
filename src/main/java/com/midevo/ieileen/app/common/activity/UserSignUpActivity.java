/*
 * Runs a three-step phone sign-up on one screen: a main panel for region, phone and password, a
 * validation panel where the server-sent code is typed, and an info panel for a user name. The
 * three panels swap by animation and visibility changes on llMain, llVal and llInfo, not by
 * starting new activities. The code the server returns is kept in valCode and checked locally
 * against the input. A resend countdown reposts itself every second through a main-looper handler
 * that runs HandlerCallBack messages. Once the server creates the user, it is stored locally and
 * signed up with the AVOS cloud library before the activity closes.
 */
package com.midevo.ieileen.app.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SignUpCallback;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.model.HandlerCallBack;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.common.widget.MyToast;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSignUpActivity extends Activity {
	LinearLayout llMain;
	private TextView tvCancle;
	private TextView tvLogin;
	private TextView tvAddressName;
	private TextView tvAddressCode;
	private EditText etPhone;
	private EditText etPassword;
	private TextView tvMainCommit;
	private LinearLayout llProtocol;
	private TextView tvProtocolClose;

	/** 获取验证码界面start */
	LinearLayout llVal;
	private TextView tvValBack;
	private TextView tvValPhone;
	private TextView tvValCommit;
	private EditText etValCode;
	private TextView tvValTimer;
	/** 获取验证码界面end */

	/** 个人信息界面start */
	LinearLayout llInfo;
	private EditText etUserName;
	private TextView tvInfoCommit;
	/** 个人信息界面end */

	private Animation fadeIn;
	private Animation fadeOut;
	private Animation slideInLeft;
	private Animation slideOutRight;
	private Animation slideInBottom;
	private Animation slideOutBottom;

	/**
	 * Holds the validation code from the last successful request; tvValCommit compares the typed
	 * code to it with equals, so it must never be null.
	 */
	private String valCode = "----";
	private String phone = "";
	private String password = "";
	/**
	 * The info step reads the name into a local variable, so this field keeps its initial value.
	 */
	private String userName = "";
	private TextView tvProtocol;
	private Dialog dialogProtocol;
	private TextView tvProtocolNew;

	/**
	 * Shared Volley queue from the application, passed to every UserUtils request.
	 */
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_sign_up);
		mQueue = IEileenApplication.mQueue;
		// Bound to the main looper so callbacks carried in messages can touch views; only what ==
		// 1 is handled, and it runs the HandlerCallBack in msg.obj.
		handler = new Handler(this.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					HandlerCallBack callBack = (HandlerCallBack) msg.obj;
					callBack.callBack();
					break;

				default:
					break;
				}
			}

		};
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.win_fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.win_fade_out);
		slideInBottom = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_bottom);
		slideOutBottom = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_bottom);

		// initView must run first, because bindViewAction attaches listeners to the views it finds
		// and uses the slide animations it loads.
		initView();
		bindViewAction();
	}

	private void initView() {

		slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		slideOutRight = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_right);
		/** 注册主界面初始化 */
		llMain = (LinearLayout) findViewById(R.id.ll_user_sign_up_main);
		tvCancle = (TextView) findViewById(R.id.tv_user_sign_up_main_cancle);
		tvLogin = (TextView) findViewById(R.id.tv_user_sign_up_main_login);
		tvAddressCode = (TextView) findViewById(R.id.tv_user_sign_up_main_address_code);
		tvAddressName = (TextView) findViewById(R.id.tv_user_sign_up_main_address_name);
		etPhone = (EditText) findViewById(R.id.et_user_sign_up_main_phone);
		etPassword = (EditText) findViewById(R.id.et_user_sign_up_main_password);
		tvMainCommit = (TextView) findViewById(R.id.tv_user_sign_up_main_commit);
		tvProtocol = (TextView) findViewById(R.id.tv_user_sign_up_protocol);

		/** 用户协议界面 */
		dialogProtocol = new Dialog(this, R.style.show_msg_dialog);
		dialogProtocol.setContentView(R.layout.user_sign_up_protocol);
		// The protocol panel is looked up in the activity layout, so it shows in place by sliding
		// in from the bottom.
		llProtocol = (LinearLayout) findViewById(R.id.user_sign_up_protocol_new);
		tvProtocolClose = (TextView) findViewById(R.id.tv_user_sign_up_protocol_close);
		tvProtocolNew = (TextView) findViewById(R.id.tv_protocol);

		/** 注册主界面初始化结束 */

		/** 验证码输入界面初始化 */
		llVal = (LinearLayout) findViewById(R.id.ll_user_sign_up_validation);
		tvValBack = (TextView) findViewById(R.id.tv_user_sign_up_validation_back);
		tvValPhone = (TextView) findViewById(R.id.tv_user_sign_up_validation_phone);
		tvValCommit = (TextView) findViewById(R.id.tv_user_sign_up_validation_commit);
		etValCode = (EditText) findViewById(R.id.et_user_sign_up_validation_code);
		tvValTimer = (TextView) findViewById(R.id.tv_user_sign_up_validation_timer);
		/** 验证码输入界面初始化 */

		/** 个人信息界面初始化 */
		llInfo = (LinearLayout) findViewById(R.id.ll_user_sign_up_set_info);
		etUserName = (EditText) findViewById(R.id.et_user_sign_up_set_info_name);
		tvInfoCommit = (TextView) findViewById(R.id.tv_user_sign_up_set_info_commit);
		/** 个人信息界面初始化 */
	}

	private void bindViewAction() {

		// Closing slides the protocol panel out and hides it; tvProtocol at the end of this method
		// slides it back in.
		tvProtocolClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				llProtocol.startAnimation(slideOutBottom);
				llProtocol.setVisibility(View.INVISIBLE);

			}
		});
		String protocol = getResources().getString(R.string.sign_up_protocol);
		// The protocol string resource holds HTML markup, which Html.fromHtml renders as styled
		// text.
		tvProtocolNew.setText(Html.fromHtml(protocol));
		tvCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches to the login screen and finishes this one, so back does not return to
				// sign-up.
				startActivity(new Intent(UserSignUpActivity.this,
						LoginMainActivity.class));
				finish();
				overridePendingTransition(R.anim.slide_out_right,
						R.anim.slide_in_left);
			}
		});
		tvAddressName.setOnClickListener(new View.OnClickListener() {
			// Both arrays load once when the listener is built; the picked index reads each array,
			// so they must share length and order.
			String[] addressName = getResources().getStringArray(
					R.array.address_names);
			String[] addressCodes = getResources().getStringArray(
					R.array.address_codes);

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						UserSignUpActivity.this);
				builder.setItems(addressName, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tvAddressCode.setText(addressCodes[which]);
						tvAddressName.setText(addressName[which]);
						dialog.dismiss();
					}
				}).show();

			}
		});
		tvMainCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.hideSoftInput(UserSignUpActivity.this);
				phone = etPhone.getText().toString();
				password = etPassword.getText().toString();
				// The phone must be exactly 11 characters and the password at least 6: a 10-digit
				// phone is rejected, and a 5-character password fails the second check.
				if (phone.length() != 11) {
					MyToast.showToast(UserSignUpActivity.this,
							R.string.phone_tip, R.drawable.xx, Toast.LENGTH_SHORT);
				} else if (password.length() < 6) {
					MyToast.showToast(UserSignUpActivity.this,
							R.string.password_tip, R.drawable.xx, Toast.LENGTH_SHORT);
				} else {
					UserUtils
							.getCode(
									phone,
									UserUtils.CodeType.SIGN_CODE,
									mQueue,
									new Response.Listener<JSONObject>() {

										@Override
										public void onResponse(
												JSONObject response) {
											try {
												// Response codes: 0 gives a validation code and
												// opens the next step, 1 and 2 only show a toast,
												// and any other code does nothing; a JSON parse
												// failure is only printed.
												int code = response
														.getInt("code");
												if (code == 0) {
													valCode = response
															.getString("validation_code");
													MyToast.showToast(
															UserSignUpActivity.this,
															R.string.acquire_validation_code_success,
															0, Toast.LENGTH_SHORT);
													// Fades from the main panel to the validation panel
													// and shows the phone the code was sent to.
													llMain.startAnimation(fadeOut);
													llVal.startAnimation(fadeIn);
													llMain.setVisibility(View.INVISIBLE);
													llVal.setVisibility(View.VISIBLE);
													tvValPhone.setText(phone);
													tvValTimer
															.setVisibility(View.VISIBLE);
													tvValTimer
															.setTextColor(getResources()
																	.getColor(
																			R.color.hint3));
													// Resets the countdown to 60 and removes any pending
													// timer post before starting, so two tick chains do
													// not run at once.
													isRunning = true;
													counter = 60;
													handler.removeCallbacks(valTimer);
													new Thread(valTimer)
															.start();
												} else if (code == 1) {
													MyToast.showToast(
															UserSignUpActivity.this,
															R.string.user_sign_up_alread_exsit_tip,
															R.string.user_sign_up_alread_exsit,
															0, Toast.LENGTH_SHORT);
												} else if(code == 2){
													MyToast.showToast(
															UserSignUpActivity.this,
															R.string.user_sign_up_retry_acquire_validation_code_too_many,
															R.drawable.xx, Toast.LENGTH_SHORT);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}

										}
									}, new Response.ErrorListener() {

										@Override
										public void onErrorResponse(
												VolleyError error) {
											MyToast.showToast(
													UserSignUpActivity.this,
													R.string.acquire_validation_code_error,
													R.drawable.xx, Toast.LENGTH_SHORT);
										}
									}).showDialog(UserSignUpActivity.this,
									R.string.dialog_title,
									R.string.dialog_getcode, true);

				}

			}
		});
		// Resend, reachable only while the timer text is clickable; a code of 0 stores the new
		// code and restarts the countdown without leaving this panel.
		tvValTimer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserUtils
						.getCode(
								phone,
								UserUtils.CodeType.SIGN_CODE,
								mQueue,
								new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(JSONObject response) {
										try {
											int code = response.getInt("code");
											if (code == 0) {
												valCode = response
														.getString("validation_code");
												MyToast.showToast(
														UserSignUpActivity.this,
														R.string.acquire_validation_code_success,
														0, Toast.LENGTH_SHORT);

												isRunning = true;
												counter = 60;
												new Thread(valTimer).start();
											} else if (code == 1) {
												MyToast.showToast(
														UserSignUpActivity.this,
														R.string.user_sign_up_alread_exsit,
														0, Toast.LENGTH_SHORT);
											} else if(code == 2){
												MyToast.showToast(
														UserSignUpActivity.this,
														R.string.user_sign_up_retry_acquire_validation_code_too_many,
														R.drawable.xx, Toast.LENGTH_SHORT);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										MyToast.showToast(
												UserSignUpActivity.this,
												R.string.acquire_validation_code_error,
												R.drawable.xx, Toast.LENGTH_SHORT);
										// After a network error the timer text is made clickable
										// again so the user can retry at once.
										tvValTimer.setClickable(true);
									}
								}).showDialog(UserSignUpActivity.this,
								R.string.dialog_title, R.string.dialog_getcode,
								true);
			}
		});
		// Going back keeps the typed phone and password, and a later commit asks for a new code.
		tvValBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				llVal.startAnimation(slideOutRight);
				llMain.startAnimation(slideInLeft);
				llVal.setVisibility(View.INVISIBLE);
				llMain.setVisibility(View.VISIBLE);
			}
		});
		tvValCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String inValCode = etValCode.getText().toString();
				// An exact, case-sensitive match is needed; on a match the info panel replaces the
				// validation panel.
				if (valCode.equals(inValCode)) {
					llVal.startAnimation(fadeOut);
					llInfo.startAnimation(fadeIn);
					llVal.setVisibility(View.INVISIBLE);
					llInfo.setVisibility(View.VISIBLE);
				} else {
					MyToast.showToast(UserSignUpActivity.this,
							R.string.user_sign_up_validation_code_input_fail,
							R.drawable.xx, Toast.LENGTH_SHORT);
				}

			}
		});
		tvInfoCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userName = etUserName.getText().toString();
				// Only an empty name is rejected; a name of spaces passes.
				if ("".equals(userName)) {
					MyToast.showToast(UserSignUpActivity.this,
							R.string.user_sign_up_username_null, R.drawable.xx,
							Toast.LENGTH_SHORT);
				} else {

					UserUtils
							.signUp("", userName, password, phone, mQueue,
									new Response.Listener<JSONObject>() {

										@Override
										public void onResponse(JSONObject response) {
											// json2User yields null when the response does not
											// describe a created user, which leads to the add-user
											// failure toast.
											final User user = UserUtils
													.json2User(response,
															UserSignUpActivity.this);
											if (user != null) {
												// The user is saved locally and set on the
												// application before the cloud sign-up, so both
												// happen even if that sign-up fails.
												UserUtils
														.saveUserInfoIntoXml(
																UserSignUpActivity.this,
																user);
												UserUtils
														.setUserToApplication(
																UserSignUpActivity.this,
																user);
												// Signs up with the cloud service using the same
												// password and the server's user id; done shows the
												// success toast and finishes whether or not e is
												// null.
												AvosUserUtils
														.signAvosUser(
																user.getPhone(),
																password,
																user.getUserid(),
																user.getName(),
																new SignUpCallback() {
																	@Override
																	public void done(
																			AVException e) {
																		MyToast.showToast(
																				UserSignUpActivity.this,
																				R.string.user_sign_up_success,
																				0,
																				Toast.LENGTH_SHORT);
																		finish();
																	}

																});

											} else {
												MyToast.showToast(
														UserSignUpActivity.this,
														R.string.user_sign_up_add_user_fail,
														R.drawable.xx, Toast.LENGTH_SHORT);
											}
										}
									}, new Response.ErrorListener() {

										@Override
										public void onErrorResponse(
												VolleyError error) {
											MyToast.showToast(
													UserSignUpActivity.this,
													R.string.user_sign_up_add_user_fail,
													R.drawable.xx, Toast.LENGTH_SHORT);
										}
									}).showDialog(UserSignUpActivity.this,
									R.string.dialog_title,
									R.string.dialog_saving, false);
				}
			}
		});
		tvProtocol.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.hideSoftInput(UserSignUpActivity.this);
				llProtocol.startAnimation(slideInBottom);
				llProtocol.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Seconds left before resend is allowed; the timer checks it and callBack shows and decrements
	 * it.
	 */
	int counter = 60;
	/**
	 * Gates valTimer: while false, a pending run does nothing, so setting it false ends the tick
	 * chain.
	 */
	private boolean isRunning = false;
	private Handler handler;
	/**
	 * One shared tick callback: it shows the current counter and then decrements it. Starting from
	 * 60, it shows 60 down to 0, about 61 ticks.
	 */
	HandlerCallBack callBack = new HandlerCallBack() {

		@Override
		public void callBack() {
			tvValTimer.setText(getResources()
					.getString(
							R.string.user_sign_up_retry_acquire_validation_code_timer,
							"" + counter));
			counter--;
		}
	};

	/**
	 * The first pass runs on a newly started thread, and later passes are posted to handler one
	 * second apart on the main looper. Each tick message is queued before the next run is posted,
	 * so the decrement lands before the next counter check.
	 */
	private Runnable valTimer = new Runnable() {

		@Override
		public void run() {

			if (isRunning) {
				// Reached once the shown count has gone past 0 (counter is -1); the timer text
				// turns blue, becomes clickable and shows the retry prompt, and isRunning goes
				// false, which stops rescheduling.
				if (counter < 0) {
					handler.obtainMessage(1, new HandlerCallBack() {

						@Override
						public void callBack() {
							tvValTimer.setClickable(true);
							tvValTimer.setTextColor(getResources().getColor(
									R.color.blue));
							tvValTimer
									.setText(getResources()
											.getString(
													R.string.user_sign_up_retry_acquire_validation_code));
							isRunning = false;
						}
					}).sendToTarget();

				} else {
					// Stays unclickable for the whole countdown, so resend can't be tapped early.
					tvValTimer.setClickable(false);
					handler.obtainMessage(1, callBack).sendToTarget();

					handler.postDelayed(this, 1000);
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics hooks from two libraries, paired with the onPause calls below so each session
		// is timed.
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
