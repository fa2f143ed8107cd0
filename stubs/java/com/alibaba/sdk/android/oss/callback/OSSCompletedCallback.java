/*
 * Stand-in for the Aliyun OSS Android SDK's com.alibaba.sdk.android.oss.callback.OSSCompletedCallback (the
 * real SDK only talks to Aliyun's servers): the end of an asynchronous request, called on a worker thread.
 * On failure one of the two exceptions is set and the other is null.
 */
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;

public interface OSSCompletedCallback<T1 extends OSSRequest, T2 extends OSSResult> {

    void onSuccess(T1 request, T2 result);

    void onFailure(T1 request, ClientException clientException, ServiceException serviceException);
}
