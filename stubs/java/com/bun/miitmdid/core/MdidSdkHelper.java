/*
 * Stand-in for the MSA device-identifier SDK's com.bun.miitmdid.core.MdidSdkHelper (a vendor AAR not served
 * by the package registry here; it needs the phone maker's id service): this device is not supported, so
 * the listener is told at once, with no supplier (no OAID), and the "device not supported" code is returned.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdkHelper {

    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        listener.OnSupport(false, null);
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
