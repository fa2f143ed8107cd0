package com.obvetro.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main looper from any thread.
 */
public final class ThreadUtils {

    public static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
