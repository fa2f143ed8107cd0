/*
 * Stand-in for Heytap (OPPO) push's com.heytap.msp.push.HeytapPushManager (a vendor AAR not served by the
 * package registry here; it needs the Heytap push service on an OPPO phone): push is not supported here
 * (isSupportPush is false), so register sends no request and no callback comes back, and no notification
 * permission is asked for.
 */
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {

    public static void init(Context context, boolean needLog) {
    }

    public static boolean isSupportPush() {
        return false;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    }

    public static void requestNotificationPermission() {
    }
}
