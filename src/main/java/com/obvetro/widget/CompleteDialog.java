/*
 * Builds a bottom-anchored, full-width menu of text rows from string resource ids, each row with
 * an optional icon and a badge for a fixed set of recognition and jigsaw entries. The constructor
 * lays out every row up front. show() then displays the dialog and slides the menu up. A row tap
 * or a tap on the root view dismisses it, and a row tap then passes that row's resource id to the
 * public listener, which callers assign before the user taps.
 */
package com.obvetro.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

import java.util.List;

/**
 * 次级选项菜单对话框，多选一
 */
public final class CompleteDialog {
    private Dialog dialog;

    private boolean shown = false;

    /**
     * Receives the tapped row's string resource id; if it stays null, taps only dismiss the
     * dialog.
     */
    public CompleteListener listener;

    /**
     * @param items 选项内容
     * @param icons 选项图标资源
     */
    public CompleteDialog(Activity activity, final List<Integer> items, final List<Integer> icons) {
        dialog = new Dialog(activity, R.style.MyDialog);

        // The back key and outside touches do not close the dialog; it closes only through a row
        // tap or the click handler on rl_parent below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Window win = dialog.getWindow();
        win.setGravity(Gravity.BOTTOM);
        win.setContentView(R.layout.dialog_complete);
        win.setWindowAnimations(R.style.DialogAnimFromBot);

        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (Build.VERSION.SDK_INT >= 19) {
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        WindowManager.LayoutParams params = win.getAttributes();
        params.width = DeviceUtils.getScreenWidth();
        // Zero dim keeps the content behind the menu fully visible.
        params.dimAmount = 0f;
        win.setAttributes(params);

        RelativeLayout rlParent = win.findViewById(R.id.rl_parent);
        rlParent.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout llMenu = win.findViewById(R.id.ll_menu);

        boolean isHighDensity = DeviceUtils.isHighDensity();
        for (int i = 0; i < items.size(); i ++) {
            View v = View.inflate(activity, R.layout.dialog_complete_menu, null);
            // The row is added before its layout params are read: inflating with a null parent
            // leaves it without params, and addView supplies LinearLayout params, which the cast
            // below relies on.
            llMenu.addView(v);

            TextView tv = v.findViewById(R.id.tv);
            final Integer temp = items.get(i);
            tv.setText(temp);
            tv.setTextSize(isHighDensity ? 13 : 14);
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) v.getLayoutParams();
            // The first row gets no extra top margin, middle rows get 1dp and the last row gets
            // 6dp; with a single item, that item counts as the last and gets 6dp.
            if (i == items.size() - 1) {
                params2.topMargin = DeviceUtils.dpToPx(6);
            }
            else if (i != 0) {
                params2.topMargin = DeviceUtils.dpToPx(1);
            }
            params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params2.height = DeviceUtils.dpToPx(55);
            ImageView iv = v.findViewById(R.id.iv);
            RelativeLayout rl_icon = v.findViewById(R.id.rl_icon);

            // An icon shows only when the icons list exists, has an entry at index i and that
            // entry is positive; a shorter or null list, or a 0 entry, hides the icon container
            // entirely.
            if (icons != null && i <= icons.size() - 1 && icons.get(i) > 0) {
                iv.setImageDrawable(ViewUtil.getDrawable(icons.get(i)));
                rl_icon.setVisibility(View.VISIBLE);
            }
            else {
                iv.setImageDrawable(null);
                rl_icon.setVisibility(View.GONE);
            }
            // These six string ids make the row show the iv_vip badge; other rows leave the badge
            // as the layout defines it.
            if (temp == R.string.complete_jigsaw
                || temp == R.string.complete_recog_txt
                || temp == R.string.complete_recog_table
                || temp == R.string.complete_recog_card
                || temp == R.string.complete_recog_pic
                || temp == R.string.complete_recog_receipt) {
                ImageView iv_vip = v.findViewById(R.id.iv_vip);
                iv_vip.setVisibility(View.VISIBLE);
            }

            final int index = i;
            v.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Dismisses before notifying, so the menu is already closing when the listener
                    // runs; index is captured per row, so each row reports its own id.
                    dismiss();
                    if (listener != null) {
                        listener.onItemClick(items.get(index));
                    }
                }
            });

        }


    }

    public final void show() {
        try {
            if (dialog != null) {
                dialog.show();
                // Slides ll_menu from one full menu height below its place (fromY 1, relative to
                // itself) up to its resting position in 100ms, decelerating; fill-after holds it
                // at the end position.
                TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                anim.setDuration(100);
                anim.setRepeatCount(0);
                anim.setFillAfter(true);
                anim.setInterpolator(new DecelerateInterpolator());
                LinearLayout llMenu = dialog.getWindow().findViewById(R.id.ll_menu);
                llMenu.startAnimation(anim);
            }

        }
        catch (Exception e) {
            // Any exception from showing or animating is printed and swallowed, so callers never
            // receive it.
            e.printStackTrace();
        }
    }

    public final void dismiss() {
        try {
            if (dialog != null) {
                // Guarded like show(): exceptions are printed rather than thrown.
                dialog.dismiss();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface CompleteListener {
        /**
         * Receives one of the ids from the items list, not a row position.
         */
        void onItemClick(int resId);
    }
}
