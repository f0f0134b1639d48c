/*
 * Declares a single no-argument callback with no result, for code that runs it later.
 */
package com.midevo.ieileen.app.common.model;

public interface HandlerCallBack {
    public void callBack();
}
