// Stand-in for the Umeng social SDK (com.umeng.socialize): remembers which platforms are authorized (app preferences).
package com.umeng.socialize.utils;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class OauthHelper {
    private static final String PREFS = "umeng_socialize_oauth";

    /**
     * Only a per-platform flag is kept here, not Umeng's stored token.
     */
    public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(platform.name(), false);
    }

    public static void setAuthenticated(Context context, SHARE_MEDIA platform, boolean authenticated) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(platform.name(), authenticated).commit();
    }
}
