// Stand-in for Tencent MTA (com.tencent.stat): the exception startStatService declares.
package com.tencent.stat;

public class MtaSDkException extends Exception {
    public MtaSDkException(String msg) {
        super(msg);
    }
}
