/*
 * Stand-in for the GDT (Tencent Ads) SDK (com.qq.e, a vendor AAR not served by the package registry here; its ad
 * service is not reachable): a splash ad. No ad is ever served: fetchAndShowIn shows nothing and ends at once in
 * onNoAD with code 5004, "no ad".
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    private static final int ERROR_NO_AD = 5004;

    private final SplashADListener listener;

    public SplashAD(Activity activity, View skipContainer, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        listener.onNoAD(new AdError(ERROR_NO_AD, "no ad"));
    }
}
