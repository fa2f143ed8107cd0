/*
 * Stand-in for Umeng's com.umeng.umcrash.UMCrash (Umeng's crash service is not reachable here, and the SDK
 * is never initialised): a custom crash log is not uploaded; the app saves its own crash log anyway.
 */
package com.umeng.umcrash;

public class UMCrash {

    public static void generateCustomLog(Throwable e, String type) {
    }
}
