/*
 * Uncaught-exception handler that, when it holds a Context, builds a text crash report, logs it,
 * sends it to UMCrash and, on a new thread, saves it under the app's external files and kills the
 * process. The caller sets context and optionally defaultHandler on the shared instance before
 * installing it; with no context or no exception the crash goes to defaultHandler instead.
 */
package com.obvetro.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.lz.qscanner.ui.MyApplication;
import com.umeng.umcrash.UMCrash;

import java.io.File;
import java.io.FileOutputStream;

final public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;

    /**
     * Lazily created on the first call; later calls return the same object, whose fields keep
     * whatever the caller set.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public Thread.UncaughtExceptionHandler defaultHandler;
    public Context context;

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // Set only when this class takes over; once it has, the previous handler is not called, so
        // the process ends through killProcess rather than the default crash handling.
        boolean handled = false;
        if(ex != null && context != null) {
            // The report is built on the crashing thread before the saver thread starts, so that
            // thread only receives a finished string.
            final String report = CrashHandler.buildCrashReport(context,ex);
            handled = true;

            Logger.logErrorWithThrowable(Logger.scannerTag,"",ex);
            /* 上传错误信息到友盟服务器 */
            UMCrash.generateCustomLog(ex,"UmengException");

            /* 开启线程来保存crash日志 */
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    /* 保存crash日志 */
                    CrashHandler.saveCrashLog(report);
                    /* 杀掉app初始进程 */
                    android.os.Process.killProcess(android.os.Process.myPid());
                    Looper.loop();
                }
            }.start();
        }
        if(!handled && defaultHandler != null) {
            defaultHandler.uncaughtException(thread,ex);
        }

    }

    public static File saveCrashLog(String report) {
        // Each crash gets its own file, named crash-<current time in milliseconds>.txt.
        String crashLogFileName = "crash-" + System.currentTimeMillis() + ".txt";

        /* 获取sd卡的状态，当sd卡已挂载时才保存日志 */
        String state = Environment.getExternalStorageState();
        // If external storage is not mounted nothing is written and null is returned; any write
        // error is printed and also ends in null.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            try {
                File crashDir = CrashHandler.getCrashDir();
                File crashLogFile = new File(crashDir, crashLogFileName);
                try (FileOutputStream fileOutputStream = new FileOutputStream(crashLogFile)) {
                    fileOutputStream.write(report.toString().getBytes());
                }

                return crashLogFile;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static File getCrashDir() {
        // Resolves to <external files dir>/crash; mkdir creates just that one folder level.
        File crashDir = new File(MyApplication.getInstance().getExternalFilesDir(null).getAbsolutePath() + File.separator + "crash");
        if (!crashDir.exists()) {
            crashDir.mkdir();
        }
        return crashDir;
    }

    public static String buildCrashReport(Context context,Throwable e) {
        PackageInfo pi = getPackageInfo(context);

        /* 用来存储异常对象所有打印信息 */
        StringBuffer crashInfoBuffer = new StringBuffer();
        crashInfoBuffer.append("程序名称: " + pi.applicationInfo.nonLocalizedLabel
                + "\n");
        crashInfoBuffer.append("程序版本: " + pi.versionName + "(" + pi.versionCode
                + ")\n");
        crashInfoBuffer.append("安卓版本: " + Build.VERSION.RELEASE
                + "(" + Build.MODEL + ")\n");
        crashInfoBuffer.append("错误信息: " + e.getMessage() + "\n");
        /* 获得crash的所有打印信息 */
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        // Only the top-level throwable's frames are listed, one per line; causes and suppressed
        // exceptions are not added.
        for (int i = 0; i < stackTraceElements.length; i++) {
            crashInfoBuffer.append(stackTraceElements[i].toString() + "\n");
        }

        return crashInfoBuffer.toString();
    }

    /**
     * 获取当前程序的包信息
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        // Falls back to an empty PackageInfo when the package cannot be found, so callers never
        // receive null from here.
        if(pi == null) {
            pi = new PackageInfo();
        }
        return pi;
    }

}
