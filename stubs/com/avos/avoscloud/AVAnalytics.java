// Stands in for com.avos.avoscloud.AVAnalytics. Online parameters come from a JSON object file that a run can edit:
// the path in system property "avos.config" if set, else avos_config.json in the context's files dir.
// Crash reports and open tracking are not sent anywhere.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.io.File;

public class AVAnalytics {
    private static AVOnlineConfigureListener listener;

    public static void enableCrashReport(Context context, boolean enable) {
    }

    public static void trackAppOpened(Intent intent) {
    }

    public static String getConfigParams(Context context, String key) {
        return getConfigParams(context, key, null);
    }

    public static String getConfigParams(Context context, String key, String defaultValue) {
        JSONObject params = readParams(context);
        return params != null && params.has(key) && !params.isNull(key) ? params.optString(key) : defaultValue;
    }

    public static void setOnlineConfigureListener(AVOnlineConfigureListener l) {
        listener = l;
        notifyListener(AVStore.context);
    }

    // the listener hears of the parameters once they could be read (nothing happens without a settings file)
    static void notifyListener(Context context) {
        final AVOnlineConfigureListener l = listener;
        final JSONObject params = readParams(context);
        if (l != null && params != null) {
            AVStore.post(new Runnable() {
                public void run() {
                    l.onDataReceived(params);
                }
            });
        }
    }

    private static JSONObject readParams(Context context) {
        String path = System.getProperty("avos.config");
        File f = path != null ? new File(path) : context != null ? new File(context.getFilesDir(), "avos_config.json") : null;
        try {
            return f != null && f.isFile() ? new JSONObject(AVStore.read(f)) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
