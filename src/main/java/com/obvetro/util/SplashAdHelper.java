/*
 * Shows a splash ad on the launcher screen: the ad SDK is initialized once per process, the skip
 * view is styled, and the end of the ad is reported to the caller's Handler. The SDK drives the
 * listener callbacks, and message 2 is sent whether the ad is dismissed or fails to load, so the
 * launcher proceeds in both cases.
 */
package com.obvetro.util;

import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.qscanner.R;
import com.lz.qscanner.ui.LauncherActivity;
import com.lz.qscanner.ui.MyApplication;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

public final class SplashAdHelper {

    /**
     * Static, so initWith runs only on the first call in the process.
     */
    public static boolean adInitialized;

    /**
     * Computed once at class load from the BaiduMobAd_CHANNEL meta-data, and true for any value
     * other than "google".
     */
    public static final boolean notGoogleChannel = !AppUtils.getMetaString("BaiduMobAd_CHANNEL").equals("google");

    public static void showSplashAd(final LauncherActivity activity,
                                    boolean hideSkip, final TextView tvSkippng, final Handler handler, RelativeLayout container) {
        TextView tvSkip = (TextView) activity.findViewById(R.id.tvSkip);
        ViewUtil.setBackground(tvSkip, ImageUtils.createRoundedDrawable(0x80000000, new float[]{DeviceUtils.dpToPx(45)}));

        if (!adInitialized) {
            GDTADManager.getInstance().initWith(MyApplication.getInstance(), "YOUR_GDT_APP_ID");
            adInitialized = true;
        }
        // The skip view stays invisible until onADPresent, so it never shows before an ad is on
        // screen.
        tvSkip.setVisibility(View.INVISIBLE);
        // Copies hideSkip into a final local so the listener can read it.
        final boolean f = hideSkip;
        new SplashAD(activity, tvSkip, "YOUR_GDT_SPLASH_POS_ID", new SplashADListener() {

            @Override
            public void onADPresent() {
                Logger.logError("scanner", "gdt--splash--onADPresent," +
                        Thread.currentThread().getName());
                // When hideSkip is set, the caller's own skip view is removed once the ad's skip
                // view appears.
                if (f) {
                    tvSkippng.setVisibility(View.GONE);
                }
                tvSkip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                Logger.logError("scanner", "gdt--splash--onADTick:" + millisUntilFinished);
                if (tvSkip != null) {
                    // Remaining time is rounded to whole seconds, e.g. 2600 ms shows 3.
                    tvSkip.setText(String.format("点击跳过 %d", Math.round(millisUntilFinished / 1000f)));
                }
            }

            @Override
            public void onADExposure() {
                Logger.logError("scanner", "gdt--splash--onADExposure");
            }

            @Override
            public void onADDismissed() {
                Logger.logError("scanner", "gdt--splash--onADDismissed");
                // Message 2 tells the launcher's handler to continue, and onNoAD sends the same
                // message.
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onNoAD(AdError error) {
                Logger.logError("scanner", "gdt--splash--onNoAD:" + (error == null ? "" : (error.getErrorCode() + "," + error.getErrorMsg())));
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onADLoaded(long timeMillis) {
            }

            @Override
            public void onADClicked() {
                Logger.logError("scanner", "gdt--splash--onADClicked");
            }
        }, 0).fetchAndShowIn(container);
    }
}
