/*
 * Stand-in for the WeChat OpenSDK (its AAR is built for Dalvik and fails class verification on this JVM, and the
 * WeChat app it talks to is not installed here). As WeChat is missing, sendReq sends nothing and returns false.
 * So that the screen waiting for WeChat's answer gets one, the request then ends with the failure response the
 * app handles: its callback activity (<package>.wxapi.WXEntryActivity for a share, <package>.wxapi.WXPayEntryActivity
 * for a payment) is started, as WeChat would start it, with an intent whose response handleIntent turns into
 * onResp with errCode ERR_UNSUPPORT. Nothing is ever shared or paid.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class WXAPIFactory {

    private static final String EXTRA_COMMAND = "wx_standin.command";
    private static final String EXTRA_ERR_CODE = "wx_standin.err_code";
    private static final String EXTRA_ERR_STR = "wx_standin.err_str";
    private static final String EXTRA_TRANSACTION = "wx_standin.transaction";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_COMMAND)) {
                    return false;
                }
                final int type = intent.getIntExtra(EXTRA_COMMAND, 0);
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                String pkg = context.getPackageName();
                String entry = req.getType() == ConstantsAPI.COMMAND_PAY_BY_WX ? ".wxapi.WXPayEntryActivity"
                        : ".wxapi.WXEntryActivity";
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(pkg, pkg + entry));
                intent.putExtra(EXTRA_COMMAND, req.getType());
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_UNSUPPORT);
                intent.putExtra(EXTRA_ERR_STR, "WeChat is not installed");
                intent.putExtra(EXTRA_TRANSACTION, req.transaction);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                return false;
            }
        };
    }
}
