// Stands in for com.avos.avoscloud.LogInCallback: gets the logged-in user, or null and the error.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> extends AVCallback {
    public abstract void done(T user, AVException e);

    @SuppressWarnings("unchecked")
    final void internalDone(Object value, AVException e) {
        done((T) value, e);
    }
}
