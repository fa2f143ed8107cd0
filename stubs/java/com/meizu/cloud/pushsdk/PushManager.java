/*
 * Stand-in for Meizu's push SDK com.meizu.cloud.pushsdk.PushManager (a vendor AAR not served by the package
 * registry here; it needs Flyme's push service): registration does nothing and there is no push id (null).
 */
package com.meizu.cloud.pushsdk;

import android.content.Context;

public class PushManager {

    public static void register(Context context, String appId, String appKey) {
    }

    public static String getPushId(Context context) {
        return null;
    }
}
