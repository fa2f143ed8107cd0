/*
 * Wraps a themed Dialog that shows one of eight numbered guide screens, with a close button and,
 * for guide type 7 only, an action button. The constructor does all of the setup. It sizes the
 * window, lets GuideViewHelper build the content and return the two buttons, then wires both
 * buttons to the public listener. Each button notifies the listener first and then dismisses.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.GuideViewHelper;
import com.lz.qscanner.R;

public final class GuideDialog {
    private android.app.Dialog dialog;
    /**
     * Read at click time, so it can be set after construction; when it is null, the buttons only
     * dismiss.
     */
    public GuideListener listener;

    public interface GuideListener {
        void onActionClick();
        void onCloseClick();
    }

    public GuideDialog(Context context, int guideType) {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_guide);
        window.setWindowAnimations(R.style.DialogWindowAnim);

        WindowManager.LayoutParams params = window.getAttributes();
        // Full screen width minus dpToPx(40); for example, a 1080px screen where dpToPx(40)
        // returns 120 gives 960px, and the helper below receives the same width.
        params.width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40);
        window.setAttributes(params);

        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        LinearLayout parent = (LinearLayout) window.findViewById(R.id.ll_parent);

        GuideViewHelper helper = new GuideViewHelper();
        // The helper builds the guide into the parent at that width and returns the close button;
        // showGuide then returns the action button for guideType.
        TextView guideClose = helper.setupLayout(parent, params.width);
        TextView guideOk = helper.showGuide(guideType, null);

        // Only the seventh guide type has an action button
        if (guideType == GuideType.typeSeven) {
            guideOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onActionClick();
                    }
                    GuideDialog.this.dismiss();
                }
            });
        } else {
            // Every other type keeps the action button in the layout but GONE, so it takes no
            // space.
            guideOk.setVisibility(View.GONE);
        }

        guideClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClick();
                }
                GuideDialog.this.dismiss();
            }
        });
    }

    /**
     * Plain int codes 1 through 8 passed as guideType; only typeSeven changes this dialog's own
     * behaviour.
     */
    public static final class GuideType {
        public static final int typeOne = 1;
        public static final int typeTwo = 2;
        public static final int typeThree = 3;
        public static final int typeFour = 4;
        public static final int typeFive = 5;
        public static final int typeSix = 6;
        public static final int typeSeven = 7;
        public static final int typeEight = 8;
        private static final int[] types = new int[]{typeOne, typeTwo, typeThree, typeFour,
                typeFive, typeSix, typeSeven, typeEight};

        protected GuideType() {
        }
    }

    public void show() {
        // Exceptions from show are printed and dropped, for example when the owning window has
        // already gone away.
        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
