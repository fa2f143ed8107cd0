/*
 * Connects an Activity to the update-check broadcasts that BaseService sends. The constructor
 * registers an UpdateReceiver on the application context and adds the instance to a static list;
 * unregister() reverses both. checkUpdate shows any pending update stored in AppPrefs and, unless
 * a check is already recorded, starts BaseService with loadType 3. The receiver answers with the
 * update dialog, a warning or a toast. The static progress and redownload methods act on every
 * registered instance while holding the StringUtils.UPDATE_ACTION lock. Pending update details
 * live in the AppPrefs keys updateVersion, updateUrl, updateContent, updateForce and needRemind,
 * and either dialog button clears the first four.
 */
package com.obvetro.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.qscanner.R;
import com.lz.qscanner.service.BaseService;
import com.lz.qscanner.ui.AboutActivity;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.WarningDialog;

import java.util.ArrayList;

/**
 * Helper class to check update
 */
public final class UpdateManager {
    /**
     * Set in the constructor and set to null by unregister(), so a second unregister() skips the
     * receiver step.
     */
    private UpdateReceiver receiver;
    Activity activity;
    /**
     * Tracks the update dialog this instance last showed; showing a new one first dismisses it.
     */
    WarningDialog updateDialog;
    private PopupWindow progressPopup;

    private TextView progressText;

    private LoadingDialog loadingDialog;

    /**
     * Holds every registered instance, so static calls reach each live activity. It is guarded by
     * StringUtils.UPDATE_ACTION, created on the first construction and set to null once the last
     * instance unregisters.
     */
    private static ArrayList<UpdateManager> instances;

    /**
     * Builds the popup on first use, so static callers never see a null popup.
     */
    private PopupWindow getPopup() {
        initPopup();
        return progressPopup;
    }

    /**
     * Created on first use; the receiver's dismiss calls create it if it was never shown.
     */
    public final LoadingDialog getLoadingDialog() {
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(activity, true, true);
        return loadingDialog;
    }

    /**
     * The receiver is an inner class holding this instance and its activity and is registered on
     * the application context, so unregister() must run before the activity is finished or both
     * stay referenced.
     */
    public UpdateManager(Activity activity) {
        this.activity = activity;
        receiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter(BaseService.actionNeedUpdate);
        filter.addAction(BaseService.actionCheckUpdateFail);
        filter.addAction(BaseService.actionNoNeedUpdate);
        if (activity instanceof AboutActivity) {
            // Priority orders delivery only for ordered broadcasts; at 100 the About screen's
            // receiver comes before those at 50.
            filter.setPriority(100);
        } else {
            filter.setPriority(50);
        }

        // BaseService sends to this package only; targetSdk 34 needs the export flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            activity.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.getApplicationContext().registerReceiver(receiver, filter);
        }

        // Adds this instance under the same lock the static methods take, so they never iterate
        // the list while it changes.
        synchronized (StringUtils.UPDATE_ACTION) {
            if (instances == null) {
                instances = new ArrayList<>();
            }
            instances.add(this);
        }
    }

    /**
     * Builds the progress label and its popup once; later calls do nothing because progressText is
     * then set.
     */
    private void initPopup() {
        if (progressText == null) {
            progressText = new TextView(activity);
            progressText.setGravity(Gravity.CENTER);
            progressText.setTextSize(DeviceUtils.isHighDensity() ? 14 : 16);
            int padding = DeviceUtils.dpToPx(8.0f);
            int paddingVer = DeviceUtils.dpToPx(3.0f);
            progressText.setPadding(padding, paddingVer, padding, paddingVer);
            progressText.setTextColor(Color.WHITE);
            // 0x44000000 is black at alpha 0x44 (68 of 255), a translucent backdrop for the white
            // text, with 8 dp corners.
            GradientDrawable background = ImageUtils.createRoundedRectDrawable(
                    0x44000000, DeviceUtils.dpToPx(8.0f));
            ViewUtil.setBackground(progressText, background);

            progressPopup = new PopupWindow(progressText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 下载等待
            progressPopup.setOutsideTouchable(false);
            // Not focusable, so the activity keeps key focus while progress is shown.
            progressPopup.setFocusable(false);
            // Gives the popup window a transparent background, so only the label's rounded
            // background is visible.
            progressPopup.setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    /**
     * A needRemind or updateForce value of 1 marks an update found earlier and still pending, so
     * it is shown again from the stored values. Then, unless KEY_UPDATE_BOL_HASCHECKED is set,
     * BaseService is started with loadType 3, and its answer arrives later through UpdateReceiver.
     */
    public final void checkUpdate() {
        int needRemind = AppPrefs.getInstance().getInt("needRemind");
        int forceUpdate = AppPrefs.getInstance().getInt("updateForce");
		Logger.logError("scanner", "needRemind:" + needRemind + ",forceUpdate:" + forceUpdate);
        if (needRemind == 1 || forceUpdate == 1) {
            if(updateDialog != null)
                updateDialog.dismiss();
            updateDialog = showUpdateDialog(activity, null);
        }

        if (!AppPrefs.getInstance().getBoolean("KEY_UPDATE_BOL_HASCHECKED")) {
            Intent intent = new Intent(activity, BaseService.class);
            ArrayList<Integer> loadType = new ArrayList<>();
            loadType.add(3);
            intent.putExtra("loadType", loadType);

            // From API 26, startService called while the app is in the background throws
            // IllegalStateException, so startForegroundService is used when the app is not in the
            // foreground.
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) && !AppUtils.isAppInForeground()) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);

            }
        }
    }

    /**
     * Unregisters the receiver and removes this instance from the shared list; the list becomes
     * null when empty, so the static methods then do nothing.
     */
    public final void unregister() {
        if (receiver != null) {
            activity.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }

        synchronized (StringUtils.UPDATE_ACTION) {
            instances.remove(this);
            if (instances.size() == 0)
                instances = null;
        }
    }

    final class UpdateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // Uses the same test as checkUpdate, but the dialog reads its details from this
                // broadcast's extras rather than from AppPrefs.
                if (action.equals(BaseService.actionNeedUpdate)) {
                    int needRemind = AppPrefs.getInstance().getInt("needRemind");
                    int forceUpdate = AppPrefs.getInstance().getInt("updateForce");
					Logger.logError("scanner", "ACTION_NEED_UPDATE--needRemind:" + needRemind + ",forceUpdate:" + forceUpdate);
                    if (needRemind == 1 || forceUpdate == 1) {
                        if(updateDialog != null)
                            updateDialog.dismiss();
                        updateDialog = showUpdateDialog(activity, intent);
                    }
                    // A missing autoCheck extra counts as true; only a broadcast carrying false
                    // dismisses the loading dialog here.
                    if (!intent.getBooleanExtra("autoCheck", true)) {
                        getLoadingDialog().dismiss();
                    }
                } else if (action.equals(BaseService.actionCheckUpdateFail)) {
                    // Ends the wait and shows the failReason extra in a dialog with a single
                    // acknowledge button.
                    getLoadingDialog().dismiss();
                    String failReason = intent.getStringExtra("failReason");
                    WarningDialog warn = new WarningDialog(activity, "", failReason,
                            activity.getString(R.string.warning_i_know), "");
                    warn.show();
                } else if (action.equals(BaseService.actionNoNeedUpdate)) {
                    getLoadingDialog().dismiss();
                    CustomToast.showToast(activity.getString(R.string.customtoast_already_the_newest));
                }
            }
        }
    }

    /**
     * progress is a fraction: 0.456 becomes Math.round(45.6) = 46, shown as "46%". The popup is
     * anchored at the top-left of each activity's decor view. The catch sits outside the loop, so
     * an exception is printed and the remaining instances are skipped.
     */
    public static void showProgress(final float progress) {
        try {
            synchronized (StringUtils.UPDATE_ACTION) {
                if (instances != null) {
                    for (int i = 0; i < instances.size(); i++) {
                        UpdateManager updateManager = instances.get(i);
                        updateManager.getPopup()
                                .showAtLocation(updateManager.activity.getWindow()
                                        .getDecorView(), Gravity.TOP | Gravity.LEFT, 0, 0);
                        String text = Math.round(progress * 100) + "%";
                        updateManager.initPopup();
                        updateManager.progressText.setText(text);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the progress popup of every registered instance.
     */
    public static void dismissProgress() {
        synchronized (StringUtils.UPDATE_ACTION) {
            if (instances != null) {
                for (int i = 0; i < instances.size(); i++) {
                    UpdateManager updateManager = instances.get(i);
                    updateManager.getPopup().dismiss();
                }
            }
        }
    }

    /**
     * For each instance, hides the progress popup and shows a dialog with strID as its message. OK
     * restarts the download with loadType 5 and the given URL and version; cancel does nothing.
     */
    public static void showRedownloadDialog(final String strID, final String updateUrl, final String updateVersion) {
        synchronized (StringUtils.UPDATE_ACTION) {
            if (instances != null) {
                for (int i = 0; i < instances.size(); i++) {
                    final UpdateManager updateManager = instances.get(i);
                    updateManager.getPopup().dismiss();
                    WarningDialog redownloadDialog = new WarningDialog(updateManager.activity, "", strID,
                            updateManager.activity.getString(R.string.warning_redownload_hint), "");
                    redownloadDialog.show();
                    redownloadDialog.listener = new WarningDialog.ButtonListener() {
                        @Override
                        public void onOk() {
                            Intent intent = new Intent(updateManager.activity, BaseService.class);
                            ArrayList<Integer> loadType = new ArrayList<>();
                            loadType.add(5);
                            intent.putExtra("loadType", loadType);
                            intent.putExtra("updateUrl", updateUrl);
                            intent.putExtra("updateVersion", updateVersion);

                            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) && !AppUtils.isAppInForeground()) {
                                updateManager.activity.startForegroundService(intent);
                            } else {
                                updateManager.activity.startService(intent);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    };
                }
            }
        }
    }

	/**
	 * Takes the details from the broadcast extras when intent is given, and from AppPrefs
	 * otherwise. Returns null without showing anything when the version or URL is empty, or when
	 * the user postponed this same version earlier and the update is not forced.
	 */
	final WarningDialog showUpdateDialog(final Context context, Intent intent) {
		int forceUpdate;
		String clientVersion;
		String downloadUrl;
		String message;
		if(intent != null){
			clientVersion = intent.getStringExtra("updateVersion");
			downloadUrl = intent.getStringExtra("updateUrl");
			message = intent.getStringExtra("updateContent");
			forceUpdate = intent.getIntExtra("updateForce", 0);
		}
		else{
			clientVersion = AppPrefs.getInstance().getString("updateVersion");
			downloadUrl = AppPrefs.getInstance().getString("updateUrl");
			message = AppPrefs.getInstance().getString("updateContent");
			forceUpdate = AppPrefs.getInstance().getInt("updateForce");
		}
		if(TextUtils.isEmpty(clientVersion) || TextUtils.isEmpty(downloadUrl))
			return null;
		final String finalClientVersion = clientVersion;
		final String finalDownloadUrl = downloadUrl;
		String notHintVersion = AppPrefs.getInstance().getString("KEY_UPDATE_STR_NOT_HINT");
		Logger.logError("scanner", "notHintVersion:" + notHintVersion
							+ ",clientVersion:" + finalClientVersion
							+ ",downloadUrl:" + finalDownloadUrl + "," + message);
		if(notHintVersion.equals(finalClientVersion) && forceUpdate != 1)
			return null;
		// Once needRemind is cleared, checkUpdate shows this again only while updateForce stays 1.
		AppPrefs.getInstance().putInt("needRemind", 0);

		String title = finalClientVersion + context.getString(R.string.warning_update_hint);
		// Turns CRLF line breaks in the release notes into <br/> before they reach the dialog.
		message = message.replace("\r\n", "<br/>");
		// A forced update gets the "update now" label, an empty cancel label and a hidden close
		// button, so the dialog offers no way to decline it.
		String actionStr = forceUpdate == 1 ? context.getString(R.string.warning_update_now) : context.getString(R.string.warning_update_back);
		String cancelStr = forceUpdate == 1 ? "" : context.getString(R.string.warning_update_next);

		Logger.logError("scanner", "forceUpdate:" + forceUpdate + ",clientVersion:" + finalClientVersion + ",downloadUrl:" + finalDownloadUrl);
		// Any earlier dialog is dropped, so the title, buttons and listener, including the URL
		// and version that listener captures, always match this update.
		if(updateDialog != null){
			updateDialog.dismiss();
			updateDialog = null;
		}
		if(updateDialog == null){
			updateDialog = new WarningDialog(context, title, message, actionStr, cancelStr);
			updateDialog.setCloseButtonVisible(forceUpdate != 1);
			updateDialog.listener = new WarningDialog.ButtonListener() {
				@Override
				public void onOk() {
					Intent intent = new Intent(context, BaseService.class);
					ArrayList<Integer> loadType = new ArrayList<Integer>();
					loadType.add(5);
					intent.putExtra("loadType", loadType);
					intent.putExtra("updateUrl", finalDownloadUrl);
					intent.putExtra("updateVersion", finalClientVersion);

                    if((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) && !AppUtils.isAppInForeground())
                        context.startForegroundService(intent);
                    else
					    context.startService(intent);

					// Clears the stored details, so a later call without an intent finds an empty
					// version and shows nothing.
					AppPrefs.getInstance().putString("updateVersion", "");
					AppPrefs.getInstance().putString("updateUrl", "");
					AppPrefs.getInstance().putString("updateContent", "");
					AppPrefs.getInstance().putInt("updateForce", 0);
				}

				@Override
				public void onCancel() {
					// Records the version, so later non-forced offers of it return null before any
					// dialog is built.
					AppPrefs.getInstance().putString("KEY_UPDATE_STR_NOT_HINT", finalClientVersion);
					AppPrefs.getInstance().putString("updateVersion", "");
					AppPrefs.getInstance().putString("updateUrl", "");
					AppPrefs.getInstance().putString("updateContent", "");
					AppPrefs.getInstance().putInt("updateForce", 0);
				}
			};
			updateDialog.setMessageLeftAligned();
		} else{
			updateDialog.setMessage(message);
		}

		Logger.logError("scanner", activity + ",show");
		updateDialog.show();

		return updateDialog;
	}
}
