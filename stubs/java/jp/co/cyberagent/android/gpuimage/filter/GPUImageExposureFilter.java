/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter (the real one is an
 * OpenGL ES shader, and no host here has a renderer): multiplies each colour channel by 2 to the power of the
 * exposure (-10..10, 0 keeps the image), on the CPU.
 */
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageExposureFilter extends GPUImageFilter {

    private float exposure = 0.0f;

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    @Override
    public void filterPixels(int[] argb, int width, int height) {
        float k = (float) Math.pow(2.0, exposure);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            argb[i] = pack(c, ((c >> 16) & 0xff) / 255f * k, ((c >> 8) & 0xff) / 255f * k, (c & 0xff) / 255f * k);
        }
    }
}
