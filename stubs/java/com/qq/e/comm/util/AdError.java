/*
 * Stand-in for the GDT (Tencent Ads) SDK (com.qq.e, a vendor AAR not served by the package registry here; its ad
 * service is not reachable): why no ad was served.
 */
package com.qq.e.comm.util;

public class AdError {

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
