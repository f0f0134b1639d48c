// Stands in for com.avos.avoscloud.CountCallback: gets how many objects a query matches.
package com.avos.avoscloud;

public abstract class CountCallback extends AVCallback {
    public abstract void done(int count, AVException e);

    final void internalDone(Object value, AVException e) {
        done(value == null ? 0 : (Integer) value, e);
    }
}
