/*
 * Clickable text span that draws in the given color and, on tap, opens AgreementActivity with the
 * extra "type" set to 1. The agreement span opens the same screen with 0.
 */
package com.obvetro.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lz.qscanner.ui.AgreementActivity;

public final class PrivacyClauseSpan extends ClickableSpan {
    final WarningDialog dialog;
    final Activity activity;
    final int color;

    public PrivacyClauseSpan(WarningDialog dialog, Activity activity, int color) {
        this.dialog = dialog;
        this.activity = activity;
        this.color = color;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(this.activity, AgreementActivity.class);
        intent.putExtra("type", 1);
        this.activity.startActivity(intent);
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        // The superclass sets the link color and underline; the color set afterwards replaces only
        // the color, so the underline stays.
        super.updateDrawState(textPaint);
        textPaint.setColor(this.color);
    }
}
