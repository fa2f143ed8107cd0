/*
 * Click listener that keeps an image and a text view in the same selected state: the image's
 * current state decides, and both are set to its opposite on each click.
 */
package com.obvetro.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class SelectedToggleListener implements View.OnClickListener {
    final ImageView imageView;
    final TextView textView;

    public SelectedToggleListener(ImageView imageView, TextView textView) {
        this.imageView = imageView;
        this.textView = textView;
    }

    @Override
    public final void onClick(View v) {
        if (imageView.isSelected()) {
            imageView.setSelected(false);
            textView.setSelected(false);
        } else {
            imageView.setSelected(true);
            textView.setSelected(true);
        }
    }
}
