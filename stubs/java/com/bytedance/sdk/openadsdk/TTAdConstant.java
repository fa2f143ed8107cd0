/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk, a vendor AAR not served by the package registry
 * here; its ad service is not reachable): the constants the app passes or compares.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {

    int TITLE_BAR_THEME_DARK = 1;
    int NETWORK_STATE_3G = 3;
    int NETWORK_STATE_WIFI = 4;
    int INTERACTION_TYPE_DOWNLOAD = 4;
}
