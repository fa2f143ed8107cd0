/*
 * Stand-in for Huawei HMS's com.huawei.hms.common.ApiException (not served by the package registry here):
 * an HMS call failed, with its status code.
 */
package com.huawei.hms.common;

public class ApiException extends Exception {

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
