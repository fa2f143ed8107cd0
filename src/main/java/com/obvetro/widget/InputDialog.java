/*
 * Shows a fixed-width themed dialog with an optional title, an editable text field and two rounded
 * buttons. The typed text is returned through ConfirmListener, and a cancel is reported through
 * CancelListener. Showing the dialog also raises the soft keyboard on the field, and dismiss()
 * lowers it again before closing the window.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

public final class InputDialog {
    private Dialog dialog;
    EditText inputField;
    public ConfirmListener confirmListener;
    /**
     * Package-private; like confirmListener, it is read only when its button is clicked, so a null
     * value just skips the callback.
     */
    CancelListener cancelListener;

    public InputDialog(Context context, String title, String hint, String content,
                      String negativeBtnStr, String positiveBtnStr) {
        this.dialog = new Dialog(context, R.style.MyDialog);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelable(true);
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        Window window = this.dialog.getWindow();
        window.setContentView(R.layout.dialog_input);
        window.setWindowAnimations(R.style.DialogWindowAnim);

        WindowManager.LayoutParams params = window.getAttributes();
        // Fixed 260dp width whatever the screen size, unlike the dialogs here that are sized from
        // the screen width.
        params.width = DeviceUtils.dpToPx(260);
        window.setAttributes(params);

        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // FLAG_FULLSCREEN is added only from SDK 19 on; older versions keep the status bar over
        // this window.
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        LinearLayout parent = (LinearLayout) window.findViewById(R.id.ll_parent);
        float radius = DeviceUtils.dpToPx(10);
        ViewUtil.setBackground(parent, ImageUtils.createRoundedRectDrawable(Color.WHITE, radius));

        TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        // TextUtils.isEmpty treats null and an empty title alike, and either one removes the title
        // row rather than leaving a blank line.
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        inputField = (EditText) window.findViewById(R.id.et_input);
        inputField.setHint(hint);
        // content pre-fills the field, so confirming without editing returns it unchanged.
        inputField.setText(content);

        TextView tvCancel = (TextView) window.findViewById(R.id.tv_cancel);
        tvCancel.setText(negativeBtnStr);
        radius = DeviceUtils.dpToPx(20);
        // The pressed state uses withAlpha(base, 0.5f) of the cancel colour; the radii array
        // repeats one radius for all eight values and is reused for the OK button.
        int ivColor = ThemeColors.withAlpha(-5263441, 0.5f);
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ViewUtil.setBackground(tvCancel, ImageUtils.createRoundedSelector(
                -5263441, ivColor, radii, android.R.attr.state_pressed));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss first, which also hides the keyboard, and only then
                // notify their listener.
                InputDialog.this.dismiss();
                if (InputDialog.this.cancelListener != null) {
                    InputDialog.this.cancelListener.onCancel();
                }
            }
        });
        TextView tvOk = (TextView) window.findViewById(R.id.tv_ok);
        tvOk.setText(positiveBtnStr);
        // The OK button takes the theme colour as it stands when the dialog is built; a later
        // theme change does not restyle this instance.
        int color = ThemeColors.getThemeColor();
        ivColor = ThemeColors.withAlpha(color, 0.5f);
        ViewUtil.setBackground(tvOk, ImageUtils.createRoundedSelector(
                color, ivColor, radii, android.R.attr.state_pressed));

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog.this.dismiss();
                if (InputDialog.this.confirmListener != null) {
                    // Dismiss runs before this read, but the EditText keeps its content, so the
                    // listener still receives exactly what was typed.
                    InputDialog.this.confirmListener.onConfirm(InputDialog.this.inputField.getText().toString());
                }
            }
        });

        boolean isHigDensity = DeviceUtils.isHighDensity();
        // High-density screens get smaller text: 13.5sp instead of 15.5sp for the field, and 14sp
        // instead of 16sp for the title.
        inputField.setTextSize(isHigDensity ? 13.5f : 15.5f);
        tvTitle.setTextSize(isHigDensity ? 14 : 16);
    }

    public void show() {
        try {
            if (this.dialog != null) {
                this.dialog.show();
                // Called only after dialog.show(), so the field already belongs to a showing
                // window when the keyboard is requested.
                ScanUtils.showKeyboard(this.inputField);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        try {
            if (this.dialog != null) {
                // The keyboard is hidden with the field's window token while the window still
                // exists, and only then is the dialog dismissed.
                InputMethodManager imm = (InputMethodManager) this.inputField.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.inputField.getWindowToken(), 0);
                this.dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface ConfirmListener {
        void onConfirm(String content);
    }
}
