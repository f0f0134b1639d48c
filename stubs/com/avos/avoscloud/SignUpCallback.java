// Stands in for com.avos.avoscloud.SignUpCallback: told on the main thread when the call ends (e == null on success).
package com.avos.avoscloud;

public abstract class SignUpCallback extends AVCallback {
    public abstract void done(AVException e);

    final void internalDone(Object value, AVException e) {
        done(e);
    }
}
