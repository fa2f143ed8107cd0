package com.obvetro.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lz.qscanner.ui.AgreementActivity;

public final class PrivacyClauseSpan2 extends ClickableSpan {
    final WarningDialog val$dialog;
    final Activity val$activity;
    final int val$color;

    public PrivacyClauseSpan2(WarningDialog dialog, Activity activity, int i) {
        this.val$dialog = dialog;
        this.val$activity = activity;
        this.val$color = i;
    }

    /**
     * Opens AgreementActivity with type 1. The sibling span passes type 0.
     */
    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(this.val$activity, AgreementActivity.class);
        intent.putExtra("type", 1);
        this.val$activity.startActivity(intent);
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        // The super call keeps the default link styling such as the underline. Only the color is
        // replaced.
        super.updateDrawState(textPaint);
        textPaint.setColor(this.val$color);
    }
}
