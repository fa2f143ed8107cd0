/*
 * Stand-in for Umeng's com.umeng.commonsdk.UMConfigure (the Umeng AAR is built for Dalvik and fails class
 * verification on this JVM, and its analytics service is not reachable here): init is a no-op, nothing is
 * collected or sent.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
    }
}
