/*
 * Stand-in for the Aliyun OSS Android SDK's com.alibaba.sdk.android.oss.callback.OSSProgressCallback (the
 * real SDK only talks to Aliyun's servers): bytes sent so far of an upload, on the worker thread.
 */
package com.alibaba.sdk.android.oss.callback;

public interface OSSProgressCallback<T> {

    void onProgress(T request, long currentSize, long totalSize);
}
