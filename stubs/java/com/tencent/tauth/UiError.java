/*
 * Stand-in for the QQ Open SDK (not served by the package registry here, and the QQ app it talks to is not
 * installed): why a QQ request failed.
 */
package com.tencent.tauth;

public class UiError {

    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
