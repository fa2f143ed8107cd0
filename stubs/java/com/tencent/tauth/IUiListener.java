/*
 * Stand-in for the QQ Open SDK (not served by the package registry here, and the QQ app it talks to is not
 * installed): the outcome of a share.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();

    void onWarning(int code);
}
