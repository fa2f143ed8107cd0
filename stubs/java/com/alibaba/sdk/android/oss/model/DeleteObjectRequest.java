/*
 * Stand-in for the Aliyun OSS Android SDK's com.alibaba.sdk.android.oss.model.DeleteObjectRequest (the real
 * SDK only talks to Aliyun's servers): removal of an object.
 */
package com.alibaba.sdk.android.oss.model;

public class DeleteObjectRequest extends OSSRequest {

    public DeleteObjectRequest(String bucketName, String objectKey) {
        super(bucketName, objectKey);
    }
}
