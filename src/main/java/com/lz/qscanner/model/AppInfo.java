/*
 * Holds an app's label, icon, package name and class name, plus a type code that init derives from
 * the package name.
 */
package com.lz.qscanner.model;

import android.graphics.drawable.Drawable;

public final class AppInfo {
    public Drawable icon;
    public String label;
    public String packageName;
    public String className;
    public int appType; // 1:微信，2: QQ, 3: 其它

    /**
     * packageName must not be null because equals is called on it. The two exact matches give 1 or
     * 2, and every other package gives 3.
     */
    public final void init(String label, Drawable icon, String className, String packageName) {
        this.label = label;
        this.icon = icon;
        this.className = className;
        this.packageName = packageName;

        if (packageName.equals("com.tencent.mm")) {
            appType = 1;
        } else if (packageName.equals("com.tencent.mobileqq")) {
            appType = 2;
        } else {
            appType = 3;
        }
    }
}
