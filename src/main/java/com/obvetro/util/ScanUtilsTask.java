/*
 * Runs off the UI thread to collect the crash and log directories that exist, zip them into a new
 * cache file named by the current time in milliseconds, and build a mail subject from the
 * account's user id. The mail with the zip is then started on the UI thread. The loading dialog is
 * dismissed there afterwards, including after an IOException.
 */
package com.obvetro.util;

import android.app.Activity;
import android.text.TextUtils;

import com.obvetro.widget.LoadingDialog;
import com.lz.qscanner.model.UserInfo;
import com.lz.qscanner.ui.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public final class ScanUtilsTask extends Thread {
    final Activity      activity;
    final LoadingDialog loadingDialog;

    public ScanUtilsTask(Activity activity, LoadingDialog loadingDialog) {
        super();
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public final void run() {
        try {
            final Collection<File> files = new ArrayList<File>();
            // 添加崩溃文件夹
            String crashDirPath = CrashHandler.getInstance().getCrashDir().getAbsolutePath();
            // A directory is added only when its path is non-empty and it exists, so either one
            // may be absent from the zip.
            if (!TextUtils.isEmpty(crashDirPath)) {
                File crashDir = new File(crashDirPath);
                if (crashDir.exists()) {
                    files.add(crashDir);
                }
            }
            // 添加日志文件夹
            MyApplication.getInstance();
            String logDirPath = Logger.getInstance().logDirPath;
            if (!TextUtils.isEmpty(logDirPath)) {
                File logDir = new File(logDirPath);
                if (logDir.exists()) {
                    files.add(logDir);
                }
            }
            // 压缩问题文件
            File zipDir = FileUtil.getAppCacheDir(".zip");
            final String zipPath = zipDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".zip";
            final File zipFile = new File(zipPath);
            if (!zipFile.exists()) {
                zipFile.createNewFile();
            }
            String subject = "";
            // With neither directory present, zipping and the account lookup are skipped: the
            // empty file is still attached and the subject stays empty.
            if (files.size() > 0) {
                ZipArchiverAlt.zipFiles(files, zipFile);
                ArrayList<String> errMsg = new ArrayList<String>();
                UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errMsg, false);
                // The subject is the user id in brackets, e.g. [42].
                subject = "[" + userInfo.userId + "]";
            }
            final String user = subject;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ScanUtils.sendEmail(activity, zipFile, "", user, null);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Placed outside the try, so the dialog is dismissed whether or not the archive step threw
        // an IOException.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }
}
