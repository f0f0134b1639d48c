// Stands in for com.avos.avoscloud.AVException: an error code and message from the (local) AVOS store.
package com.avos.avoscloud;

public class AVException extends Exception {
    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return "AVException(" + code + "): " + getMessage();
    }
}
