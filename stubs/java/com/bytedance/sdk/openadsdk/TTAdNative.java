/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk, a vendor AAR not served by the package registry
 * here; its ad service is not reachable): loads ads. No ad is ever served: loadSplashAd ends at once in onError
 * with code 20001, "no ad".
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {

    interface SplashAdListener {

        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout);
}
