// Stand-in for the Umeng social SDK (com.umeng.socialize): error reported to auth listeners.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
    public SocializeException(String msg) {
        super(msg);
    }
}
