package com.obvetro.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.ui.MyApplication;

/**
 * Compatibility helpers for views and resources. Resources are read through the application, so
 * no Context is passed.
 */
public final class ViewUtil {

    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static Drawable getDrawable(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return MyApplication.getInstance().getDrawable(resId);
        }
        return MyApplication.getInstance().getResources().getDrawable(resId);
    }

    public static int getColor(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return MyApplication.getInstance().getColor(resId);
        }
        return MyApplication.getInstance().getResources().getColor(resId);
    }

    /**
     * Plain text clip. The callers show their own toast.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * True when there is no activity or it is finishing or destroyed, i.e. no UI may be touched.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * START where the platform knows it, LEFT before.
     */
    public static int getHorizontalGravity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Gravity.START;
        }
        return Gravity.LEFT;
    }

    /**
     * Opens the system's detail page of the package. A request code of 0 or more starts it for a
     * result, so the activity's onActivityResult sees the return (PermissionHelper.onSettingsResult);
     * a negative one just starts it.
     */
    public static void openAppDetail(Activity activity, String packageName, String appName, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", packageName, null));
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Shown after a permission was refused: OK opens the app's detail page for the request code,
     * Cancel ends the request at once through PermissionHelper.onSettingsResult (the denied
     * callback runs).
     */
    public static void showPermissionSettingsDialog(final Activity activity, final String packageName, final String appName, final int requestCode) {
        if (isActivityDestroyed(activity)) {
            return;
        }
        WarningDialog dialog = new WarningDialog(activity,
                "",
                appName + " needs this permission to go on.\nOpen its settings page and allow it.",
                "Open settings",
                activity.getString(R.string.warning_cancel));
        dialog.show();
        dialog.setCloseButtonVisible(false);
        dialog.listener = new WarningDialog.ButtonListener() {
            @Override
            public void onOk() {
                openAppDetail(activity, packageName, appName, requestCode);
            }

            @Override
            public void onCancel() {
                PermissionHelper.onSettingsResult(activity, requestCode);
            }
        };
    }
}
