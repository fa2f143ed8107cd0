/*
 * Stand-in for the MSA device-identifier SDK's com.bun.miitmdid.core.JLibrary (a vendor AAR not served by the
 * package registry here): there is nothing to load, so InitEntry does nothing.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    public static void InitEntry(Context context) {
    }
}
