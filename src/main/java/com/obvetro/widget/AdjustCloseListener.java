/*
 * Click handler that only dismisses the window it was built with; unlike AdjustOkListener, it
 * passes nothing to an AdjustListener.
 */
package com.obvetro.widget;

import android.view.View;
import android.widget.PopupWindow;

public final class AdjustCloseListener implements View.OnClickListener {
    final AdjustPopup adjustPopup;
    final PopupWindow window;

    public AdjustCloseListener(AdjustPopup adjustPopup, PopupWindow window) {
        this.adjustPopup = adjustPopup;
        this.window = window;
    }

    @Override
    public final void onClick(View view) {
        window.dismiss();
    }
}
