/*
 * Shows a bottom-anchored, full-width export menu with an editable file name above a dashed
 * divider and one row per string resource id. The name starts as a localized prefix plus the
 * current time. Tapping the name opens an InputDialog, and a non-empty result replaces the name.
 * Tapping a row dismisses the dialog and passes that row's resource id, together with the name
 * currently shown, to the public listener.
 */
package com.obvetro.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.DateUtil;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 次级选项菜单对话框，多选一
 */
public final class ExportDialog {
    /**
     * Public so callers can show or dismiss it directly; the constructor only builds it.
     */
    public Dialog dialog;
    public ExportListener listener;

    /**
     * @param items 选项内容
     */
    public ExportDialog(final Activity activity, final List<Integer> items) {
        this.dialog = new Dialog(activity, R.style.MyDialog);

        // Back and outside touches close this dialog, and when it closes that way the listener is
        // not called.
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelable(true);

        Window win = dialog.getWindow();
        win.setGravity(Gravity.BOTTOM);
        win.setContentView(R.layout.dialog_export_ocr_result);
        win.setWindowAnimations(R.style.DialogAnimFromBot);

        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (Build.VERSION.SDK_INT >= 19) {
            // On API 19 and later, the status bar is translucent while the dialog is up.
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        final WindowManager.LayoutParams params = win.getAttributes();
        params.width = DeviceUtils.getScreenWidth();
        params.dimAmount = 0f;
        win.setAttributes(params);
        final TextView nameView = (TextView) win.findViewById(R.id.tv_name);
        final SimpleDateFormat sdf = DateUtil.createChinaFormat("yyyy-MM-dd HH.mm.ss");
        // The default name is the app name plus a space in a Chinese locale, otherwise "Scanner ",
        // followed by the current time in the yyyy-MM-dd HH.mm.ss pattern.
        nameView.setText((DeviceUtils.isChineseLocale() ? activity.getString(R.string.app_name) + " ":"Scanner ") + sdf.format(new Date()));
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // The input dialog is prefilled with the name shown now, so each edit starts from
                // the last accepted value.
                InputDialog dialog = new InputDialog(activity, activity.getString(R.string.input_name), activity.getString(R.string.input_file_name), nameView.getText().toString(), activity.getString(R.string.warning_cancel), activity.getString(R.string.warning_ok));
                dialog.show();
                dialog.confirmListener = new InputDialog.ConfirmListener() {
                    @Override public void onConfirm(String input) {
                        // Empty input keeps the previous name, so this path never makes the name
                        // blank.
                        if (!TextUtils.isEmpty(input)) {
                            nameView.setText(input);
                        }
                    }
                };
            }
        });
        // The text is black normally and 0x22000000, a mostly transparent black, while pressed.
        nameView.setTextColor(ImageUtils.createColorStateList(Color.BLACK, 0x22000000, android.R.attr.state_pressed));
        StateListDrawable selector = ImageUtils.createDualBitmapSelector(Color.BLACK, 0x22000000, R.drawable.sharebysys_edit, R.drawable.sharebysys_edit, android.R.attr.state_pressed);
        int length = DeviceUtils.dpToPx(13);
        // setCompoundDrawables uses the drawable's own bounds, so this 13dp square sets the size
        // at which the edit icon is drawn at the end of the text.
        selector.setBounds(0, 0, length, length);


        nameView.setCompoundDrawables(null,null, selector, null);

        View v_dash = (View) win.findViewById(R.id.v_dash);
        Drawable drawable = ImageUtils.createDashedLineDrawable(DeviceUtils.dpToPx(2), DeviceUtils.dpToPx(3),DeviceUtils.dpToPx(3));
        ViewUtil.setBackground(v_dash, drawable);

        LinearLayout llMenu = (LinearLayout) win.findViewById(R.id.ll_menu);
        for (int i = 0; i < items.size(); i ++) {
            // Rows reuse the same row layout as CompleteDialog's menu.
            View v = View.inflate(activity, R.layout.dialog_complete_menu, null);
            llMenu.addView(v);

            TextView tv = (TextView) v.findViewById(R.id.tv);
            tv.setText(items.get(i));
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) v.getLayoutParams();
            // The last row gets a 4dp top margin, middle rows get 2dp and the first row none; each
            // row is full width and 40dp tall.
            if (i == items.size() - 1) {
                params2.topMargin = DeviceUtils.dpToPx(4);
            }
            else if (i != 0) {
                params2.topMargin = DeviceUtils.dpToPx(2);
            }
            params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params2.height = DeviceUtils.dpToPx(40);
            ImageView iv = (ImageView) v.findViewById(R.id.iv);
            // With resId at -1 the positive check fails, so each row hides its icon container.
            Integer resId = -1;
            if (resId > 0) {
                iv.setImageDrawable(ViewUtil.getDrawable(resId));
            }
            else {
                RelativeLayout rl_icon = (RelativeLayout) v.findViewById(R.id.rl_icon);
                rl_icon.setVisibility(View.GONE);
            }
            ImageView iv_vip = (ImageView) v.findViewById(R.id.iv_vip);
            // INVISIBLE hides the badge but keeps its space in the row.
            iv_vip.setVisibility(View.INVISIBLE);
            final int index = i;
            v.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Dismisses, then hands the listener the row's resource id and the name as
                    // displayed at tap time, including any edit.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onChosen(items.get(index), nameView.getText().toString());
                    }
                }
            });

        }
    }


    public interface ExportListener {
        void onChosen(int resId, String name);
    }
}
