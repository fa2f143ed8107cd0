/*
 * Shows a prompt that offers paid removal of a photo watermark and reports the outcome through
 * DialogCallback. The confirm button opens MemberActivity with the paid feature's name as an extra
 * and leaves the dialog open. While the dialog shows, a receiver on the application context waits
 * for the payment success or failure broadcast. Success dismisses the dialog and calls
 * onPaySuccess, while the close area and the cancel button dismiss it and call onCancel.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.ui.MemberActivity;

public final class RemoveWatermarkDialog {
    /**
     * Optional; every call to it is guarded by a null check.
     */
    public DialogCallback listener;
    /**
     * Non-null only between show and dismiss; the dismiss listener uses this to unregister it at
     * most once.
     */
    ActionReceiver receiver;
    private Dialog dialog;

    final class ActionReceiver extends BroadcastReceiver {
        private ActionReceiver() {
        }

        ActionReceiver(byte b2) {
            this();
        }

        /**
         * Only the success action acts; a failure broadcast leaves the dialog open and calls
         * nothing.
         */
        public final void onReceive(Context arg0, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    // Dismissal runs before onPaySuccess, so the receiver is already unregistered
                    // when the callback runs.
                    if (action.equals(MemberActivity.PAY_SUCCESS_ACTION)) {
                        RemoveWatermarkDialog.this.dismiss();
                        if (RemoveWatermarkDialog.this.listener != null) {
                            RemoveWatermarkDialog.this.listener.onPaySuccess();
                        }
                    } else if (action.equals(MemberActivity.PAY_FAIL_ACTION)) {
                    }
                }
            }
        }
    }

    /**
     * onCancel is called only from the close area and the cancel button. Closing by the back key
     * or an outside touch calls neither method.
     */
    public interface DialogCallback {
        void onCancel();

        void onPaySuccess();
    }

    public RemoveWatermarkDialog(Context context) {
        this.dialog = new Dialog(context, R.style.MyDialog);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelable(true);
        // Registered on the application context, so the dismiss listener has to unregister from
        // that same context, and it does. On API 33 and later, RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from within the app.
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public final void onShow(DialogInterface dialog) {
                RemoveWatermarkDialog.this.receiver = new ActionReceiver((byte) 0);
                IntentFilter filter = new IntentFilter();
                filter.addAction(MemberActivity.PAY_SUCCESS_ACTION);
                filter.addAction(MemberActivity.PAY_FAIL_ACTION);
                if (Build.VERSION.SDK_INT >= 33) {
                    context.getApplicationContext().registerReceiver(RemoveWatermarkDialog.this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.getApplicationContext().registerReceiver(RemoveWatermarkDialog.this.receiver, filter);
                }
            }
        });
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public final void onDismiss(DialogInterface dialog) {
                if (RemoveWatermarkDialog.this.receiver != null) {
                    context.getApplicationContext().unregisterReceiver(RemoveWatermarkDialog.this.receiver);
                    RemoveWatermarkDialog.this.receiver = null;
                }
            }
        });
        Window w = this.dialog.getWindow();
        w.setContentView(R.layout.dialog_removewater);
        w.setWindowAnimations(R.style.DialogWindowAnim);
        w.addFlags(524288);
        if (Build.VERSION.SDK_INT >= 19) {
            w.addFlags(67108864);
        }
        // The dialog is the screen width minus 80 dp; for example, if 80 dp converts to 240 px, a
        // 1080 px screen gives 840 px.
        w.getAttributes().width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(80.0f);
        TextView tv_title = (TextView) w.findViewById(R.id.tv_title);
        boolean highDensity = DeviceUtils.isHighDensity();
        RelativeLayout rl_close = (RelativeLayout) w.findViewById(R.id.rl_close);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(-4737097);
        drawable.setAlpha(179);
        ViewUtil.setBackground(rl_close, drawable);
        ((ImageView) w.findViewById(R.id.iv_close)).setImageDrawable(ImageUtils.createDualBitmapSelector(-1, 16777215, R.drawable.warning_close, R.drawable.warning_close, android.R.attr.state_pressed));
        ((RelativeLayout) w.findViewById(R.id.rl_close_click)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                RemoveWatermarkDialog.this.dismiss();
                if (RemoveWatermarkDialog.this.listener != null) {
                    RemoveWatermarkDialog.this.listener.onCancel();
                }
            }
        });
        TextView tv_message = (TextView) w.findViewById(R.id.tv_message);
        tv_message.setGravity(17);
        Button btn_ok = (Button) w.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // The dialog is not dismissed here, so its receiver stays registered while
                // MemberActivity runs. The extra names the watermark feature by its enum constant
                // name.
                Intent intent = new Intent(context, MemberActivity.class);
                intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.PHOTO_REMOVE_WATERMARK.name());
                context.startActivity(intent);
            }
        });
        int roundRadius = DeviceUtils.dpToPx(20.0f);
        int colorThem = ThemeColors.getThemeColor();
        ViewUtil.setBackground(btn_ok, ImageUtils.createRoundedSelector(colorThem, ThemeColors.withAlpha(colorThem, 0.5f), new float[]{(float) roundRadius}, android.R.attr.state_pressed));
        Button btn_cancel = (Button) w.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                RemoveWatermarkDialog.this.dismiss();
                if (RemoveWatermarkDialog.this.listener != null) {
                    RemoveWatermarkDialog.this.listener.onCancel();
                }
            }
        });
        StateListDrawable drawable1 = ImageUtils.createRoundedSelector(-3355444, 583847116, new float[]{(float) roundRadius}, android.R.attr.state_pressed);
        drawable1.setAlpha(179);
        ViewUtil.setBackground(btn_cancel, drawable1);
        // The title, message and both buttons share one size: 13 sp on high-density screens and 14
        // sp otherwise.
        float sp_size = 14.0f;
        if (highDensity) {
            sp_size = 13.0f;
        }
        tv_title.setTextSize(sp_size);
        float sp_size2 = 14.0f;
        if (highDensity) {
            sp_size2 = 13.0f;
        }
        tv_message.setTextSize(sp_size2);
        float sp_size3 = 14.0f;
        if (highDensity) {
            sp_size3 = 13.0f;
        }
        btn_ok.setTextSize(sp_size3);
        float sp_size4 = 14.0f;
        if (highDensity) {
            sp_size4 = 13.0f;
        }
        btn_cancel.setTextSize(sp_size4);
        ViewUtil.setBackground((LinearLayout) w.findViewById(R.id.ll_parent), ImageUtils.createRoundedRectDrawable(-1, (float) DeviceUtils.dpToPx(10.0f)));
    }

    public final void show() {
        try {
            if (this.dialog != null) {
                this.dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismissing triggers the dismiss listener, which unregisters the payment receiver.
     */
    public final void dismiss() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}
