/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter (the real one is an
 * OpenGL ES shader, and no host here has a renderer): adds the brightness (-1..1) to each colour channel, on
 * the CPU.
 */
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageBrightnessFilter extends GPUImageFilter {

    private float brightness = 0.0f;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    @Override
    public void filterPixels(int[] argb, int width, int height) {
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            argb[i] = pack(c, ((c >> 16) & 0xff) / 255f + brightness, ((c >> 8) & 0xff) / 255f + brightness,
                    (c & 0xff) / 255f + brightness);
        }
    }
}
