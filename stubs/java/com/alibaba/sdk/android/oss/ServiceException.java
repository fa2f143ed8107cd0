/*
 * Stand-in for the Aliyun OSS Android SDK's com.alibaba.sdk.android.oss.ServiceException (the real SDK only
 * talks to Aliyun's servers; this stand-in talks to the host it is given): the server answered the request
 * with an error status.
 */
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {

    public ServiceException(int statusCode, String requestId, String rawMessage) {
        super("[StatusCode]: " + statusCode + ", [RequestId]: " + requestId + ", [RawMessage]: " + rawMessage);
    }
}
