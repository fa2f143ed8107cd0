/*
 * Runs app-update work in a started service. onStartCommand turns each loadType entry into either
 * a CheckUpdateTask queued on one background thread or a FileDownloader download, and counts each
 * one in runningTasks. Every task ends in finishTask, which lowers the counter on the main thread
 * and stops the service, and its foreground state, once the counter reaches zero. Checks report
 * through sendUpdateBroadcast. The download drives one notification from buildNotification and,
 * through ThreadUtils.runOnMain, UpdateManager's progress and redownload dialogs.
 * NotificationHolder.notificationManager is set in onCreate and must be in place before download
 * uses it.
 */
package com.lz.qscanner.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.AppUtils;
import com.obvetro.util.FileDownloader;
import com.obvetro.util.FileUtil;
import com.obvetro.util.Logger;
import com.obvetro.util.NotificationHolder;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThreadUtils;
import com.obvetro.util.UpdateManager;
import com.lz.qscanner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Update service started by UpdateManager and AboutActivity. Extra loadType (ArrayList of
 * Integer): 3 = automatic check, 4 = check asked for by the user, 5 = download the APK at
 * updateUrl (version updateVersion). The check reads the sys-param ADR_APP_UPDATE, a JSON object
 * {updateVersion, updateUrl, updateContent, updateForce}, and answers with an ordered broadcast:
 * actionNeedUpdate (the update is also stored in prefs), actionNoNeedUpdate or
 * actionCheckUpdateFail (failReason); an automatic check only reports an update. The download
 * shows its progress through UpdateManager and a notification, then opens the installer.
 */
public class BaseService extends Service {

    /**
     * Built from this class's fully qualified name, for example
     * com.lz.qscanner.service.BaseService.ACTION_NEED_UPDATE; receivers must match these strings
     * exactly.
     */
    public static final String actionNeedUpdate = BaseService.class.getName() + ".ACTION_NEED_UPDATE";
    public static final String actionCheckUpdateFail = BaseService.class.getName() + ".ACTION_CHECK_UPDATE_FAIL";
    public static final String actionNoNeedUpdate = BaseService.class.getName() + ".ACTION_NO_NEED_UPDATE";

    /**
     * Channel id for every notification this service builds; the channel itself is created in
     * onCreate on API 26 and up.
     */
    private static final String CHANNEL_ID = "update";
    /**
     * The foreground notification and the download notification share one id, so the download's
     * progress and install prompt replace the foreground one instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 65537;

    /**
     * A single thread, so several check requests run one after another rather than in parallel.
     */
    private ExecutorService executor;
    /**
     * Number of started tasks not yet finished: raised in onStartCommand, lowered in finishTask.
     */
    private int runningTasks = 0;
    // Set once the download has left its install prompt in the notification.
    private boolean keepNotification = false;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        // Kept in a static holder so download and its listener callbacks can post and cancel
        // notifications through it.
        NotificationHolder.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; below that NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "消息推送", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationHolder.notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The starters use startForegroundService exactly when the app is not in the foreground
        // (API 26 and up); such a start must be answered with startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppUtils.isAppInForeground()) {
            startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.notimana_update_ticker)).build());
        }
        // A null intent and a missing or empty extra both lead to the same early stop below. The
        // cast is unchecked: the list must hold Integer elements, or unboxing an element in the
        // loop throws ClassCastException.
        ArrayList<Integer> loadType = intent == null ? null : (ArrayList<Integer>) intent.getSerializableExtra("loadType");
        if (loadType == null || loadType.size() <= 0) {
            // finishTask still runs, so a foreground start made above is ended and the service
            // stops.
            finishTask();
            return START_NOT_STICKY;
        }
        // Each recognised entry adds one to runningTasks. For example, {3, 5} queues one check and
        // starts one download, so the service stops only after both have called finishTask. Values
        // other than 3, 4 and 5 are skipped and add nothing.
        for (int i = 0; i < loadType.size(); i++) {
            int type = loadType.get(i);
            if (type == 3 || type == 4) {
                runningTasks++;
                executor.execute(new CheckUpdateTask(type == 3));
            } else if (type == 5) {
                runningTasks++;
                // An empty updateUrl ends this task at once inside download.
                download(intent.getStringExtra("updateUrl"), intent.getStringExtra("updateVersion"));
            }
        }
        // When no entry started a task, nothing else would call finishTask, so it is called here
        // to stop the service.
        if (runningTasks <= 0) {
            finishTask();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a check that is already queued run to its end; it only refuses new work.
        executor.shutdown();
    }

    // Stops the service once nothing is left running.
    private void finishTask() {
        // The decrement is handed to the main thread, the same thread that runs the increments in
        // onStartCommand.
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Guarded so an extra call, such as the one made for an empty loadType, cannot
                // push the counter below zero.
                if (runningTasks > 0) {
                    runningTasks--;
                }
                if (runningTasks <= 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // stopForeground(int) exists from API 24. DETACH leaves the install prompt
                        // in the shade after the service stops; REMOVE clears the progress or
                        // ticker notification.
                        stopForeground(keepNotification ? Service.STOP_FOREGROUND_DETACH : Service.STOP_FOREGROUND_REMOVE);
                        keepNotification = false;
                    }
                    stopSelf();
                }
            }
        });
    }

    /**
     * Returns a builder rather than a notification, so download can keep one builder and change
     * its progress and text between notify calls. Auto-cancel removes the notification once it is
     * tapped.
     */
    private NotificationCompat.Builder buildNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder.setSmallIcon(getApplicationInfo().icon);
        builder.setTicker(text);
        builder.setContentTitle(getString(R.string.notimana_update_title));
        builder.setContentText(text);
        builder.setAutoCancel(true);
        return builder;
    }

    /**
     * Sent ordered, so the About screen's receiver (priority 100) runs before the others, and
     * only to this package.
     */
    private void sendUpdateBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendOrderedBroadcast(intent, null);
    }

    /**
     * "1.10" is newer than "1.9": the dotted parts are compared as numbers, and a part that is not
     * a number compares as text.
     */
    private static boolean isNewerVersion(String version, String current) {
        if (TextUtils.isEmpty(current)) {
            return true;
        }
        // Example: 1.10 against a current 1.9.3 compares 1 with 1 (equal), then 10 with 9, so it
        // is newer. 1.2 against 1.2.0 pads the missing part with 0 and ends equal, which returns
        // false.
        String[] a = version.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int compare;
            try {
                // If either part fails parseLong, both are compared with String.compareTo. For
                // example, 2b against 10 compares the characters 2 and 1, so 2b counts as newer.
                compare = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                compare = x.compareTo(y);
            }
            if (compare != 0) {
                return compare > 0;
            }
        }
        return false;
    }

    final class CheckUpdateTask implements Runnable {
        /**
         * True for type 3. An automatic check stays silent unless an update is found, and only an
         * automatic check marks KEY_UPDATE_BOL_HASCHECKED.
         */
        private boolean autoCheck;

        CheckUpdateTask(boolean autoCheck) {
            this.autoCheck = autoCheck;
        }

        @Override
        public void run() {
            try {
                ArrayList<String> errors = new ArrayList<>();
                HashMap<String, String> sysParams = ScannerApiClient.getInstance().loadSysParams(errors, false);
                // The first message loadSysParams left in errors becomes the exception text; with
                // no message, the if_no_data string is used.
                if (sysParams == null) {
                    throw new Exception(errors.size() > 0 ? errors.get(0) : getString(R.string.if_no_data));
                }
                if (autoCheck) {
                    // UpdateManager checks automatically only until one check has got through.
                    AppPrefs.getInstance().putBoolean("KEY_UPDATE_BOL_HASCHECKED", true);
                }
                String updateVersion = "";
                String updateUrl = "";
                String updateContent = "";
                int updateForce = 0;
                // A missing or empty ADR_APP_UPDATE keeps the defaults, which the test below
                // treats as no update. Malformed JSON throws into the catch and is reported as a
                // failure.
                String value = sysParams.get("ADR_APP_UPDATE");
                if (!TextUtils.isEmpty(value)) {
                    JSONObject json = new JSONObject(value);
                    updateVersion = json.optString("updateVersion");
                    updateUrl = json.optString("updateUrl");
                    updateContent = json.optString("updateContent");
                    updateForce = json.optInt("updateForce", 0);
                }
                // An update is reported only when there is both a version and a URL and the
                // version is newer than the installed versionName. updateContent may be empty and
                // updateForce may be 0.
                if (TextUtils.isEmpty(updateVersion) || TextUtils.isEmpty(updateUrl)
                        || !isNewerVersion(updateVersion, AppUtils.getVersionName())) {
                    if (!autoCheck) {
                        sendUpdateBroadcast(new Intent(actionNoNeedUpdate));
                    }
                } else {
                    // Stored so UpdateManager.checkUpdate can prompt again on the next screen.
                    AppPrefs.getInstance().putString("updateVersion", updateVersion);
                    AppPrefs.getInstance().putString("updateUrl", updateUrl);
                    AppPrefs.getInstance().putString("updateContent", updateContent);
                    AppPrefs.getInstance().putInt("updateForce", updateForce);
                    AppPrefs.getInstance().putInt("needRemind", 1);
                    // The broadcast carries the same fields that were just stored in prefs, plus
                    // autoCheck.
                    Intent intent = new Intent(actionNeedUpdate);
                    intent.putExtra("autoCheck", autoCheck);
                    intent.putExtra("updateVersion", updateVersion);
                    intent.putExtra("updateUrl", updateUrl);
                    intent.putExtra("updateContent", updateContent);
                    intent.putExtra("updateForce", updateForce);
                    sendUpdateBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure lands here, including a parameter load without data or bad JSON; an
                // automatic check only logs it.
                Logger.logErrorWithThrowable(Logger.scannerTag, "check update", e);
                if (!autoCheck) {
                    Intent intent = new Intent(actionCheckUpdateFail);
                    intent.putExtra("failReason", ScannerApiClient.getErrorMessage(e, null));
                    sendUpdateBroadcast(intent);
                }
            }
            // Runs after both the success path and any caught exception, so a finished check
            // lowers runningTasks once.
            finishTask();
        }
    }

    private void download(final String updateUrl, final String updateVersion) {
        if (TextUtils.isEmpty(updateUrl)) {
            finishTask();
            return;
        }
        // Example: version 2.3 is saved as update_2.3.apk in the app subfolder of FileUtil's
        // external files directory.
        final String path = new File(FileUtil.getExternalFilesSubDir("app"), "update_" + updateVersion + ".apk").getAbsolutePath();
        final NotificationCompat.Builder builder = buildNotification(getString(R.string.notimana_update_ticker));
        // Posted before the download starts, so the notification appears at once with the ticker
        // text.
        NotificationHolder.notificationManager.notify(NOTIFICATION_ID, builder.build());
        FileDownloader.getInstance().download(updateUrl, path, new FileDownloader.DownloadListener() {
            @Override
            public void onStart() {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        UpdateManager.showProgress(0f);
                    }
                });
            }

            @Override
            public void onProgress(long current, long total) {
                // Example: 512 of 2048 gives 0.25 and a bar at 25 of 100. An unknown total (0 or
                // less) gives 0 and an indeterminate bar.
                final float progress = total > 0 ? current * 1f / total : 0f;
                builder.setProgress(100, Math.round(progress * 100), total <= 0);
                NotificationHolder.notificationManager.notify(NOTIFICATION_ID, builder.build());
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        UpdateManager.showProgress(progress);
                    }
                });
            }

            @Override
            public void onError(final String content) {
                // The progress notification is removed, and UpdateManager offers a redownload of
                // the same URL and version, with the error text in the message.
                NotificationHolder.notificationManager.cancel(NOTIFICATION_ID);
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        UpdateManager.dismissProgress();
                        UpdateManager.showRedownloadDialog(getString(R.string.notimana_update_fail_hint, content), updateUrl, updateVersion);
                    }
                });
                // A failed download still counts as finished for runningTasks.
                finishTask();
            }

            @Override
            public void onSuccess(final String downloadPath, String url) {
                // Only an APK of this very package is installed, as the TTS download checks its own.
                PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(downloadPath, 0);
                // getPackageArchiveInfo gives null for a file it cannot parse as an APK; the empty
                // name then fails the package test below.
                final String packageName = packageInfo == null ? "" : packageInfo.packageName;
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        UpdateManager.dismissProgress();
                        if (getPackageName().equals(packageName)) {
                            Intent install = AppUtils.createInstallIntent(BaseService.this, downloadPath);
                            // API 31 and up reject a PendingIntent that declares no mutability
                            // flag.
                            PendingIntent pendingIntent = PendingIntent.getActivity(BaseService.this, 0, install, PendingIntent.FLAG_IMMUTABLE);
                            builder.setProgress(0, 0, false);
                            builder.setTicker(getString(R.string.notimana_update_clickhint));
                            builder.setContentText(getString(R.string.notimana_update_clickhint));
                            builder.setContentIntent(pendingIntent);
                            // Makes the following finishTask detach the notification, so the
                            // tap-to-install prompt outlives the service.
                            keepNotification = true;
                            NotificationHolder.notificationManager.notify(NOTIFICATION_ID, builder.build());
                            startActivity(install);
                        } else {
                            NotificationHolder.notificationManager.cancel(NOTIFICATION_ID);
                            File file = new File(downloadPath);
                            // The rejected file is renamed to a timestamp name, which frees
                            // update_<version>.apk for the redownload. The message names the
                            // foreign package, or the path when the file had no package.
                            file.renameTo(new File(file.getParent(), System.currentTimeMillis() + ".apk"));
                            UpdateManager.showRedownloadDialog(getString(R.string.warning_update_kidnapped,
                                    TextUtils.isEmpty(packageName) ? downloadPath : packageName), updateUrl, updateVersion);
                        }
                    }
                });
                finishTask();
            }
        });
    }
}
