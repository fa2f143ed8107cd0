/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter: the real library draws its
 * filters with OpenGL ES shaders, and no host here has an OpenGL ES renderer, so every filter of this package
 * does its per-pixel maths on the CPU instead. This base filter, like the real one's shader, leaves the image
 * as it is.
 */
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilter {

    public GPUImageFilter() {
    }

    /**
     * The CPU form of the filter's shader: filters the ARGB pixels of a width x height image in place,
     * leaving alpha alone. Like a render into an 8-bit texture, each result channel is clamped to 0..255.
     */
    public void filterPixels(int[] argb, int width, int height) {
    }

    static int clamp(float v) {
        int i = Math.round(v * 255f);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }

    static int pack(int argb, float r, float g, float b) {
        return (argb & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }
}
