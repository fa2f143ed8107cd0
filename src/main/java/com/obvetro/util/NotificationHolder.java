/*
 * Static field holding a shared NotificationManager; nothing here assigns it.
 */
package com.obvetro.util;

import android.app.NotificationManager;

public final class NotificationHolder {
    public static NotificationManager notificationManager;
}
