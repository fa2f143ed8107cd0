/*
 * Callback that receives an anchor point and an angle for rotation gestures.
 */
package com.obvetro.widget.zoom;

interface RotateListener {
    void onRotate(float anchorX, float anchorY, float angle);
}
