/*
 * Stand-in for Xiaomi's push SDK com.xiaomi.mipush.sdk.MiPushClient (a vendor AAR not served by the package
 * registry here; it needs Xiaomi's push service on a Xiaomi phone): registration does nothing and no push
 * token is ever produced.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appID, String appKey) {
    }
}
