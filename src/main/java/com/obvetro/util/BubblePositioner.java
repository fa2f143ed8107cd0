/*
 * Shows an LLBubble as a tooltip beside a target view by adding it to the activity's decor view
 * with margins computed from the target's position in the window. show measures the bubble and
 * centers it on the target, or aligns it to one of the target's edges if centering would overflow.
 * It prefers a spot above the target, falls back to below, and centers vertically if still out of
 * bounds. It then styles the bubble and aims the arrow at the target's center. The bubble is kept
 * so dismiss can remove it later.
 */
package com.obvetro.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvetro.widget.LLBubble;

public final class BubblePositioner {
    public LLBubble bubble;

    public BubblePositioner() {
    }

    /**
     * screenSize is the right-hand limit for x and verticalPadding the bottom limit for y, both
     * compared with window coordinates.
     */
    public final void show(final Activity act, final LLBubble llBubble, final View targetView, final int verticalPadding, final int screenSize, final int maxWidth) {
        bubble = llBubble;
        float rx = 0;

        int[] targetLoc = new int[2];
        targetView.getLocationInWindow(targetLoc);

        // projected center-x of targetView
        rx = targetLoc[0] + targetView.getWidth() / 2f;
        // measure tooltip size
        llBubble.measure(maxWidth, 0);

        // get rootView
        ViewGroup rootView = (ViewGroup) act.getWindow().getDecorView();

        // calc tooltip's pos automatically
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // check x
        if ((rx - llBubble.getMeasuredWidth() / 2f < 0) || (rx + llBubble.getMeasuredWidth() / 2f > screenSize)) {

            // Example: screenSize 1080, a target at x 1000 with width 60, and a bubble width of
            // 300 give rx 1030. Since 1030 + 150 exceeds 1080 and rx is past 540, the right edges
            // are aligned: 1000 + 60 - 300 = 760.
            layoutParams.leftMargin = (rx > (screenSize - 0) / 2f) ?
                    (int) (targetLoc[0] + targetView.getWidth() - llBubble.getMeasuredWidth()) :
                    (int) targetLoc[0];
        } else {

            layoutParams.leftMargin = (int) (rx - llBubble.getMeasuredWidth() / 2f);
        }

        // show top or bottom
        final int cornerRadius = DeviceUtils.dpToPx(8);
        final int arrowWidth = DeviceUtils.dpToPx(10);
        final int arrowHeight = DeviceUtils.dpToPx(6);
        final int arrowMarginDp = 2;
        final float shadowRadius = DeviceUtils.dpToPx(3);

        boolean toptop = false;
        if ((targetLoc[1] - llBubble.getMeasuredHeight() - DeviceUtils.dpToPx(arrowMarginDp)) >= 0) { // show in the top of target
            toptop = true;
            layoutParams.topMargin = targetLoc[1] - llBubble.getMeasuredHeight() - DeviceUtils.dpToPx(arrowMarginDp);
        } else { // show in the bottom of target
            toptop = false;
            layoutParams.topMargin = targetLoc[1] + targetView.getHeight() + DeviceUtils.dpToPx(arrowMarginDp);
        }

        // check y
        if ((layoutParams.topMargin < 0) || (layoutParams.topMargin + llBubble.getMeasuredHeight() > verticalPadding)) {

            // Example: a verticalPadding of 1920 and a bubble height of 400 give 960 - 200 = 760.
            final int marginTop = (int) ((verticalPadding - 0) / 2f - llBubble.getMeasuredHeight() / 2f);
            layoutParams.topMargin = marginTop;
        }

        // move arrow correctly
        final float arrowOffset = (targetLoc[0] + targetView.getWidth() / 2f - arrowWidth / 2f) - layoutParams.leftMargin;

        // build bg
        llBubble.shadowRadius = shadowRadius;
        llBubble.cornerRadius = cornerRadius;
        llBubble.shadowColor = 0xFFBEBEBE;
        llBubble.fillColor = 0xFFFFFFFF;
        llBubble.paint.setColor(0xFFFFFFFF);
        llBubble.paint.setShadowLayer(shadowRadius, 0F, 0F, 0xFFBEBEBE);
        llBubble.arrowWidth = arrowWidth;
        llBubble.arrowHeight = arrowHeight;
        // The offset is the target's center minus half the arrow width, measured from the bubble's
        // left margin, so the arrow lines up with the target's center.
        llBubble.arrowOffset = arrowOffset;
        // The arrow type follows the above/below choice made earlier, even when the y check then
        // moved the bubble to the vertical center.
        llBubble.arrowType = toptop ? LLBubble.ArrowType.BOTTOM : LLBubble.ArrowType.TOP;

        llBubble.invalidate();

        // show tooltip
        llBubble.setLayoutParams(layoutParams);
        // Removing first lets show run again with the same bubble without adding a view that
        // already has the decor view as its parent.
        rootView.removeView(llBubble);
        rootView.addView(llBubble);
    }

    /**
     * Does nothing if no bubble has been shown since the last dismiss.
     */
    public final void dismiss(final Activity act) {
        if (bubble != null) {
            ViewGroup rootView = (ViewGroup) act.getWindow().getDecorView();
            rootView.removeView(bubble);
            bubble = null;
        }
    }
}
