// Stands in for com.avos.avoscloud.AVMobilePhoneVerifyCallback: told on the main thread when the call ends (e == null on success).
package com.avos.avoscloud;

public abstract class AVMobilePhoneVerifyCallback extends AVCallback {
    public abstract void done(AVException e);

    final void internalDone(Object value, AVException e) {
        done(e);
    }
}
