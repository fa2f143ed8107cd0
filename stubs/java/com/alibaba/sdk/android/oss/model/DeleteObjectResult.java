/*
 * Stand-in for the Aliyun OSS Android SDK's com.alibaba.sdk.android.oss.model.DeleteObjectResult (the real
 * SDK only talks to Aliyun's servers): the answer to a removal.
 */
package com.alibaba.sdk.android.oss.model;

public class DeleteObjectResult extends OSSResult {

    public DeleteObjectResult(String requestId) {
        super(requestId);
    }
}
