/*
 * Receives WeChat Open SDK callbacks in an activity that the SDK starts, using the app id from
 * WXPayEntryActivity. Each incoming intent goes to handleIntent, which calls back onReq or onResp.
 * onReq only logs the request and closes the activity. onResp turns the result code into a reason
 * string, broadcasts it under shareResultAction to this app only, and finishes.
 */
package com.lz.qscanner.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.obvetro.util.Logger;
import com.lz.qscanner.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Receivers listen on this action for share results, with the outcome in the "reason" extra.
	 */
	public static final String shareResultAction = WXEntryActivity.class.getName() + ".ACTION_SHARE_RES";
	private IWXAPI api;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appId = WXPayEntryActivity.getAppId();
		api = WXAPIFactory.createWXAPI(this, appId, false);
		try {
			Intent intent = getIntent();
			// handleIntent calls onReq or onResp synchronously; any exception is logged so the
			// activity does not crash.
			api.handleIntent(intent, this);
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					Logger.logError("scanner", "onCreate:" + extras.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see this delivery rather than the
		// one that created the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Logger.logError("scanner", "onNewIntent:" + extras.toString());
			}
		}
	}

	@Override
	public void onReq(BaseReq req) {
		if (req != null) {
			Logger.logError("scanner", "openId:" + req.openId + ", type:" + req.getType() + ", transaction:" + req.transaction);
		}
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Logger.logError("scanner", "errCode:" + resp.errCode + ", type:" + resp.getType() + ", errStr:" + resp.errStr + ",openId:" + resp.openId + ",transaction:" + resp.transaction);

		Intent intent = new Intent(shareResultAction);
		// Limiting the broadcast to this package keeps other apps from receiving the result.
		intent.setPackage(getPackageName());
		// Success gives an empty reason, a cancel gives the localized text, a denial gives "deny",
		// an unsupported request gives "unsupported", and any other code stays "unknown".
		String reason = "unknown";
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				reason = "";
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				reason = getString(R.string.share_cancel);
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				reason = "deny";
				break;
			case BaseResp.ErrCode.ERR_UNSUPPORT:
				reason = "unsupported";
				break;
		}
		intent.putExtra("reason", reason);
		sendBroadcast(intent);
		finish();
	}
}
