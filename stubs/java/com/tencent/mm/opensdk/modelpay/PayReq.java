/*
 * Stand-in for the WeChat OpenSDK (its AAR is built for Dalvik and fails class verification on this JVM, and the
 * WeChat app it talks to is not installed here): a pay request, with the order fields the app server signs.
 * IWXAPI.sendReq answers it with ERR_UNSUPPORT through WXPayEntryActivity; nothing is ever paid.
 */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public String extData;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
