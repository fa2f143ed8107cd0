/*
 * Stand-in for xUtils 2's com.lidroid.xutils.exception.HttpException (xUtils 2 is not served by the package
 * registry here): the failure handed to RequestCallBack.onFailure, with the HTTP status when there was one.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(int exceptionCode, String detailMessage) {
        super(exceptionCode + ": " + detailMessage);
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }
}
