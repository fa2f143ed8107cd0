/*
 * Shows a message as a centered toast in a white rounded card and replaces any toast this class
 * showed before. The one static toast is cancelled and rebuilt on every call, so quick repeated
 * calls leave only the newest text on screen.
 */
package com.obvetro.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.ui.MyApplication;

public final class CustomToast {

    private static Toast toast;

    public static void showToast(String text) {
        Context context = MyApplication.getInstance();
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = new Toast(context);
        View view = View.inflate(context, R.layout.toast_custom, null);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_bg);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFFFFFFFF);
        gd.setStroke(DeviceUtils.dpToPx(1), 0xFFF5F0F0);
        gd.setCornerRadius(DeviceUtils.dpToPx(10));

        ViewUtil.setBackground(layout, gd);

        TextView tv = (TextView) view.findViewById(R.id.tv_message);
        tv.setText(text);
        // High-density screens get 13sp text and others 15sp, so the card stays compact on dense
        // displays.
        tv.setTextSize(DeviceUtils.isHighDensity() ? 13 : 15);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(view);
        try {
            Object mTN;
            // Reads the toast's mTN object and then its mParams value through
            // ScanUtils.getFieldValue, and swaps in the ToastAnim animation only if mParams is a
            // WindowManager.LayoutParams. If an exception is thrown, it is printed and the toast
            // still shows with the default animation.
            mTN = ScanUtils.getFieldValue(toast, "mTN");
            if (mTN != null) {
                Object mParams = ScanUtils.getFieldValue(mTN, "mParams");
                if (mParams != null
                        && mParams instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mParams;
                    params.windowAnimations = R.style.ToastAnim;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Duration follows the message length: an 11-character message gets LENGTH_LONG and a
        // 10-character one gets LENGTH_SHORT.
        toast.setDuration(text.length() > 10 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }
}
