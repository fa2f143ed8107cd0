/*
 * Builds a bottom-sheet export dialog where the user edits a file name, picks one of four
 * resolution levels and taps a menu item built from parallel label and image resource lists. A tap
 * dismisses the dialog and then either sends the user to the membership screen, if the option or
 * PDF needs a VIP account the user lacks, or passes the label, the chosen ReduceOption and the
 * name to the public listener. A broadcast receiver lives only while the dialog is shown and hides
 * the watermark hint when a payment succeeds. Callers construct the dialog, set listener, then
 * call show().
 */
package com.obvetro.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.DateUtil;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.model.UserInfo;
import com.lz.qscanner.ui.MemberActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog for share/export, support different reduce levels
 */
public final class ShareDialog2 {
    /**
     * Shared instances compared by reference: selection checks use ==, so these exact objects must
     * be passed around rather than new ones with the same level.
     */
    public static final ReduceOption originOption = new ReduceOption(ReduceOption.ResolutionLevel.Origin);
    public static final ReduceOption hdOption = new ReduceOption(ReduceOption.ResolutionLevel.HD);
    public static final ReduceOption midOption = new ReduceOption(ReduceOption.ResolutionLevel.Mid);
    public static final ReduceOption standOption = new ReduceOption(ReduceOption.ResolutionLevel.Stand);

    // for handling member status change while the dialog is shown
    private MemberReceiver receiver;
    /**
     * Hides the watermark hint as soon as a payment-success broadcast arrives, so a user who just
     * became a member no longer sees the upsell. Null intents and empty actions are ignored.
     */
    final class MemberReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;

            if (action.equals(MemberActivity.PAY_SUCCESS_ACTION)) {
                waterHintLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the upload compression from the server parameter ADR_UPLOAD_COMPRESS, used as the
     * JPEG quality with a 12,000,000-pixel area cap. The fallback is 20: a value of "85" gives 85,
     * while "0", a negative number, a missing key or text such as "abc" all leave 20, because
     * parseInt throws before assignment or the <= 0 check resets it. The result has no level, so
     * its toString shows name=null.
     */
    public static ReduceOption getUploadReduce() {
        ArrayList<String> errMsgs = new ArrayList<String>();
        HashMap<String, String> sysParams = ScannerApiClient.getInstance().loadSysParams(errMsgs, false);
        int ratio = 20;
        if (sysParams != null) {
            try {
                ratio = Integer.parseInt(sysParams.get("ADR_UPLOAD_COMPRESS"));
                if (ratio <= 0) {
                    ratio = 20;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ReduceOption(ratio);
    }

    private boolean enabled = false;
    /**
     * Starts at HD, so the HD label is the one marked selected when the dialog first appears.
     */
    private ReduceOption selectedOption = hdOption;
    private TextView nameView;
    private LinearLayout waterHintLayout;

    /**
     * Show share panel in the dialog
     *
     * @param context the activity hosting the dialog
     * @param labels string resources of the menu items
     * @param images drawable resources of the menu items
     * @param suppressMarkHint whether we should suppress the mark removal hint.
     */
    public ShareDialog2(final Activity context, List<Integer> labels, List<Integer> images, boolean suppressMarkHint) {
        dialog = new Dialog(context, R.style.MyDialog);
        // Back presses and outside touches cannot close the dialog; within this class it is
        // dismissed only from a menu item's click handler.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        // set widow layout
        window.setGravity(Gravity.BOTTOM);
        window.setContentView(R.layout.popup_sharebysys);
        window.setWindowAnimations(R.style.DialogAnimFromBot);

        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // set layout params
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window spans the full screen width with no dimming behind it, so the panel sits
        // flush along the bottom edge.
        lp.width = DeviceUtils.getScreenWidth();
        lp.dimAmount = 0;
        window.setAttributes(lp);

        // The receiver is registered on the application context at show and unregistered on that
        // same context at dismiss or when the dialog window is detached. Both calls must use the same context.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                // A new receiver is created on every show, and the field is nulled on unregister,
                // so a later show registers again cleanly.
                receiver = new MemberReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(MemberActivity.PAY_SUCCESS_ACTION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.getApplicationContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.getApplicationContext().registerReceiver(receiver, intentFilter);
                }
            }

        });

        // Dismissal and window detach can both happen; whichever runs first unregisters and nulls
        // the field, and the null check stops the second from unregistering again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (receiver != null) {
                    context.getApplicationContext().unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        });
        window.getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (receiver != null) {
                    context.getApplicationContext().unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        });
        // set up title
        nameView = (TextView) window.findViewById(R.id.tv_name);
        SimpleDateFormat df = DateUtil.createChinaFormat("yyyy-MM-dd HH.mm.ss");
        // The default name is a timestamp such as "Scanner 2000-01-01 12.30.45", with the app name
        // as prefix on a Chinese locale.
        nameView.setText((DeviceUtils.isChineseLocale() ? context.getString(R.string.app_name) + " " : "Scanner ") + df.format(new Date()));
        nameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a name prompt prefilled with the current title; an empty confirmed name is
                // ignored and the previous title stays.
                InputDialog dialog = new InputDialog(context, context.getString(com.lz.qscanner.R.string.input_name),
                        context.getString(com.lz.qscanner.R.string.input_file_name),
                        nameView.getText().toString(), context.getString(R.string.warning_cancel),
                        context.getString(R.string.warning_ok));
                dialog.show();

                dialog.confirmListener = new InputDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(String name) {
                        if (!TextUtils.isEmpty(name)) {
                            nameView.setText(name);
                        }
                    }
                };
            }
        });
        nameView.setTextColor(ImageUtils.createColorStateList(Color.BLACK, 0x22000000, android.R.attr.state_pressed));
        StateListDrawable selector = ImageUtils.createDualBitmapSelector(Color.BLACK, 0x22000000, R.drawable.sharebysys_edit, R.drawable.sharebysys_edit, android.R.attr.state_pressed);
        int w = DeviceUtils.dpToPx(13);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the edit icon is
        // given a 13dp square first.
        selector.setBounds(0, 0, w, w);
        nameView.setCompoundDrawables(null, null, selector, null);

        // draw dash line
        final int radius = DeviceUtils.dpToPx(2);
        final int dashGap = DeviceUtils.dpToPx(3);
        final int dashWidth = DeviceUtils.dpToPx(3);
        ViewUtil.setBackground(window.findViewById(R.id.v_dash), ImageUtils.createDashedLineDrawable(radius, dashWidth, dashGap));

        // add options
        LinearLayout layout = (LinearLayout) window.findViewById(R.id.ll_menu);

        final TextView originTV = (TextView) window.findViewById(R.id.tv_origin);
        final TextView hdTV = (TextView) window.findViewById(R.id.tv_hd);
        final TextView midTV = (TextView) window.findViewById(R.id.tv_middle);
        final TextView standTV = (TextView) window.findViewById(R.id.tv_standard);
        int radio = DeviceUtils.dpToPx(12);

        // Each label uses a rounded selector keyed on state_selected, so setSelected alone
        // switches it between the dark and light backgrounds.
        ViewUtil.setBackground(originTV, ImageUtils.createRoundedSelector(0xFFBFBFBF, 0xFF2C343E, new float[]{radio}, android.R.attr.state_selected));
        originTV.setSelected(selectedOption == originOption);
        originTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four labels are cleared before the tapped one is reselected, so exactly one
                // label appears selected after each tap, matching selectedOption.
                hdTV.setSelected(false);
                midTV.setSelected(false);
                originTV.setSelected(false);
                standTV.setSelected(false);
                selectedOption = originOption;

                originTV.setSelected(selectedOption == originOption);
            }
        });

        ViewUtil.setBackground(hdTV, ImageUtils.createRoundedSelector(0xFFBFBFBF, 0xFF2C343E, new float[]{radio}, android.R.attr.state_selected));
        hdTV.setSelected(selectedOption == hdOption);
        hdTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hdTV.setSelected(false);
                midTV.setSelected(false);
                originTV.setSelected(false);
                standTV.setSelected(false);
                selectedOption = hdOption;

                hdTV.setSelected(selectedOption == hdOption);
            }
        });


        ViewUtil.setBackground(midTV, ImageUtils.createRoundedSelector(0xFFBFBFBF, 0xFF2C343E, new float[]{radio}, android.R.attr.state_selected));
        midTV.setSelected(selectedOption == midOption);
        midTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hdTV.setSelected(false);
                midTV.setSelected(false);
                originTV.setSelected(false);
                standTV.setSelected(false);
                selectedOption = midOption;

                midTV.setSelected(selectedOption == midOption);
            }
        });

        ViewUtil.setBackground(standTV, ImageUtils.createRoundedSelector(0xFFBFBFBF, 0xFF2C343E, new float[]{radio}, android.R.attr.state_selected));
        standTV.setSelected(selectedOption == standOption);
        standTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hdTV.setSelected(false);
                midTV.setSelected(false);
                originTV.setSelected(false);
                standTV.setSelected(false);
                selectedOption = standOption;

                standTV.setSelected(selectedOption == standOption);
            }
        });

        // add watermark hints, which should disappear if the current user is a valid member.
        waterHintLayout = (LinearLayout) window.findViewById(R.id.ll_waterHint);

        // The hint shows only when the caller does not suppress it, the user is not VIP and
        // ScanUtils.isOtherPackage() is false; otherwise the layout is gone and its button is
        // never wired.
        boolean shouldShowWaterHint = (!suppressMarkHint && !ScanUtils.isVip() && !ScanUtils.isOtherPackage());
        waterHintLayout.setVisibility(shouldShowWaterHint ? View.VISIBLE : View.GONE);
        if (shouldShowWaterHint) {
            ViewUtil.setBackground(waterHintLayout, ImageUtils.createRoundedRectDrawable(Color.WHITE, DeviceUtils.dpToPx(5)));

            TextView markTV = (TextView) window.findViewById(R.id.tv_removeMark);
            int color = ThemeColors.getThemeColor();

            ViewUtil.setBackground(markTV, ImageUtils.createRoundedSelector(color, ThemeColors.withAlpha(color, 0.2f), new float[]{DeviceUtils.dpToPx(5)}, android.R.attr.state_pressed));
            markTV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the membership screen tagged with the watermark-removal feature so the
                    // purchase can be traced to this prompt.
                    Intent intent = new Intent(context, MemberActivity.class);
                    intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.PHOTO_REMOVE_WATERMARK.name());
                    context.startActivity(intent);
                }
            });
        }

        // check user vip expiry
        ArrayList<String> errMsgs = new ArrayList<String>();
        // Loaded once at construction, so the VIP checks in the item handlers use the account
        // state from when the dialog was built.
        final UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errMsgs, false);

        // add all menu items
        if (labels.contains(R.string.share_as_pdf)) {
            errMsgs = new ArrayList<String>();
            HashMap<String, String> sysParams = ScannerApiClient.getInstance().loadSysParams(errMsgs, false);
            addMenuItems(context, labels, images, layout, sysParams, userInfo);
        } else {
            addMenuItems(context, labels, images, layout, null, userInfo);
        }
    }

    Dialog dialog;


    /**
     * Show the dialog
     */
    public void show() {
        // Any exception during show or the animation is printed and swallowed, so a failed show
        // does not crash the caller.
        try {
            if (dialog != null) {
                dialog.show();
                // Slides the panel up from one full height of its own below to its final place
                // over 100 ms, with fillAfter keeping the end position.
                TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);
                anim.setDuration(100);
                anim.setRepeatCount(0);
                anim.setFillAfter(true);
                anim.setInterpolator(new DecelerateInterpolator());
                ((RelativeLayout) dialog.getWindow().findViewById(R.id.rl_parent)).startAnimation(anim);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one row per label. images must have an entry at every label index, and a value of 0
     * or less leaves the row without an icon. Each row's click handler runs the VIP gates and the
     * listener call.
     */
    private void addMenuItems(final Activity context, final List<Integer> labels, final List<Integer> images,
                              LinearLayout layout, final HashMap<String, String> sysParams, final UserInfo userInfo) {
        DeviceUtils.isHighDensity();

        for (int i=0; i<labels.size(); i++) {
            View v = View.inflate(context, R.layout.dialog_complete_menu, null);
            layout.addView(v);

            TextView tv = (TextView) v.findViewById(R.id.tv);
            tv.setText(labels.get(i));

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();

            // Top margins: with three rows, row 0 keeps the layout default, row 1 gets 2dp and row
            // 2 gets 4dp; a single row is also the last, so it gets 4dp.
            if (i == labels.size() - 1) {
                lp.topMargin = DeviceUtils.dpToPx(4);
            } else if (i != 0) {
                lp.topMargin = DeviceUtils.dpToPx(2);
            }
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = DeviceUtils.dpToPx(40);
            ImageView iv = (ImageView) v.findViewById(R.id.iv);
            Integer imageRes = images.get(i);
            if (imageRes > 0) {
                Drawable drawable = ViewUtil.getDrawable(imageRes);
                iv.setImageDrawable(drawable);
            } else {
                iv.setImageDrawable(null);
            }

            ImageView iv_vip = (ImageView) v.findViewById(R.id.iv_vip);
            iv_vip.setVisibility(View.INVISIBLE);

            // check for PDF share
            int textRes = labels.get(i);
            // The VIP badge appears on the PDF row only when ADR_PDF_IS_VIP is exactly "1"; an
            // empty or missing value leaves it hidden.
            if (textRes == R.string.share_as_pdf && sysParams != null) {
                String vipStatus = sysParams.get("ADR_PDF_IS_VIP");
                if (!TextUtils.isEmpty(vipStatus)) {
                    iv_vip.setVisibility(vipStatus.equals("1") ? View.VISIBLE : View.INVISIBLE);
                }
            }

            final int index = i;
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        // Dismissing first also unregisters the receiver, so the dialog is gone
                        // whichever branch below runs.
                        dialog.dismiss();
                    }

                    // check VIP requirement for origin size
                    if (selectedOption == originOption && userInfo != null && TextUtils.isEmpty(userInfo.getVipExpireDate())) {
                        Intent intent = new Intent(context, MemberActivity.class);
                        intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.SUPER_QUALITY.name());
                        context.startActivity(intent);
                        return;
                    }

                    // check VIP requirement for PDF
                    boolean shouldRechargeForPDF = false;
                    // PDF export is gated when the server flag is "1" and the loaded account has
                    // no VIP expiry date; without system params or an account, no gate applies.
                    if (labels.get(index) == R.string.share_as_pdf && sysParams != null && userInfo != null) {
                        String vipStatus = sysParams.get("ADR_PDF_IS_VIP");
                        String vipExpiryTime = userInfo.getVipExpireDate();
                        if (!TextUtils.isEmpty(vipStatus) && vipStatus.equals("1") && TextUtils.isEmpty(vipExpiryTime)) {
                            shouldRechargeForPDF = true;
                        }
                    }

                    if (shouldRechargeForPDF) {
                        Intent intent = new Intent(context, MemberActivity.class);
                        intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.SHARE_PDF.name());
                        context.startActivity(intent);
                        return;
                    }

                    // Reached only when neither gate returned; with no listener set, the tap just
                    // closes the dialog.
                    if (listener != null) {
                        listener.onOptionSelected(labels.get(index), selectedOption, nameView.getText().toString());
                    }
                }
            });
        }
    }

    public OnOptionSelectedListener listener;

    public interface OnOptionSelectedListener {
        void onOptionSelected(int key, ReduceOption reduce, String name);
    }

    public static final class ReduceOption {
        /**
         * Resolution levels offered when exporting photos.
         */
        public enum ResolutionLevel {
            Origin, HD, Mid, Stand
        }

        public ResolutionLevel level;

        public int quality; // jpeg quality
        public int maxArea; // maximum area

        /**
         * Fixed presets: Origin is quality 100 within 12,000,000 pixels, HD is 80 within
         * 6,000,000, Mid is 75 within 2,560,000 (1600×1600) and Stand is 70 within 1,440,000
         * (1200×1200).
         */
        public ReduceOption(ResolutionLevel level) {
            this.level = level;
            if (level == ResolutionLevel.Origin) {
                quality = 100;
                maxArea = 12000000;
            } else if (level == ResolutionLevel.HD) {
                quality = 80;
                maxArea = 6000000;
            } else if (level == ResolutionLevel.Mid) {
                quality = 75;
                maxArea = 1600 * 1600;
            } else if (level == ResolutionLevel.Stand) {
                quality = 70;
                maxArea = 1200 * 1200;
            }
        }

        /**
         * Define reduction via a fixed jpeg quality, in contrast to levels defined above.
         * @param ratio jpeg quality to use
         */
        public ReduceOption(int ratio) {
            // level stays null here, so code that branches on level must handle this quality-only
            // form.
            quality = ratio;
            maxArea = 12000000;
        }

        @Override
        public String toString() {
            return "Reduce{" +
                    "quality=" + quality +
                    ", maxArea=" + maxArea +
                    ", name=" + level +
                    '}';
        }
    }
}
