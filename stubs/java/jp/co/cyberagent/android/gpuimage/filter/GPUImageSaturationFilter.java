/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter (the real one is an
 * OpenGL ES shader, and no host here has a renderer): mixes each pixel with its luminance by the saturation
 * (0 gray, 1 unchanged, 2 doubled), on the CPU.
 */
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSaturationFilter extends GPUImageFilter {

    private float saturation = 1.0f;

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public void filterPixels(int[] argb, int width, int height) {
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            float r = ((c >> 16) & 0xff) / 255f;
            float g = ((c >> 8) & 0xff) / 255f;
            float b = (c & 0xff) / 255f;
            // Rec. 709 luma weights
            float lum = 0.2125f * r + 0.7154f * g + 0.0721f * b;
            argb[i] = pack(c, lum + (r - lum) * saturation, lum + (g - lum) * saturation,
                    lum + (b - lum) * saturation);
        }
    }
}
