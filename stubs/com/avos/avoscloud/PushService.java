// Stands in for com.avos.avoscloud.PushService: there is no push channel offline, so nothing is registered.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

public class PushService {
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }
}
