/*
 * Static helpers about the running app. Most of them reach the system through
 * MyApplication.getInstance(), while createInstallIntent uses the context it is given. They cover
 * a foreground check, an APK install intent, the share-target list, the version name and code, and
 * manifest meta-data lookups. The methods share no state and can be called in any order. Package
 * lookups that fail are printed and turned into null, 0 or an empty string rather than thrown.
 */
package com.obvetro.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.ui.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class AppUtils {

    /**
     * Returns true only when a running process whose name equals the package name reports
     * IMPORTANCE_FOREGROUND; processes named otherwise are not counted.
     */
    public static boolean isAppInForeground() {
        Context context = MyApplication.getInstance();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which is treated as not in the foreground.
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds an ACTION_VIEW intent for the APK at the given path with the APK MIME type;
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static Intent createInstallIntent(Context context, String downloadingFilePath){
        //安装intent
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri uri = null;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  //添加这一句表示对目标应用临时授权该Uri所代表的文件
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider",new File(downloadingFilePath));
        } else {
            uri = Uri.fromFile(new File(downloadingFilePath));

        }
        intent.setDataAndType(uri,
                "application/vnd.android.package-archive");
        return intent;
    }


    /**
     * Lists every activity that accepts ACTION_SEND for any MIME type, with MATCH_ALL asking the
     * package manager not to filter the results. Each match becomes an AppInfo holding its label,
     * icon, activity class name and package; nothing matching gives an empty list.
     */
    public static List<AppInfo> getShareTargets() {
        List<AppInfo> list = new ArrayList<AppInfo>();
        List<AppInfo> listTemp = new ArrayList<AppInfo>();
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("*/*");
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent,
                PackageManager.MATCH_ALL);
        if (resInfos != null) {
            for (ResolveInfo resInfo : resInfos) {
                AppInfo info = new AppInfo();
                info.init(resInfo.loadLabel(pm).toString(), resInfo.loadIcon(pm),resInfo.activityInfo.name, resInfo.activityInfo.packageName);
                listTemp.add(info);
            }
        }

        list = listTemp;

        return list;
    }


    public static String getVersionName() {
        PackageManager packageManager = MyApplication.getInstance().getPackageManager();
        PackageInfo packageInfo;
        String versionName = null;
        try {
            packageInfo = packageManager.getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
            versionName = packageInfo.versionName;
            // Returns null when the package lookup fails.
            return versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static int getVersionCode() {
        PackageManager packageManager = MyApplication.getInstance().getPackageManager();
        PackageInfo packageInfo;
        int versionCode = 0;
        try {
            packageInfo = packageManager
                    .getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
            // Stays 0 when the package lookup fails.
            versionCode = packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    /**
     * Reads a manifest meta-data value as text. A value stored as an integer makes getString
     * return null, so getInt is tried and turned into a string; Bundle.getInt gives 0 for a
     * missing key, so an absent key yields "0". The lookup runs while holding the
     * StringUtils.PKG_MANAGER_ACTION lock, so it waits for any other code locking that object.
     */
    public static String getMetaString(String key) {
        ApplicationInfo appInfo = null;
        String value = "";
        try {
            synchronized (StringUtils.PKG_MANAGER_ACTION) {
                appInfo = MyApplication.getInstance().getPackageManager().getApplicationInfo(
                        MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);

                value = appInfo.metaData.getString(key);
                if (value == null) {
                    int i = appInfo.metaData.getInt(key);
                    value = String.valueOf(i);
                }
            }
            if (TextUtils.isEmpty(value)) {
                value = "";
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Bundle.getInt returns 0 for a missing or non-integer value, and 0 also comes back when the
     * lookup fails, so 0 cannot tell these cases apart; unlike getMetaString this read takes no
     * lock.
     */
    public static int getMetaInt(String key) {
        ApplicationInfo appInfo = null;
        int i = 0;
        try {
            appInfo = MyApplication.getInstance().getPackageManager().getApplicationInfo(
                    MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);

            i = appInfo.metaData.getInt(key);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return i;
    }
}
