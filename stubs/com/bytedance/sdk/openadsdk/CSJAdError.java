// Stand-in for Pangle's com.bytedance.sdk.openadsdk.CSJAdError (the Pangle ad SDK is not served by
// any registry): why an ad did not load.
package com.bytedance.sdk.openadsdk;

public class CSJAdError {

    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
