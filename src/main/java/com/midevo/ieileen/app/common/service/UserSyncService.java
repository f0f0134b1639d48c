/*
 * An IntentService whose handler is empty, so starting it does no work beyond the service
 * lifecycle.
 */
package com.midevo.ieileen.app.common.service;

import android.app.IntentService;
import android.content.Intent;

public class UserSyncService extends IntentService {

    public UserSyncService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
}
