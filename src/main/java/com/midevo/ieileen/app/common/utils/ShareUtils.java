/*
 * Static helpers over a UMSocialService that the caller creates and passes in; this class keeps no
 * state of its own. init adds the platform handlers to that controller. The login, user-info and
 * logout methods call it for SINA or WEIXIN. The share methods fill a platform-specific content
 * object and post it with directShare. The CompleteListener overloads report success only; the
 * others hand the SDK listener through unchanged.
 */
package com.midevo.ieileen.app.common.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.utils.OauthHelper;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * 友盟社会化组件的封装：初始化、新浪/微信授权、用户信息、解除授权、分享。
 */
public class ShareUtils {

    /**
     * Called on success only; errors, cancels and failing statuses never call it.
     */
    public interface CompleteListener {
        void onComplete();
    }

    private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    private static final String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";

    /** 添加新浪 SSO、微信好友和微信朋友圈 */
    public static void init(Activity activity, UMSocialService controller) {
        controller.getConfig().setSsoHandler(new SinaSsoHandler());
        // Both handlers share one id and secret: the first serves WeChat chats, the second, with
        // setToCircle(true), serves moments. They match shareWx and shareWxCircle respectively.
        new UMWXHandler(activity, WEIXIN_APP_ID, WEIXIN_APP_SECRET).addToSocialSDK();
        new UMWXHandler(activity, WEIXIN_APP_ID, WEIXIN_APP_SECRET).setToCircle(true).addToSocialSDK();
    }

    public static void sinaLogin(Activity activity, UMSocialService controller,
                                 SocializeListeners.UMAuthListener listener) {
        // In this overload the caller's listener sees every outcome, start, error and cancel
        // included.
        controller.doOauthVerify(activity, SHARE_MEDIA.SINA, listener);
    }

    /** 已授权时直接回调，否则授权成功（带 uid）后回调 */
    public static void sinaLogin(Activity activity, UMSocialService controller,
                                 final CompleteListener listener) {
        // If Sina is already authorized, the listener runs on this thread before the method
        // returns, with no OAuth call.
        if (OauthHelper.isAuthenticated(activity, SHARE_MEDIA.SINA)) {
            listener.onComplete();
            return;
        }
        controller.doOauthVerify(activity, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // Success needs a non-empty uid in the result bundle. A completion without one is
                // dropped like an error, so the listener is not called.
                if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                    listener.onComplete();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
            }
        });
    }

    public static void weixinLogin(Activity activity, UMSocialService controller,
                                   SocializeListeners.UMAuthListener listener) {
        // WeChat has no CompleteListener overload; the caller's listener handles every outcome.
        controller.doOauthVerify(activity, SHARE_MEDIA.WEIXIN, listener);
    }

    public static void getSinaUserInfo(Context context, UMSocialService controller,
                                       SocializeListeners.UMDataListener listener) {
        // The profile arrives asynchronously through the UMDataListener callbacks.
        controller.getPlatformInfo(context, SHARE_MEDIA.SINA, listener);
    }

    public static void getWeixinUserInfo(Context context, UMSocialService controller,
                                         SocializeListeners.UMDataListener listener) {
        controller.getPlatformInfo(context, SHARE_MEDIA.WEIXIN, listener);
    }

    /** 解除授权，成功后回调 */
    public static void logout(Context context, UMSocialService controller, SHARE_MEDIA media,
                              final CompleteListener listener) {
        controller.deleteOauth(context, media, new SocializeListeners.SocializeClientListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, SocializeEntity entity) {
                // Only status 200 counts. Any other status is silent, so the listener may never
                // run.
                if (status == 200) {
                    listener.onComplete();
                }
            }
        });
    }

    public static void shareWx(Activity activity, UMSocialService controller, String content, String title,
                               String targetUrl, UMImage image, SocializeListeners.SnsPostListener listener) {
        // WeiXinShareContent goes with SHARE_MEDIA.WEIXIN, the chat target that init adds; the
        // circle variant below pairs CircleShareContent with WEIXIN_CIRCLE.
        share(activity, controller, new WeiXinShareContent(), SHARE_MEDIA.WEIXIN,
                content, title, targetUrl, image, listener);
    }

    public static void shareWxCircle(Activity activity, UMSocialService controller, String content, String title,
                                     String targetUrl, UMImage image, SocializeListeners.SnsPostListener listener) {
        share(activity, controller, new CircleShareContent(), SHARE_MEDIA.WEIXIN_CIRCLE,
                content, title, targetUrl, image, listener);
    }

    /** 自定义分享界面（SinaShareActivity）编辑好的内容直接分享到新浪微博 */
    public static void shareSinaCustom(Activity activity, UMSocialService controller, String content, String title,
                                       String targetUrl, UMImage image, SocializeListeners.SnsPostListener listener) {
        share(activity, controller, new SinaShareContent(), SHARE_MEDIA.SINA,
                content, title, targetUrl, image, listener);
    }

    /**
     * The content is stored on the caller's controller through setShareMedia before directShare,
     * and it replaces whatever an earlier share left there.
     */
    private static void share(Activity activity, UMSocialService controller, BaseShareContent shareContent,
                              SHARE_MEDIA media, String content, String title, String targetUrl, UMImage image,
                              SocializeListeners.SnsPostListener listener) {
        shareContent.setShareContent(content);
        shareContent.setTitle(title);
        shareContent.setTargetUrl(targetUrl);
        shareContent.setShareImage(image);
        controller.setShareMedia(shareContent);
        controller.directShare(activity, media, listener);
    }
}
