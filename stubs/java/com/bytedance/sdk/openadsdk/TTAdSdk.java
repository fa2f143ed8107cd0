/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk, a vendor AAR not served by the package registry
 * here; its ad service is not reachable): the SDK's entry; init does nothing, as there is no ad service to
 * reach.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    private static final TTAdManager MANAGER = new TTAdManager();

    public static TTAdManager init(Context context, TTAdConfig config) {
        return MANAGER;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
