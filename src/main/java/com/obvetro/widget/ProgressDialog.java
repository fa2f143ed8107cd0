/*
 * Shows a centred, full-screen-flagged progress dialog with a message that can be changed while it
 * is visible. It records whether the last show or dismiss call succeeded.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

public final class ProgressDialog {
    private Dialog dialog;
    private TextView hintView;
    private boolean showing = false;

    public ProgressDialog(Context context, String msg, boolean cancelable) {
        this.dialog = new Dialog(context, R.style.MyDialog);
        Window window = this.dialog.getWindow();
        // 1024 is FLAG_FULLSCREEN, passed as both the flag and the mask so that only this bit
        // changes.
        window.setFlags(1024, 1024);
        this.dialog.setContentView(R.layout.dialog_progress);
        // Touches outside never close it; cancelable decides only whether the back key can.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(cancelable);
        // 0x11 is Gravity.CENTER, the vertical and horizontal centre bits combined.
        window.getAttributes().gravity = 0x11;
        LinearLayout parent = (LinearLayout) window.findViewById(R.id.ll_parent);
        float radius = DeviceUtils.dpToPx(5);
        ViewUtil.setBackground(parent, ImageUtils.createRoundedRectDrawable(Color.WHITE, radius));
        this.hintView = (TextView) window.findViewById(R.id.tv_hint);
        this.hintView.setText(msg);
        DeviceUtils.isHighDensity();
        this.hintView.setTextSize(14.0f);
    }

    public void show() {
        try {
            this.dialog.show();
            // Set only after show returns, so a show that throws leaves the flag unchanged.
            this.showing = true;
        } catch (Exception ignored) {
        }
    }

    public void dismiss() {
        try {
            this.dialog.dismiss();
            this.showing = false;
        } catch (Exception ignored) {
        }
    }

    public void setMessage(String msg) {
        this.hintView.setText(msg);
    }
}
