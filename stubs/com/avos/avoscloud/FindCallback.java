// Stands in for com.avos.avoscloud.FindCallback: gets the objects a query found.
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> extends AVCallback {
    public abstract void done(List<T> objects, AVException e);

    @SuppressWarnings("unchecked")
    final void internalDone(Object value, AVException e) {
        done((List<T>) value, e);
    }
}
