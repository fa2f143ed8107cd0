/*
 * Wraps a platform Dialog that shows the spinning-circle layout in the MyDialog style, with
 * touch-outside and back cancellation chosen by the caller. show and dismiss forward to that
 * dialog and drop any exception it throws.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.lz.qscanner.R;

public final class LoadingDialog {
    /**
     * Becomes true only after dialog.show() returns and false only after dismiss() returns; if
     * either call throws, the flag keeps its previous value.
     */
    private boolean isShowing = false;
    private Dialog dialog;

    public LoadingDialog(Context context, boolean canceledOnTouchOutside, boolean cancelable) {
        this.dialog = new Dialog(context, R.style.MyDialog);
        Window window = this.dialog.getWindow();
        window.setFlags(1024, 1024);
        this.dialog.setContentView(R.layout.dialog_spinning_circle);
        this.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        this.dialog.setCancelable(cancelable);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = 17;
        lp.dimAmount = 0.75f;
    }

    public final void show() {
        try {
            this.dialog.show();
            this.isShowing = true;
        } catch (Exception e) {
        }
    }

    public final void dismiss() {
        try {
            this.dialog.dismiss();
            this.isShowing = false;
        } catch (Exception e) {
        }
    }
}
