/*
 * Holds mutable static references to an ad SDK manager, a native ad loader and an activity, so
 * that code anywhere in the app reads and writes the same three values.
 */
package com.obvetro.util;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;

public final class AdGlobals {
    public static TTAdManager ttAdManager;
    public static TTAdNative ttAdNative;
    public static Activity activity;
}
