/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk, a vendor AAR not served by the package registry
 * here; its ad service is not reachable): makes the ad loaders, none of which ever serves an ad (onError with
 * code 20001, "no ad").
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    private static final int ERROR_NO_AD = 20001;

    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            @Override
            public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout) {
                listener.onError(ERROR_NO_AD, "no ad");
            }
        };
    }
}
