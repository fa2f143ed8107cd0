/*
 * Builds a themed alert dialog with a title, an HTML message, a close icon and up to two buttons,
 * all sized and laid out in the constructor. Clicks on close, OK and Cancel dismiss the dialog; OK
 * and Cancel then call the optional listener. Every size, margin and text size takes one of two
 * values depending on DeviceUtils.isHighDensity. After construction the setters change the message
 * or the close icon, and show or showImmersive display the dialog, with showImmersive adjusting
 * window flags before it delegates to show.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

public final class WarningDialog {
    /**
     * Optional and read at click time, so it may be assigned after construction; when null, OK and
     * Cancel only dismiss.
     */
    public ButtonListener listener;
    /**
     * Created in the constructor; show and dismiss check it for null, while the setters use it
     * directly.
     */
    public Dialog dialog;

    /**
     * Only the OK and Cancel buttons call these, each after dismissing; the close icon calls
     * neither.
     */
    public interface ButtonListener {
        void onOk();

        void onCancel();
    }

    /**
     * Newlines become <br> before HTML parsing so line breaks survive. message must not be null.
     */
    public final void setMessage(String message) {
        ((TextView) dialog.getWindow().findViewById(R.id.tv_message)).setText(ViewUtil.fromHtml(message.replace("\n", "<br>")));
    }

    /**
     * Replaces the gravity the constructor gives the message view.
     */
    public final void setMessageLeftAligned() {
        ((TextView) dialog.getWindow().findViewById(R.id.tv_message)).setGravity(3);
    }

    /**
     * Whatever visible is, back presses and outside touches stop cancelling the dialog, so hiding
     * the icon leaves only the OK and Cancel buttons for the user to close it.
     */
    public final void setCloseButtonVisible(boolean visible) {
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        RelativeLayout relativeLayout = (RelativeLayout) dialog.getWindow().findViewById(R.id.rl_close);
        if (visible) {
            relativeLayout.setVisibility(0);
        } else {
            relativeLayout.setVisibility(8);
        }
    }

    /**
     * An empty title falls back to warning_hint. message must be non-null. okText and cancelText
     * are the OK and Cancel labels.
     */
    public WarningDialog(Context context, String title, String message, String okText, String cancelText) {
        dialog = new Dialog(context, R.style.MyDialog);
        // Starts cancelable by back press and outside touch until setCloseButtonVisible turns both
        // off.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
            }
        });
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_warning);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        window.addFlags(524288);
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(67108864);
        }
        TextView titleView = (TextView) window.findViewById(R.id.tv_title);
        // TextUtils.isEmpty also treats null as empty, so a null title gets the same fallback.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.warning_hint);
        }
        titleView.setText(title);
        // Every size choice below branches on this one flag, giving high-density screens their own
        // set of text sizes, margins, paddings and dialog width.
        boolean compact = DeviceUtils.isHighDensity();
        RelativeLayout closeLayout = (RelativeLayout) window.findViewById(R.id.rl_close);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(1);
        int themeColor = ThemeColors.getThemeColor();
        gradientDrawable.setColor(themeColor);
        // Drawable alpha runs from 0 to 255, so 179 is about 70% opacity, matching the 0.7f alpha
        // used for the pressed close icon.
        gradientDrawable.setAlpha(179);
        ViewUtil.setBackground(closeLayout, gradientDrawable);
        // Both bitmaps are the same close icon, so only the tint changes with state.
        StateListDrawable closeIcon = ImageUtils.createDualBitmapSelector(-1, ThemeColors.withAlpha(themeColor, 0.7f), R.drawable.warning_close, R.drawable.warning_close, android.R.attr.state_pressed);
        ImageView imageView = (ImageView) window.findViewById(R.id.iv_close);
        imageView.setImageDrawable(closeIcon);
        RelativeLayout closeArea = (RelativeLayout) window.findViewById(R.id.rl_close_click);
        // Clicks land on rl_close_click, not on the rl_close circle itself, and only dismiss,
        // without calling the listener.
        closeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
            }
        });
        TextView messageView = (TextView) window.findViewById(R.id.tv_message);
        // Same newline conversion as setMessage, so "a\nb" shows on two lines; the message is
        // centered until setMessageLeftAligned changes it.
        messageView.setText(ViewUtil.fromHtml(message.replace("\n", "<br>")));
        messageView.setGravity(17);
        RelativeLayout okLayout = (RelativeLayout) window.findViewById(R.id.rl_ok);
        Button okButton = (Button) window.findViewById(R.id.btn_ok);
        okButton.setText(okText);
        // Calls dismiss before onOk, so the listener runs after the dialog has been asked to
        // close.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onOk();
                }
            }
        });
        // OK and Cancel share these inputs: theme color at rest, the theme color at 0.5 alpha
        // while pressed, and one 5 dp radius value.
        int cornerRadius = DeviceUtils.dpToPx(5.0f);
        int pressedColor = ThemeColors.withAlpha(themeColor, 0.5f);
        float[] radii = new float[]{(float) cornerRadius};
        ViewUtil.setBackground(okButton, ImageUtils.createRoundedSelector(themeColor, pressedColor, radii, android.R.attr.state_pressed));
        // An empty or null okText hides the whole OK container, and the Cancel margins below
        // switch to their lone-button values.
        if (!TextUtils.isEmpty(okText)) {
            okLayout.setVisibility(0);
        } else {
            okLayout.setVisibility(8);
        }
        RelativeLayout cancelLayout = (RelativeLayout) window.findViewById(R.id.rl_cancel);
        Button cancelButton = (Button) window.findViewById(R.id.btn_cancel);
        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        // A separate selector instance, because setAlpha on one shared drawable would dim OK as
        // well; Cancel is drawn at about 70% opacity.
        StateListDrawable cancelBackground = ImageUtils.createRoundedSelector(themeColor, pressedColor, radii, android.R.attr.state_pressed);
        cancelBackground.setAlpha(179);
        ViewUtil.setBackground(cancelButton, cancelBackground);
        if (!TextUtils.isEmpty(cancelText)) {
            cancelLayout.setVisibility(0);
        } else {
            cancelLayout.setVisibility(8);
        }
        // Text sizes are in sp: title 14 or 17, message 13 or 15, both buttons 14 or 16, compact
        // first; i is reused below for paddings and margins.
        int i = compact ? 14 : 17;
        titleView.setTextSize((float) i);
        messageView.setTextSize(compact ? 13.0f : 15.0f);
        okButton.setTextSize(compact ? 14.0f : 16.0f);
        float cancelTextSize;
        if (compact) {
            cancelTextSize = 14.0f;
        } else {
            cancelTextSize = 16.0f;
        }
        cancelButton.setTextSize(cancelTextSize);
        LinearLayout linearLayout = (LinearLayout) window.findViewById(R.id.ll_parent);
        // The cast below requires ll_parent's parent to be a FrameLayout, or it throws
        // ClassCastException.
        ViewUtil.setBackground(linearLayout, ImageUtils.createRoundedRectDrawable(-1, (float) DeviceUtils.dpToPx(10.0f)));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
        // Width is a truncated share of the screen width: on a 1080 px screen, 1080 × 0.71 = 766.8
        // gives 766 px when compact, and 1080 × 0.81 = 874.8 gives 874 px otherwise.
        int screenWidth = DeviceUtils.getScreenWidth();
        if (compact) {
            layoutParams.width = (int) (((double) screenWidth) * 0.71d);
        } else {
            layoutParams.width = (int) (((double) screenWidth) * 0.81d);
        }
        // The close circle is 18 dp square with 13 dp top and right margins and 6 dp padding when
        // compact, or 23, 10 and 8 dp otherwise; the padding keeps the icon smaller than the
        // circle.
        if (compact) {
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) closeLayout.getLayoutParams();
            layoutParams2.height = DeviceUtils.dpToPx(18.0f);
            layoutParams2.width = DeviceUtils.dpToPx(18.0f);
            layoutParams2.topMargin = DeviceUtils.dpToPx(13.0f);
            layoutParams2.rightMargin = DeviceUtils.dpToPx(13.0f);
            closeLayout.setLayoutParams(layoutParams2);
            i = DeviceUtils.dpToPx(6.0f);
            closeLayout.setPadding(i, i, i, i);
        } else {
            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) closeLayout.getLayoutParams();
            layoutParams3.height = DeviceUtils.dpToPx(23.0f);
            layoutParams3.width = DeviceUtils.dpToPx(23.0f);
            layoutParams3.topMargin = DeviceUtils.dpToPx(10.0f);
            layoutParams3.rightMargin = DeviceUtils.dpToPx(10.0f);
            closeLayout.setLayoutParams(layoutParams3);
            i = DeviceUtils.dpToPx(8.0f);
            closeLayout.setPadding(i, i, i, i);
        }
        // Bottom margin under ll_notTitle is 10 dp compact, 15 dp otherwise.
        LinearLayout noTitleLayout = (LinearLayout) window.findViewById(R.id.ll_notTitle);
        android.widget.LinearLayout.LayoutParams layoutParams4;
        if (compact) {
            layoutParams4 = (android.widget.LinearLayout.LayoutParams) noTitleLayout.getLayoutParams();
            layoutParams4.bottomMargin = DeviceUtils.dpToPx(10.0f);
            noTitleLayout.setLayoutParams(layoutParams4);
        } else {
            layoutParams4 = (android.widget.LinearLayout.LayoutParams) noTitleLayout.getLayoutParams();
            layoutParams4.bottomMargin = DeviceUtils.dpToPx(15.0f);
            noTitleLayout.setLayoutParams(layoutParams4);
        }
        // Message side margins are 18 dp compact and 15 dp otherwise, so compact screens get the
        // wider inset here even though their dialog is narrower.
        if (compact) {
            layoutParams4 = (android.widget.LinearLayout.LayoutParams) messageView.getLayoutParams();
            i = DeviceUtils.dpToPx(18.0f);
            layoutParams4.setMargins(i, 0, i, 0);
            messageView.setLayoutParams(layoutParams4);
        } else {
            layoutParams4 = (android.widget.LinearLayout.LayoutParams) messageView.getLayoutParams();
            i = DeviceUtils.dpToPx(15.0f);
            layoutParams4.setMargins(i, 0, i, 0);
            messageView.setLayoutParams(layoutParams4);
        }
        // The gap above the buttons depends on how many lines the message takes.
        messageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // The listener stays registered, so this reruns on every layout pass. The same
                // line count gives the same margin, and an unchanged margin requests no layout, so
                // it settles. One line gets 20 dp, two get 25 dp, three or more get 18 dp.
                LinearLayout linearLayout = (LinearLayout) dialog.getWindow().findViewById(R.id.ll_buttons);
                TextView textView = (TextView) dialog.getWindow().findViewById(R.id.tv_message);
                android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                int oldMargin = layoutParams.topMargin;
                // Thresholds run in order: a lineCount of 0 also takes the first branch and gets
                // 20 dp.
                int lineCount = textView.getLayout().getLineCount();
                if (lineCount <= 1) {
                    layoutParams.topMargin = DeviceUtils.dpToPx(20.0f);
                } else if (lineCount <= 2) {
                    layoutParams.topMargin = DeviceUtils.dpToPx(25.0f);
                } else {
                    layoutParams.topMargin = DeviceUtils.dpToPx(18.0f);
                }
                if (layoutParams.topMargin != oldMargin) linearLayout.setLayoutParams(layoutParams);
            }
        });
        // The okButton margins mirror each other. With both buttons shown, OK gets 8 and 23 dp (6
        // and 20 otherwise) and Cancel the reverse. A lone okButton gets equal 53 dp (50) margins on
        // both sides.
        int leftMargin;
        int rightMargin;
        if (compact) {
            if (!TextUtils.isEmpty(cancelText)) {
                leftMargin = DeviceUtils.dpToPx(8.0f);
                rightMargin = DeviceUtils.dpToPx(23.0f);
            } else {
                leftMargin = DeviceUtils.dpToPx(53.0f);
                rightMargin = DeviceUtils.dpToPx(53.0f);
            }
            android.widget.LinearLayout.LayoutParams layoutParams5 = (android.widget.LinearLayout.LayoutParams) okLayout.getLayoutParams();
            layoutParams5.setMargins(leftMargin, 0, rightMargin, 0);
            okLayout.setLayoutParams(layoutParams5);
        } else {
            if (!TextUtils.isEmpty(cancelText)) {
                leftMargin = DeviceUtils.dpToPx(6.0f);
                rightMargin = DeviceUtils.dpToPx(20.0f);
            } else {
                leftMargin = DeviceUtils.dpToPx(50.0f);
                rightMargin = DeviceUtils.dpToPx(50.0f);
            }
            android.widget.LinearLayout.LayoutParams layoutParams6 = (android.widget.LinearLayout.LayoutParams) okLayout.getLayoutParams();
            layoutParams6.setMargins(leftMargin, 0, rightMargin, 0);
            okLayout.setLayoutParams(layoutParams6);
        }
        // Cancel's margins depend on okText rather than cancelText: compact gives 23 and 8 dp
        // beside a shown OK, or 53 dp each side when OK is hidden.
        if (compact) {
            if (!TextUtils.isEmpty(okText)) {
                leftMargin = DeviceUtils.dpToPx(23.0f);
                rightMargin = DeviceUtils.dpToPx(8.0f);
            } else {
                leftMargin = DeviceUtils.dpToPx(53.0f);
                rightMargin = DeviceUtils.dpToPx(53.0f);
            }
            android.widget.LinearLayout.LayoutParams layoutParams7 = (android.widget.LinearLayout.LayoutParams) cancelLayout.getLayoutParams();
            layoutParams7.setMargins(leftMargin, 0, rightMargin, 0);
            cancelLayout.setLayoutParams(layoutParams7);
            // Returning here skips the non-compact Cancel margins below, which would otherwise
            // overwrite the compact ones.
            return;
        }
        // Non-compact values: 20 and 6 dp beside a shown OK, or 50 dp each side when OK is hidden.
        if (!TextUtils.isEmpty(okText)) {
            leftMargin = DeviceUtils.dpToPx(20.0f);
            rightMargin = DeviceUtils.dpToPx(6.0f);
        } else {
            leftMargin = DeviceUtils.dpToPx(50.0f);
            rightMargin = DeviceUtils.dpToPx(50.0f);
        }
        android.widget.LinearLayout.LayoutParams layoutParams8 = (android.widget.LinearLayout.LayoutParams) cancelLayout.getLayoutParams();
        layoutParams8.setMargins(leftMargin, 0, rightMargin, 0);
        cancelLayout.setLayoutParams(layoutParams8);
    }

    public final void show() {
        // Any exception from Dialog.show is printed and swallowed, so callers get no signal that
        // the dialog did not appear.
        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each window call sits behind an API level check, because the calls it guards need that
     * level; the 19 branch runs only below 21.
     */
    public final void showImmersive() {
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (Build.VERSION.SDK_INT >= 21) {
                window.getDecorView().setSystemUiVisibility(1280);
                window.addFlags(Integer.MIN_VALUE);
                window.setStatusBarColor(0);
            } else if (Build.VERSION.SDK_INT >= 19) {
                window.addFlags(67108864);
            }
            // On API 23 and up this runs in addition to the 21 branch, OR-ing one more bit onto
            // the decor flags set there rather than replacing them.
            if (Build.VERSION.SDK_INT >= 23) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 8192);
                }
            }
        }
        show();
    }

    /**
     * The same path the close, OK and Cancel handlers use; a null dialog is skipped.
     */
    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
