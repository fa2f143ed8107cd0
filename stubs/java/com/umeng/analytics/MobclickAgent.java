/*
 * Stand-in for Umeng's com.umeng.analytics.MobclickAgent (the Umeng AAR is built for Dalvik and fails class
 * verification on this JVM, and its analytics service is not reachable here): no page is recorded.
 */
package com.umeng.analytics;

public class MobclickAgent {

    public enum PageMode { AUTO }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
