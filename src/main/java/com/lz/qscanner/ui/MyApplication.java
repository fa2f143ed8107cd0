/*
 * Application subclass that keeps a static reference to itself and, on startup, wires up logging,
 * a crash handler, text-to-speech, the analytics page mode and push registration that depends on
 * the device brand. The Xiaomi, vivo and Meizu paths each store their push id in AppPrefs under
 * the same KEY_STR_PUSH_TOKEN key. onTerminate stops the logcat reader and releases text-to-speech
 * and video players.
 */
package com.lz.qscanner.ui;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.bun.miitmdid.core.JLibrary;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.CrashHandler;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.Logger;
import com.obvetro.util.TextToSpeechHelper;
import com.meizu.cloud.pushsdk.PushManager;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.umeng.analytics.MobclickAgent;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MyApplication extends Application {

    /**
     * Assigned in the constructor, so it is set before onCreate runs and stays null until the
     * Application is constructed.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    public MyApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        JLibrary.InitEntry(this);

        final Logger logger = Logger.getInstance();
        logger.enabled = true;
        // The reader is created only when none exists; onTerminate clears it so a later start
        // builds a new one.
        if (logger.logcatReader == null) {
            logger.logcatReader = logger.new LogcatReader(String.valueOf(logger.processId), logger.logDirPath);
        }
        logger.logcatReader.start();
        final CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.context = this;
        // The previous default handler is stored on the crash handler before it replaces it as the
        // process-wide default.
        crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		TextToSpeechHelper.InstanceHolder.INSTANCE.init();

        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        // onCreate runs in every process of the app, so Xiaomi registration is limited to the main
        // process; the vivo and Meizu blocks below run in any process.
        if (isMainProcess() && DeviceUtils.isBrand("xiaomi")) { // 小米推送
            MiPushClient.registerPush(this, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        }

        // vivo push
        if(DeviceUtils.isBrand("vivo")) {
            try {
                // The id read before initialize is stored at once and then overwritten whenever
                // turnOnPush reports a state change, so the last write wins.
                String regId = PushClient.getInstance(getApplicationContext()).getRegId();
                Logger.logError("scanner", "vivo--before initialize:" + regId);
                AppPrefs.getInstance().putString("KEY_STR_PUSH_TOKEN", regId);
                PushClient.getInstance(getApplicationContext()).initialize();


                Logger.logError("scanner", "vivo--before turnOnPush");
                PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {

                    @Override
                    public void onStateChanged(int state) {
                        String regId = PushClient.getInstance(getApplicationContext()).getRegId();
                        Logger.logError("scanner", "vivo--state:" + state + ",regId: " + regId);
                        AppPrefs.getInstance().putString("KEY_STR_PUSH_TOKEN", regId);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logErrorWithThrowable("scanner", "vivo--", e);
            }
        }

        if(DeviceUtils.isBrand("flyme")) {
            try {
                Logger.logError("scanner", "before MeizuPush: " + PushManager.getPushId(this));
                PushManager.register(this, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");
                // The id is read right after register and stored, under the same key the other
                // brands use.
                String pushId = PushManager.getPushId(this);
                AppPrefs.getInstance().putString("KEY_STR_PUSH_TOKEN", pushId);
                Logger.logError("scanner", "after MeizuPush register: " + pushId);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logErrorWithThrowable("scanner", "MeizuPush register fail", e);
            }
        }
    }

    /**
     * Returns true only if a running process has both this pid and the package name as its process
     * name; otherwise false.
     */
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for(ActivityManager.RunningAppProcessInfo info : processInfo){
            if(info.pid == myPid && mainProcessName.equals(info.processName)){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTerminate() {
        Logger logger = Logger.getInstance();
        logger.enabled = false;
        if (logger.logcatReader != null) {
            // The stop flag is set before the reference is dropped.
            logger.logcatReader.running = false;
            logger.logcatReader = null;
        }
        TextToSpeechHelper.InstanceHolder.INSTANCE.release();
        GSYVideoManager.releaseAllVideos();
        super.onTerminate();
    }

}
