/*
 * Shows a share panel pinned to the bottom of the screen that sends content to WeChat chat, WeChat
 * Moments or Sina Weibo, picking text, link and picture from the "tag" extra of the launching
 * Intent. onCreate quits at once when there is no network. Otherwise it wraps the images, reads
 * the tag, and for "marshal" posts the excerpt to the server, whose returned id forms the WeChat
 * link; then it wires the buttons. Each WeChat path starts from built-in defaults, lets remote
 * config params override them through parseOnlineString, and hands off to ShareUtils with a
 * listener that closes the panel. The Weibo path logs in through ShareUtils and then opens
 * SinaShareActivity with the static bitmap set earlier by setShareImg.
 */
package com.midevo.ieileen.app.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.avos.avoscloud.AVAnalytics;
import com.midevo.ieileen.app.Api;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.model.JsonObjectBaseAuthRequest;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.utils.HttpUtils;
import com.midevo.ieileen.app.common.utils.ShareUtils;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.common.widget.MyToast;
import com.midevo.ieileen.app.divination.yapai.YaPaiUtils;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends Activity {

	private LinearLayout llWx;
	private LinearLayout llSina;
	private LinearLayout llFriend;
	private TextView tvCancle;
	private TextView tvTitle;

	private String content;
	private String title;

	/**
	 * The Umeng social service is created by the field initializer before onCreate runs, so the
	 * null check in onCreate only acts as a fallback.
	 */
	UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	private Intent intent;

	private String targetUrl = "http://home.example/";
	/**
	 * Wraps shareImg only when a bitmap was set. Image-type WeChat shares send it, so they send
	 * null when no bitmap was given.
	 */
	private UMImage image;
	private String tag = "";
	/**
	 * The launcher icon, used as the thumbnail for url-type WeChat shares.
	 */
	private UMImage logoImg;
	/**
	 * Static so the bitmap can be handed over before the activity exists; it is read once in
	 * initShareContent and passed on again to SinaShareActivity.
	 */
	private static Bitmap shareImg;
	/**
	 * The application's shared Volley queue, assigned in onCreate before requestUrl adds the
	 * marshal request to it.
	 */
	private RequestQueue mQueue;
	/**
	 * Stays "" until the marshal POST returns an id; the two marshal WeChat handlers test for ""
	 * to decide whether to share at all.
	 */
	private String wxTargetUrl = "";
	private SocializeListeners.SnsPostListener snsPostListener;
	/**
	 * Both start as "" and are overwritten only by non-null extras, so they never hold null.
	 */
	private String unlineText = "";
	private String annotationText = "";

	/**
	 * Must be called before this activity is created, because initShareContent reads shareImg only
	 * once, in onCreate.
	 */
	public static void setShareImg(Bitmap img) {
		shareImg = img;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a network it finishes before setContentView, so no view, listener or request is
		// set up; the return skips the rest of onCreate.
		if (!HttpUtils.isNetworkConnected(this)) {
			MyToast.showToast(this, "网络不可用", R.drawable.xx, Toast.LENGTH_SHORT);
			this.finish();
			return;
		}
		setContentView(R.layout.activity_share);
		// Full width and content height, with gravity set to the bottom, makes the window a panel
		// along the lower edge.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		getWindow().getAttributes().gravity = Gravity.BOTTOM;
		// Must come before initShareContent, since requestUrl may add a request to this queue
		// straight away.
		mQueue=IEileenApplication.mQueue;
		if (mController == null) {
			mController = UMServiceFactory
					.getUMSocialService("com.umeng.share");
		}
		/* 关闭友盟默认的简易进度条 */
		mController.getConfig().closeToast();
		ShareUtils.init(this, mController);

		// Kept in a field because requestUrl, sinaShareByTag and the WeChat handlers read extras
		// from it later, on each tap.
		intent = getIntent();
		// initShareContent sets tag and starts the marshal request; initView then binds buttons
		// that read tag only when tapped.
		initShareContent(intent);
		initView();
	}

	private void initShareContent(Intent intent) {
		if (shareImg != null) {
			image = new UMImage(this, shareImg);
		}
		logoImg = new UMImage(this, R.drawable.ic_launcher);
		// A missing extra leaves tag null. Then no WeChat branch matches and taps do nothing,
		// while Weibo shares empty content with the default link.
		tag = intent.getStringExtra("tag");
		requestUrl();

	}

	public void initView() {

		tvTitle = (TextView) findViewById(R.id.tv_share_title);
		String shareTitle = getIntent().getStringExtra("shareTitle");
		// The layout's own title is replaced only when a non-empty "shareTitle" extra was passed.
		if (!TextUtils.isEmpty(shareTitle)) {
			tvTitle.setText(shareTitle);
		}
		llWx = (LinearLayout) findViewById(R.id.ll_share_wx);
		llSina = (LinearLayout) findViewById(R.id.ll_share_sina);
		llFriend = (LinearLayout) findViewById(R.id.ll_share_wx_friend);
		tvCancle = (TextView) findViewById(R.id.tv_share_cancle);

		// onComplete closes the panel whatever status code arrives, so a failed post also ends the
		// activity.
		snsPostListener = new SocializeListeners.SnsPostListener() {

			@Override
			public void onComplete(SHARE_MEDIA platform, int stCode,
					SocializeEntity entity) {
				ShareActivity.this.finish();
			}

			@Override
			public void onStart() {

			}
		};

		tvCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareActivity.this.finish();
			}
		});

		llFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the field tag at click time rather than a copy taken when the listener was
				// bound.
				wxCircleShareByTag(tag);
			}
		});

		llWx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				wxShareByTag(tag);
			}
		});

		llSina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sinaShareByTag(tag);
			}
		});
	}

	/** 使用SSO授权必须添加如下代码 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result of the SSO login screen to Umeng's handler for that request code;
		// the handler is null when the result belongs to some other request.
		super.onActivityResult(requestCode, resultCode, data);
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Every way out goes through this override: cancel, a completed share, the hand-off to
	 * SinaShareActivity and the no-network exit. Each one plays the same exit animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.dialog_out_top, R.anim.dialog_out_top);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng and Tencent analytics are paired with the matching onPause calls below.
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}

	/**
	 * Does nothing unless the tag is "marshal". It then POSTs uid, action and the excerpt data,
	 * and keeps the returned id for the WeChat link.
	 */
	public void requestUrl() {
		String tag = intent.getStringExtra("tag");
		if ("marshal".equals(tag)) {
			String unline = intent.getStringExtra("unlineText");
			String annotation = intent.getStringExtra("annotationText");
			if (unline != null) {
				unlineText = unline;
			}
			if (annotation != null) {
				annotationText = annotation;
			}
			// Used as uid when no user is stored or the user id is null or empty.
			String userId = "iEileen-unlogin";
			User user = UserUtils.getUserFromApplication(this);
			if (user != null && user.getUserid() != null
					&& !"".equals(user.getUserid())) {
				userId = user.getUserid();
			}
			JSONObject obj = new JSONObject();
			JSONObject data = new JSONObject();
			try {
				data.put("original_text", unlineText);
				data.put("comment_text", annotation);
				obj.put("uid", userId); // uid、 action、
										// data(包含original_text, comment_text 两项)
				obj.put("action", "save_weibo_share_data");
				obj.put("data", data);
			} catch (JSONException e1) {
				// A JSON failure returns before any request is queued, so wxTargetUrl stays "" and
				// the marshal WeChat buttons do nothing.
				return;
			}
			// The request is asynchronous; a WeChat tap before the response lands still sees
			// wxTargetUrl as "".
			JsonObjectBaseAuthRequest jsonRequest = new JsonObjectBaseAuthRequest(
					Request.Method.POST, "http://api.example/actions", obj,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// A response without "id" also leaves wxTargetUrl empty. An error is
							// told to the user below.
							if (response.has("id")) {
								try {
									String id = response.getString("id");
									wxTargetUrl = "http://share.example/share/weibo/"
											+ id;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							MyToast.showToast(ShareActivity.this, R.string.net_work_conn_fail, R.drawable.xx, Toast.LENGTH_SHORT);
						}
					}) {
				// Each request carries an Authorization header whose value is the
				// Api.BASIC_AUTH_ACTION constant.
				@Override
				public Map<String, String> getHeaders()
						throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", Api.BASIC_AUTH_ACTION);
					return headers;
				};
			};
			mQueue.add(jsonRequest);
		}
	}

	/**
	 * Starts from empty content and the default link, lets each tag choose its defaults and config
	 * keys, and lets parseOnlineString replace them when remote values exist.
	 */
	private void sinaShareByTag(String tag) {
		String content = "";
		String url = "http://home.example/";
		if ("main".equalsIgnoreCase(tag)) {

			content = "年度巨作「张爱玲」——最后遗作《少帅》首发。";
			content = parseOnlineString(content, "MAIN_SHARE_SINA_CONTENT");

			url = parseOnlineString(url, "main_share_sina_url");
		} else if ("marshal".equalsIgnoreCase(tag)) {
			content = "张爱玲遗作《少帅》：";

			url = parseOnlineString(url, "marshal_share_sina_url");

			// The annotation is checked after the excerpt, so it wins when both are present. For
			// example, excerpt "A" with annotation "B" gives the annotation prefix followed by
			// "B". An empty annotation keeps the excerpt text.
			String unline = intent.getStringExtra("unlineText");
			String annotation = intent.getStringExtra("annotationText");
			if (unline != null) {
				unlineText = unline;
				content = "书摘分享#《少帅》#" + unlineText;
			}
			if (annotation != null && !"".equals(annotation)) {
				annotationText = annotation;
				content = "批注分享#《少帅》#" + annotationText;
			}
		} else if ("gallery".equalsIgnoreCase(tag)) {
			content = "人老了，大都是时间的俘虏，被圈禁禁足，它待我还好——旧照中的张爱玲";
			content = parseOnlineString(content, "gallery_share_sina_content");

			url = parseOnlineString(url, "gallery_share_sina_url");

		} else if ("manuscript".equalsIgnoreCase(tag)) {

			url = parseOnlineString(url, "manuscript_share_sina_url");

			// A missing or unknown manuscriptName falls to the last default. The content keys are
			// the same wx keys the WeChat path uses.
			String manuscript = intent.getStringExtra("manuscriptName");
			String contentKey = "";
			if ("review".equalsIgnoreCase(manuscript)) {
				content = "原来张爱玲是这样写小说的，珍藏手稿《回顾倾城之恋》分享。 ";
				contentKey = "manuscript_share_wx_content_review";
			} else if ("lust".equalsIgnoreCase(manuscript)) {
				content = "原来张爱玲是这样写小说的，珍藏手稿《色，戒》分享。";
				contentKey = "manuscript_share_wx_content_lust";
			} else {
				content = "原来张爱玲是这样写小说的，珍藏手稿《谈〈色，戒〉》分享。";
				contentKey = "manuscript_share_wx_content_tanlust";
			}

			content = parseOnlineString(content, contentKey);

		} else if ("divination".equalsIgnoreCase(tag)) {
			String question = intent.getStringExtra("question");
			content = "我用牙牌签占卜了一卦：" + question + " 请高手来帮我解签。";
			content = parseOnlineString(content, "divination_share_sina_content");

			url = parseOnlineString(url, "divination_share_sina_url");
		}

		// Final copies are required for capture by the anonymous listener below.
		final String finalContent = content;
		final String finalUrl = url;

		// The share waits for the Weibo login. onComplete passes the content as both content and
		// title, hands over the static bitmap, opens the editor and closes this panel.
		ShareUtils.sinaLogin(this, mController, new ShareUtils.CompleteListener() {

			@Override
			public void onComplete() {
				Intent intent = new Intent(ShareActivity.this,
						SinaShareActivity.class);
				intent.putExtra("content", finalContent);
				intent.putExtra("title", finalContent);
				intent.putExtra("targetUrl", finalUrl);
				SinaShareActivity.setSinaBitmap(shareImg);
				ShareActivity.this.startActivity(intent);
				ShareActivity.this.finish();
			}
		});

	}

	/**
	 * Maps the tag to one of five handlers; any other tag, including null, shares nothing.
	 */
	private void wxShareByTag(String tag) {

		if ("main".equalsIgnoreCase(tag)) {
			mainWxShare();
		} else if ("marshal".equalsIgnoreCase(tag)) {
			marshalWxShare();
		} else if ("gallery".equalsIgnoreCase(tag)) {
			galleryWxShare();
		} else if ("manuscript".equalsIgnoreCase(tag)) {
			manuscriptWxShare();
		} else if ("divination".equalsIgnoreCase(tag)) {
			divinationWxShare();
		}
	}

	private void wxCircleShareByTag(String tag) {
		if ("main".equalsIgnoreCase(tag)) {
			mainWxCircleShare();
		} else if ("marshal".equalsIgnoreCase(tag)) {
			marshalWxCircleShare();
		} else if ("gallery".equalsIgnoreCase(tag)) {
			galleryWxCircleShare();
		} else if ("manuscript".equalsIgnoreCase(tag)) {
			manuscriptWxCircleShare();
		} else if ("divination".equalsIgnoreCase(tag)) {
			divinationWxCircleShare();
		}
	}

	/**
	 * The share type is always looked up under typeKey, even when parseParam is false; parseParam
	 * only decides whether title, content and url may be overridden. A remote type of "image"
	 * sends the picture without content; any other value sends a link with the logo.
	 */
	private void wxShare(String type, String title, String content, String url,

	String typeKey, String titleKey, String contentKey, String urlKey,
			boolean parseParam) {
		String sharetype = parseOnlineString(type, typeKey);
		if (parseParam) {
			title = parseOnlineString(title, titleKey);
			content = parseOnlineString(content, contentKey);
			url = parseOnlineString(url, urlKey);
		}
		if ("image".equals(sharetype)) {
			shareWxWithImage(title, url);
		} else {
			shareWxWithUrl(title, content, url);
		}
	}

	/**
	 * Same lookup and branching as wxShare, but posts to WeChat Moments through the circle
	 * helpers.
	 */
	private void wxCircleShare(String type, String title, String content,
			String url,

			String typeKey, String titleKey, String contentKey, String urlKey,
			boolean parseParam) {
		String sharetype = parseOnlineString(type, typeKey);
		if (parseParam) {
			title = parseOnlineString(title, titleKey);

			content = parseOnlineString(content, contentKey);

			url = parseOnlineString(url, urlKey);
		}

		if ("image".equals(sharetype)) {
			shareCircleWithImage(title, url);
		} else {
			shareCircleWithUrl(title, content, url);
		}
	}

	/**
	 * Defaults to a link share; every field can be replaced under the main_share_wx_* keys.
	 */
	private void mainWxShare() {
		String type = "url";
		String title = "张爱玲最后遗作《少帅》抢先读！";
		String content = "年度巨作「张爱玲」现已上线，遗作《少帅》首发！";
		String url = "http://home.example/";
		wxShare(type, title, content, url, "main_share_wx_type",
				"main_share_wx_title", "main_share_wx_content",
				"main_share_wx_url", true);

	}

	private void mainWxCircleShare() {
		String type = "url";
		String title = "年度巨作「张爱玲」现已上线，遗作《少帅》首发！";
		String content = "年度巨作「张爱玲」现已上线，遗作《少帅》首发！";
		String url = "http://home.example/";
		wxCircleShare(type, title, content, url, "main_share_circle_type",
				"main_share_circle_title", "main_share_circle_content",
				"main_share_circle_url", true);

	}

	/**
	 * Defaults to an image share of the static bitmap. The title and content keys follow
	 * manuscriptName, and an unknown name takes the last set.
	 */
	private void manuscriptWxShare() {
		String type = "image";
		String title = "张爱玲最后遗作《少帅》抢先读！";
		String content = "张爱玲最后遗作《少帅》抢先读！";
		String url = "http://home.example/";

		String manuscript = intent.getStringExtra("manuscriptName");
		String titleKey = "";
		String contentKey = "";
		if ("review".equalsIgnoreCase(manuscript)) {

			titleKey = "manuscript_share_wx_title_review";
			contentKey = "manuscript_share_wx_content_review";
		} else if ("lust".equalsIgnoreCase(manuscript)) {
			titleKey = "manuscript_share_wx_title_lust";
			contentKey = "manuscript_share_wx_content_lust";

		} else {

			titleKey = "manuscript_share_wx_title_tanlust";
			contentKey = "manuscript_share_wx_content_tanlust";
		}

		wxShare(type, title, content, url, "manuscript_share_wx_type",
				titleKey, contentKey, "manuscript_share_wx_url", true);

	}

	/**
	 * Mirrors manuscriptWxShare with the Moments keys; the same fallback applies for an unknown
	 * manuscript name.
	 */
	private void manuscriptWxCircleShare() {
		String type = "image";
		String title = "年度巨作「张爱玲」现已上线，遗作《少帅》首发！";
		String content = "年度巨作「张爱玲」现已上线，遗作《少帅》首发！";
		String url = "http://home.example/";

		String manuscript = intent.getStringExtra("manuscriptName");
		String titleKey = "";
		String contentKey = "";
		if ("review".equalsIgnoreCase(manuscript)) {

			titleKey = "manuscript_share_circle_title_review";
			contentKey = "manuscript_share_circle_content_review";
		} else if ("lust".equalsIgnoreCase(manuscript)) {
			titleKey = "manuscript_share_circle_title_lust";
			contentKey = "manuscript_share_circle_content_lust";

		} else {

			titleKey = "manuscript_share_circle_title_tanlust";
			contentKey = "manuscript_share_circle_content_tanlust";
		}

		wxCircleShare(type, title, content, url, "manuscript_share_circle_type",
				titleKey, contentKey, "manuscript_share_circle_url", true);
	}

	/**
	 * parseParam is false, so the server-derived link and fixed texts cannot be replaced by
	 * config; only marshal_share_wx_type can still switch the share to image.
	 */
	private void marshalWxShare() {
		String unline = intent.getStringExtra("unlineText");
		String annotation = intent.getStringExtra("annotationText");
		if (unline != null) {
			unlineText = unline;
		}
		if (annotation != null) {
			annotationText = annotation;
		}
		// The WeChat share for "marshal" uses the link built from the id returned by requestUrl.
		// Until that POST succeeds, wxTargetUrl stays "" and a tap does nothing; a failed POST was
		// told to the user when it failed.
		if (!"".equals(wxTargetUrl)) {
			wxShare("url", "十三岁的四小姐恋上了不羁的少帅。",
					"张爱玲那本尘封50年的遗作都写了什么？", wxTargetUrl,
					"marshal_share_wx_type", "marshal_share_wx_title",
					"marshal_share_wx_content", "marshal_share_wx_url", false);

		}
	}

	/**
	 * Shares only after the marshal POST has filled wxTargetUrl; the fixed title, content and link
	 * are kept, since parseParam is false.
	 */
	private void marshalWxCircleShare() {
		String unline = intent.getStringExtra("unlineText");
		String annotation = intent.getStringExtra("annotationText");
		String content = "张爱玲那本尘封50年的遗作都写了什么？";
		if (unline != null && !"".equals(unline)) {
			unlineText = unline;
			content = "张爱玲那本尘封50年的遗作都写了什么？";
		}
		if (annotation != null && !"".equals(annotation)) {
			content = "张爱玲那本尘封50年的遗作都写了什么？";
			annotationText = annotation;
		}
		if (!"".equals(wxTargetUrl)) {
			wxCircleShare("url", "张爱玲那本尘封50年的遗作都写了什么？", content,
					wxTargetUrl, "marshal_share_circle_type",
					"marshal_share_circle_title", "marshal_share_circle_content",
					"marshal_share_circle_url", false);

		}
	}

	/**
	 * Defaults to an image share, so it relies on a bitmap set through setShareImg.
	 */
	private void galleryWxShare() {
		String type = "image";
		String title = "张爱玲最后遗作《少帅》抢先读！";
		String content = "张爱玲最后遗作《少帅》抢先读！";
		String url = "http://home.example/";
		wxShare(type, title, content, url, "gallery_share_wx_type",
				"gallery_share_wx_title", "gallery_share_wx_content",
				"gallery_share_wx_url", true);
	}

	private void galleryWxCircleShare() {
		String type = "image";
		String title = "年度巨作「张爱玲」现已上线，遗作《少帅》首发！";
		String content = "年度巨作「张爱玲」现已上线，遗作《少帅》首发！";
		String url = "http://home.example/";
		wxCircleShare(type, title, content, url, "gallery_share_circle_type",
				"gallery_share_circle_title", "gallery_share_circle_content",
				"gallery_share_circle_url", true);
	}

	/**
	 * Builds a link carrying the encoded question and a code that YaPaiUtils derives from the
	 * result. It reuses the marshal config keys, of which only the type key is read.
	 */
	private void divinationWxShare() {
		String question = intent.getStringExtra("question");
		String result = intent.getStringExtra("result");
		String content = "求：" + question;
		// NO_WRAP keeps the encoded question on one line so it fits inside a single query
		// parameter, escaped there. For example, "ab" becomes "YWI=", sent as "YWI%3D". The bytes
		// come from the platform default charset.
		String questionCode = Base64.encodeToString(question.getBytes(),
				Base64.NO_WRAP);
		// The code goes into the id parameter as is, while the question text is escaped with
		// Uri.encode.
		String code = YaPaiUtils.getRequestImgUrlCode(result);

		String url = String
				.format("http://web.example:33320/iEileenShare/share_weibo.htm?text=%s&id=%s",
						Uri.encode(questionCode), code);

		wxShare("url", "牙牌签占卜，求高手解签。", content, url,
				"marshal_share_wx_type", "marshal_share_wx_title",
				"marshal_share_wx_content", "marshal_share_wx_url", false);
	}

	/**
	 * Title and content are both the prefix followed by the question, and the link is built the
	 * same way as in divinationWxShare.
	 */
	private void divinationWxCircleShare() {
		String title = "牙牌签占卜：";
		String question = intent.getStringExtra("question");
		title += question;
		String content = title;
		String result = intent.getStringExtra("result");
		String questionCode = Base64.encodeToString(question.getBytes(),
				Base64.NO_WRAP);
		String code = YaPaiUtils.getRequestImgUrlCode(result);

		String url = String
				.format("http://web.example:33320/iEileenShare/share_weibo.htm?text=%s&id=%s",
						Uri.encode(questionCode), code);

		wxCircleShare("url", title, content, url, "marshal_share_circle_type",
				"marshal_share_circle_title", "marshal_share_circle_content",
				"marshal_share_circle_url", false);
	}

	/**
	 * Image shares pass null content and the wrapped static bitmap, which is null when none was
	 * set.
	 */
	private void shareWxWithImage(String title, String url) {
		ShareUtils.shareWx(this, mController, null, title, url, image,
				snsPostListener);
	}

	/**
	 * Link shares send the text with the launcher logo as thumbnail.
	 */
	private void shareWxWithUrl(String title, String content, String url) {
		ShareUtils.shareWx(this, mController, content, title, url, logoImg,
				snsPostListener);
	}

	private void shareCircleWithImage(String title, String url) {
		ShareUtils.shareWxCircle(this, mController, null, title, url, image,
				snsPostListener);
	}

	private void shareCircleWithUrl(String title, String content, String url) {
		ShareUtils.shareWxCircle(this, mController, content, title, url,
				logoImg, snsPostListener);
	}

	/**
	 * Reads a remote config param from AVAnalytics. A null, empty or literal "null" value yields
	 * the default, so an unset key keeps the built-in text.
	 */
	private String parseOnlineString(String defaultString, String key) {
		String string = AVAnalytics.getConfigParams(this, key);
		if (string == null || "".equals(string) || "null".equals(string)) {
			return defaultString;
		} else {
			return string;
		}
	}

}
