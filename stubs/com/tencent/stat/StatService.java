// Stand-in for Tencent MTA (com.tencent.stat): records the calls, sends nothing.
package com.tencent.stat;

import android.content.Context;

public class StatService {
    static String appKey;
    static String sdkVersion;
    static int resumes;
    static int pauses;

    /**
     * Returns true and reports nothing here, unlike MTA, which sends statistics.
     */
    public static boolean startStatService(Context context, String appKey, String sdkVersion)
            throws MtaSDkException {
        StatService.appKey = appKey;
        StatService.sdkVersion = sdkVersion;
        return true;
    }

    public static void onResume(Context context) {
        resumes++;
    }

    public static void onPause(Context context) {
        pauses++;
    }
}
