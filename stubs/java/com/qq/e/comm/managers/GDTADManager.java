/*
 * Stand-in for the GDT (Tencent Ads) SDK (com.qq.e, a vendor AAR not served by the package registry here; its ad
 * service is not reachable): SDK start-up; there is nothing to start, and initWith reports true.
 */
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTADManager {

    private static final GDTADManager INSTANCE = new GDTADManager();

    private GDTADManager() {
    }

    public static GDTADManager getInstance() {
        return INSTANCE;
    }

    public boolean initWith(Context context, String appId) {
        return true;
    }
}
