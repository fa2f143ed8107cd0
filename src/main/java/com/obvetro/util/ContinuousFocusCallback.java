/*
 * Once an auto-focus pass ends, successful or not, switches the camera to continuous-picture
 * focus; the owner and callback are only kept as fields.
 */
package com.obvetro.util;

import android.hardware.Camera;

/**
 * 自动对焦完成后切换为连续对焦
 */
final public class ContinuousFocusCallback implements Camera.AutoFocusCallback {


    /**
     * Parameters are read, changed and written back, since a Camera applies changes only through
     * setParameters.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        //连续自动对焦
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        camera.setParameters(parameters);
    }

    final FocusRectHelper owner;

    public ContinuousFocusCallback(FocusRectHelper owner, FocusRectHelper.FocusCallback focusCallback) {
        this.owner = owner;
        this.callback = focusCallback;
    }


    final FocusRectHelper.FocusCallback callback;
}
