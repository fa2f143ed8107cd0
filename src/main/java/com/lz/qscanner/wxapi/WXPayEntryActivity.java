/*
 * Supplies the WeChat app id for the running package and receives WeChat payment results. getAppId
 * maps the package name to an id once and caches it in a static field, and WXEntryActivity shares
 * it. The activity hands each incoming intent to the SDK. onResp broadcasts the raw pay error code
 * to this app under payResultAction and then finishes.
 */
package com.lz.qscanner.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lz.qscanner.ui.MyApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	public static final String payResultAction = WXPayEntryActivity.class.getName() + ".ACTION_PAY_RESULT_WECHAT";
	/**
	 * Cached across calls and instances once a package name matches.
	 */
	private static String appId;

	public static String getAppId() {
		// If the package matches none of the three names, appId stays null and the mapping runs
		// again on the next call.
		if (TextUtils.isEmpty(appId)) {
			String packageName = MyApplication.getInstance().getPackageName();
			if (packageName.equals("com.obvetro.scanner")) {
				appId = "WECHAT_APP_ID_SCANNER";
			} else if (packageName.equals("com.lzwise.docs")) {
				appId = "WECHAT_APP_ID_DOCS";
			} else if (packageName.equals("com.lz.qscanner")) {
				appId = "WECHAT_APP_ID_QSCANNER";

			}
		}
		return appId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, getAppId());
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {

		// Only pay responses are broadcast and close the activity; other types leave it open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Intent intent = new Intent(payResultAction);
			intent.setPackage(getPackageName());
			int errCode = resp.errCode;
			// The SDK's integer errCode goes out unchanged under "payresult", and receivers
			// interpret it.
			intent.putExtra("payresult", errCode);
			sendBroadcast(intent);
			finish();
		}
	}
}
