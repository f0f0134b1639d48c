// Stands in for com.avos.avoscloud.AVOSCloud: opens the local store under the context's files dir
// (app id and key are not needed offline) and hands the online parameters to a waiting listener.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    public static void initialize(Context context, String applicationId, String clientKey) {
        AVStore.open(context);
        AVAnalytics.notifyListener(AVStore.context);
    }
}
