/*
 * Clickable text span that opens AgreementActivity with type 1, with no transition animation, and
 * colours its text with the colour passed to the constructor.
 */
package com.obvetro.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.lz.qscanner.ui.AgreementActivity;

public final class PrivacyLinkSpan extends ClickableSpan {
    final Activity activity;
    final int        textColor;

    public PrivacyLinkSpan(Activity activity, int textColor) {
        super();
        this.activity = activity;
        this.textColor = textColor;
    }

    @Override
    public final void onClick(@NonNull View view) {
        Intent intent = new Intent(activity, AgreementActivity.class);
        // Type 1 picks which agreement AgreementActivity shows; AgreementLinkSpan passes 0.
        intent.putExtra("type", 1);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Runs after the superclass sets the default link look, so only the colour is replaced and
        // the underline is kept.
        ds.setColor(textColor);
    }
}
