/*
 * Builds one GPUImage filter for an adjustment type from 0 to 5 and a slider level, converting the
 * level into that filter's parameter range through mapRange; any other type gives null.
 */
package com.obvetro.util;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

public final class ImageFilterFactory {

    /**
     * Level 50 lands on the midpoint of each range, so brightness, exposure and sharpen get 0, and
     * saturation and contrast get 1.0.
     */
    public static GPUImageFilter createFilter(int adjustType, float level) {
        GPUImageFilter filter = null;
        switch (adjustType) {
            case 0: { // brightness
                GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
                brightnessFilter.setBrightness(mapRange(level, -1.0f, 1.0f));
                filter = brightnessFilter;
            }
            break;
            case 1: { // saturation
                GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
                saturationFilter.setSaturation(mapRange(level, 0.0f, 2.0f));
                filter = saturationFilter;
            }
            break;
            case 2: { // blue tone curve
                GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
                // Only the middle control point of the blue curve moves: level 50 puts it at (0.5,
                // 0.5), a straight line, and level 80 lifts it to (0.5, 0.8).
                PointF[] bluePoints = new PointF[] { new PointF(0.0f, 0.0f),
                        new PointF(0.5f, level * 1.0f / 100), new PointF(1.0f, 1.0f) };
                toneCurveFilter.setBlueControlPoints(bluePoints);
                filter = toneCurveFilter;
            }
            break;
            case 3: { // exposure
                GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter();
                exposureFilter.setExposure(mapRange(level, -10.0f, 10.0f));
                filter = exposureFilter;
            }
            break;
            case 4: { // sharpen
                GPUImageSharpenFilter sharpenFilter = new GPUImageSharpenFilter();
                sharpenFilter.setSharpness(mapRange(level, -4.0f, 4.0f));
                filter = sharpenFilter;
            }
            break;
            case 5: { // contrast
                GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
                contrastFilter.setContrast(mapRange(level, 0.0f, 2.0f));
                filter = contrastFilter;
            }
            break;
        }
        // Null when adjustType matches no case.
        return filter;
    }

    // maps level in [0, 100] linearly onto [min, max]
    private static float mapRange(float level, float min, float max) {
        // Level is not clamped, so level 150 on brightness gives 2.0, outside the range.
        return min + (max - min) * level / 100.0f;
    }
}
