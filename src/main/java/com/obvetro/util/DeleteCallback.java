/*
 * Completion callback for an OSS delete request that logs the outcome and counts down a shared
 * latch, letting a thread waiting on it continue once the request ends, whether it failed or
 * succeeded.
 */
package com.obvetro.util;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;

import java.util.concurrent.CountDownLatch;

final class DeleteCallback implements OSSCompletedCallback {
    DeleteCallback(ScannerApiClient owner, CountDownLatch latch) {
        this.owner = owner;
        this.latch = latch;
    }

    @Override
    public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
        // Either exception may be null, depending on whether the failure was on the client or the
        // service side; each one present is logged.
        if (clientException != null) {
            clientException.printStackTrace();
            Logger.logErrorWithThrowable(Logger.syncTag, "", clientException);
        }

        if (serviceException != null) {
            Logger.logErrorWithThrowable(Logger.syncTag, "", serviceException);
        }
        latch.countDown();
    }

    @Override
    public void onSuccess(OSSRequest request, OSSResult object) {
        Logger.logError(Logger.syncTag, "success delete!");
        latch.countDown();
    }

    final ScannerApiClient owner;
    final CountDownLatch latch;
}
