/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter (the real one is an
 * OpenGL ES shader, and no host here has a renderer): scales each colour channel around 0.5 by the contrast
 * (0..2, 1 keeps the image), on the CPU.
 */
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageContrastFilter extends GPUImageFilter {

    private float contrast = 1.2f;

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public void filterPixels(int[] argb, int width, int height) {
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            argb[i] = pack(c, (((c >> 16) & 0xff) / 255f - 0.5f) * contrast + 0.5f,
                    (((c >> 8) & 0xff) / 255f - 0.5f) * contrast + 0.5f,
                    ((c & 0xff) / 255f - 0.5f) * contrast + 0.5f);
        }
    }
}
