// Stand-in for the Umeng social SDK (com.umeng.socialize): WeChat handler (friends, or Moments after setToCircle(true)).
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
    public final String appId;
    public final String appSecret;
    private boolean circle;

    public UMWXHandler(Context context, String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public UMWXHandler setToCircle(boolean circle) {
        this.circle = circle;
        return this;
    }

    @Override
    public int getRequestCode() {
        return circle ? 10087 : 10086;
    }
}
