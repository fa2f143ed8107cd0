/*
 * Implements TTAppDownloadListener only for logging. Each callback writes one error-level entry
 * under the scanner tag; the failure, finish and install entries also carry file and app names,
 * and the failure and finish entries carry byte counts. Its only state is the flag that limits
 * progress logging to one line.
 */
package com.obvetro.util;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;

/**
 * A download listener whose callbacks only log.
 */
public final class AdDownloadListener implements TTAppDownloadListener {
    /**
     * Starts false and is never cleared, so a paused and resumed download on the same instance
     * does not log active again.
     */
    private boolean activeLogged;

    public final void onIdle() {
        Logger.logError("scanner", "tt--onIdle, click to download");
    }

    public final void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName) {
        // Logs once per listener instance, however many progress calls arrive.
        if (!this.activeLogged) {
            this.activeLogged = true;
            Logger.logError("scanner", "tt--onDownloadActive, click to pause");
        }
    }

    public final void onDownloadPaused(long totalBytes, long currentBytes, String fileName, String appName) {
        Logger.logError("scanner", "tt--onDownloadPaused, click to continue");
    }

    public final void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName) {
        Logger.logError("scanner", "tt--onDownloadFailed, click to download:" + fileName + "," + appName + "," + currentBytes + "," + totalBytes);
    }

    public final void onInstalled(String fileName, String appName) {
        Logger.logError("scanner", "tt--onInstalled, click to open:" + fileName + "," + appName);
    }

    public final void onDownloadFinished(long totalBytes, String fileName, String appName) {
        Logger.logError("scanner", "tt--onDownloadFinished, click to open:" + fileName + "," + appName + "," + totalBytes);
    }
}
