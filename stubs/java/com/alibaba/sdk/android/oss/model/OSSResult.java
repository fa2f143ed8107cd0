/*
 * Stand-in for the Aliyun OSS Android SDK's com.alibaba.sdk.android.oss.model.OSSResult (the real SDK only
 * talks to Aliyun's servers): the server's answer to a request.
 */
package com.alibaba.sdk.android.oss.model;

public class OSSResult {

    private final String requestId;

    public OSSResult(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
