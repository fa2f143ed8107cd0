/*
 * Stand-in for the WeChat OpenSDK (its AAR is built for Dalvik and fails class verification on this JVM, and the
 * WeChat app it talks to is not installed here): receives what handleIntent finds in the intent WeChat sent.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
