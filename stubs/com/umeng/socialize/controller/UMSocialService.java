// Stand-in for the Umeng social SDK (com.umeng.socialize): offline sign-in, user info, logout and share.
// Every platform answers at once on the main looper; shares are only recorded in SHARES.
package com.umeng.socialize.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.utils.OauthHelper;

public class UMSocialService {

    /** One recorded share. */
    public static class Share {
        public final SHARE_MEDIA platform;
        public final String text;
        public final String title;
        public final String url;
        public final boolean image;

        Share(SHARE_MEDIA platform, String text, String title, String url, boolean image) {
            this.platform = platform;
            this.text = text;
            this.title = title;
            this.url = url;
            this.image = image;
        }
    }

    /** The last shares, oldest first (at most 50 kept). */
    public static final List<Share> SHARES = new ArrayList<Share>();

    private final SocializeEntity entity;
    private final Map<SHARE_MEDIA, BaseShareContent> contents = new HashMap<SHARE_MEDIA, BaseShareContent>();
    private String shareContent;
    private UMImage shareImage;

    UMSocialService(String descriptor) {
        entity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    /** A platform content (WeiXinShareContent, CircleShareContent, SinaShareContent) or a UMImage. */
    public void setShareMedia(UMediaObject media) {
        if (media instanceof BaseShareContent) {
            contents.put(((BaseShareContent) media).getTargetPlatform(), (BaseShareContent) media);
        } else {
            shareImage = (UMImage) media;
        }
    }

    /**
     * Here the share is only logged and the listener always gets status 200, while Umeng sends the
     * content to the platform and reports the platform's real outcome.
     */
    public void postShare(Context context, final SHARE_MEDIA platform,
            final SocializeListeners.SnsPostListener listener) {
        BaseShareContent c = contents.get(platform);
        String text = c != null && c.content != null ? c.content : shareContent;
        boolean image = c != null && c.image != null || shareImage != null;
        synchronized (SHARES) {
            SHARES.add(new Share(platform, text, c == null ? null : c.title,
                    c == null ? null : c.targetUrl, image));
            if (SHARES.size() > 50) {
                SHARES.remove(0);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                    listener.onComplete(platform, 200, entity);
                }
            }
        });
    }

    public void directShare(Context context, SHARE_MEDIA platform,
            SocializeListeners.SnsPostListener listener) {
        postShare(context, platform, listener);
    }

    /**
     * Signs in without any login screen and hands back a uid and token made up from the platform
     * name, where Umeng opens the platform's own authorization.
     */
    public void doOauthVerify(final Context context, final SHARE_MEDIA platform,
            final SocializeListeners.UMAuthListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                OauthHelper.setAuthenticated(context, platform, true);
                Bundle value = new Bundle();
                value.putString("uid", uid(platform));
                value.putString("access_token", platform.name().toLowerCase() + "-token");
                listener.onComplete(value, platform);
            }
        });
    }

    /**
     * The profile is invented from the platform name instead of being fetched from the platform.
     */
    public void getPlatformInfo(Context context, final SHARE_MEDIA platform,
            final SocializeListeners.UMDataListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("uid", uid(platform));
                info.put("screen_name", platform.name() + " user");
                info.put("nickname", platform.name() + " user");
                listener.onComplete(200, info);
            }
        });
    }

    /**
     * Only clears the local flag; nothing is revoked at the platform.
     */
    public void deleteOauth(final Context context, final SHARE_MEDIA platform,
            final SocializeListeners.SocializeClientListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                OauthHelper.setAuthenticated(context, platform, false);
                listener.onComplete(200, entity);
            }
        });
    }

    private static String uid(SHARE_MEDIA platform) {
        return platform.name().toLowerCase() + "-uid";
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
