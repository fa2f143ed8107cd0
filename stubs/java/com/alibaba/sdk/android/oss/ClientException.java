/*
 * Stand-in for the Aliyun OSS Android SDK's com.alibaba.sdk.android.oss.ClientException (the real SDK only
 * talks to Aliyun's servers; this stand-in talks to the host it is given): a local failure of a request,
 * such as a network error.
 */
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
