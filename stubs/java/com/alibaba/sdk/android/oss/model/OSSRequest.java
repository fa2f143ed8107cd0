/*
 * Stand-in for the Aliyun OSS Android SDK's com.alibaba.sdk.android.oss.model.OSSRequest (the real SDK only
 * talks to Aliyun's servers): a request on one object of one bucket.
 */
package com.alibaba.sdk.android.oss.model;

public abstract class OSSRequest {

    private final String bucketName;
    private final String objectKey;

    OSSRequest(String bucketName, String objectKey) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }
}
