/*
 * Stand-in for the Aliyun OSS Android SDK's com.alibaba.sdk.android.oss.model.PutObjectResult (the real SDK
 * only talks to Aliyun's servers): the answer to an upload, with the stored object's ETag.
 */
package com.alibaba.sdk.android.oss.model;

public class PutObjectResult extends OSSResult {

    private final String eTag;

    public PutObjectResult(String requestId, String eTag) {
        super(requestId);
        this.eTag = eTag;
    }

    public String getETag() {
        return eTag;
    }
}
