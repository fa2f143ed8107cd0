/*
 * Click handler for the apply action: it hands the popup's changedItems to onApply, then dismisses
 * the window.
 */
package com.obvetro.widget;

import android.view.View;
import android.widget.PopupWindow;

public final class AdjustOkListener implements View.OnClickListener {
    final AdjustPopup adjustPopup;
    final AdjustPopup.AdjustListener adjustListener;
    final PopupWindow window;

    public AdjustOkListener(AdjustPopup adjustPopup, AdjustPopup.AdjustListener adjustListener, PopupWindow window) {
        this.adjustPopup = adjustPopup;
        this.adjustListener = adjustListener;
        this.window = window;
    }

    @Override
    public final void onClick(View view) {
        // The list is the popup's own changedItems, the same one AdjustSeekListener fills and
        // sends to onPreview.
        adjustListener.onApply(adjustPopup.changedItems);
        window.dismiss();
    }
}
