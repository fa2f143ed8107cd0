/*
 * Requests Android runtime permissions and routes the outcome to Runnables kept in four static
 * maps keyed by request code. requestPermissions either posts granted at once or, on the UI
 * thread, may show a dialog of descriptions before asking the system. The activity must pass its
 * permission result to onRequestPermissionsResult and its return from system settings to
 * onSettingsResult, which post the stored callback on the main thread and clear the entries.
 */
package com.obvetro.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.ui.MyApplication;

import java.util.Hashtable;
import java.util.Map;

public final class PermissionHelper {

	/**
	 * The four maps share one key space, so a new request with the same code replaces earlier
	 * entries. Results are handled only when a granted callback is stored for the code, so a
	 * request made with a null granted Runnable never reaches its denied one.
	 */
	private static Map<Integer, Runnable> grantedCallbacks = new Hashtable<>();
	private static Map<Integer, Runnable> deniedCallbacks = new Hashtable<>();
	private static Map<Integer, Activity> pendingActivities = new Hashtable<>();
	private static Map<Integer, String[]> pendingPermissions = new Hashtable<>();

	public static void requestPermissions(final Activity activity, final int requestCode, final String[] permitDescriptions, final Runnable granted, final Runnable denied, final String[] permissions) {
		if (ScanUtils.hasPermissions(activity, permissions)) {
			new Handler(Looper.getMainLooper()).post(granted);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String desc = "";
					int shown = 0;
					// Collects the description of each permission not yet held, skipping empty and
					// repeated texts and joining the rest with <br>; pairs beyond the shorter
					// array are ignored.
					if (permitDescriptions != null && permissions != null)
						for (int i = 0; i < Math.min(permissions.length, permitDescriptions.length); ++i) {
							if (!TextUtils.isEmpty(permitDescriptions[i])
									&& !desc.contains(permitDescriptions[i])
									&& !ScanUtils.hasPermissions(activity, new String[]{permissions[i]})) {
								desc += (desc == "" ? "" : "<br>") + permitDescriptions[i];
								shown++;
							}
						}
					// With nothing to explain, the system prompt comes up directly; otherwise the
					// dialog's OK does the same registration and request, and Cancel posts denied
					// without asking the system.
					if (TextUtils.isEmpty(desc)) {
						synchronized (StringUtils.PERMIT_ACTION) {
							if (granted != null) grantedCallbacks.put(requestCode, granted);
							if (denied != null) deniedCallbacks.put(requestCode, denied);
							pendingActivities.put(requestCode, activity);
							pendingPermissions.put(requestCode, permissions);
							ActivityCompat.requestPermissions(activity, permissions, requestCode);
						}
					} else {
						WarningDialog dialog = new WarningDialog(activity,
								"",
								desc,
								activity.getString(R.string.warning_open),
								activity.getString(R.string.warning_cancel));
						boolean singleOk = shown == 1;
						TextView tvMessage = (TextView) dialog.dialog.getWindow().findViewById(R.id.tv_message);
						if (singleOk) tvMessage.setGravity(Gravity.CENTER);
						dialog.show();
						dialog.setCloseButtonVisible(false);
						dialog.listener = new WarningDialog.ButtonListener() {
							@Override
							public void onOk() {
								synchronized (StringUtils.PERMIT_ACTION) {
									if (granted != null) grantedCallbacks.put(requestCode, granted);
									if (denied != null) deniedCallbacks.put(requestCode, denied);
									pendingActivities.put(requestCode, activity);
									pendingPermissions.put(requestCode, permissions);
									ActivityCompat.requestPermissions(activity, permissions, requestCode);
								}
							}

							@Override
							public void onCancel() {
								if (denied != null) {
									new Handler(Looper.getMainLooper()).post(denied);
								}
							}
						};
					}
				}
			});
		}
	}

	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions) {
		// Acts only for the activity that made the request. When every permission is held, granted
		// is posted and the entries are cleared; otherwise the settings dialog opens and the
		// entries stay for onSettingsResult.
		if (grantedCallbacks.containsKey(requestCode) && pendingActivities.get(requestCode) == activity) {
			// 在activity水平上，requestCode必须配套
			if (ScanUtils.hasPermissions(activity, permissions)) {
				if (grantedCallbacks.containsKey(requestCode))
					new Handler(Looper.getMainLooper()).post(grantedCallbacks.get(requestCode));
				if (grantedCallbacks.containsKey(requestCode)) grantedCallbacks.remove(requestCode);
				if (deniedCallbacks.containsKey(requestCode)) deniedCallbacks.remove(requestCode);
				pendingActivities.remove(requestCode);
				pendingPermissions.remove(requestCode);
			} else {
				ViewUtil.showPermissionSettingsDialog(activity, MyApplication.getInstance().getPackageName(),
						MyApplication.getInstance().getString(R.string.app_name), requestCode);
			}
		}
	}

	public static void onSettingsResult(Activity activity, int requestCode) {
		if (grantedCallbacks.containsKey(requestCode) && pendingActivities.get(requestCode) == activity) {
			// Checks the permissions stored at request time rather than any passed in, posts
			// granted or denied, and then clears the entries, so a second call with the same code
			// does nothing.
			if (ScanUtils.hasPermissions(pendingActivities.get(requestCode), pendingPermissions.get(requestCode))) {
				if (grantedCallbacks.containsKey(requestCode))
					new Handler(Looper.getMainLooper()).post(grantedCallbacks.get(requestCode));
			} else {
				if (deniedCallbacks.containsKey(requestCode))
					new Handler(Looper.getMainLooper()).post(deniedCallbacks.get(requestCode));
			}
			if (grantedCallbacks.containsKey(requestCode)) grantedCallbacks.remove(requestCode);
			if (deniedCallbacks.containsKey(requestCode)) deniedCallbacks.remove(requestCode);
			pendingActivities.remove(requestCode);
			pendingPermissions.remove(requestCode);
		}
	}
}
