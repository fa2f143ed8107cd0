/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter (the real one is an
 * OpenGL ES shader, and no host here has a renderer): a 3x3 unsharp kernel on the CPU. Each pixel is taken
 * (1 + 4s) times, less s times each of its four direct neighbours (edges repeat their border pixel), for a
 * sharpness s in -4..4; 0 keeps the image and negative values blur.
 */
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSharpenFilter extends GPUImageFilter {

    private float sharpness = 0.0f;

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    public void filterPixels(int[] argb, int width, int height) {
        if (sharpness == 0.0f) {
            return;
        }
        int[] src = argb.clone();
        float center = 1.0f + 4.0f * sharpness;
        float edge = sharpness;
        for (int y = 0; y < height; y++) {
            int up = Math.max(y - 1, 0) * width;
            int down = Math.min(y + 1, height - 1) * width;
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int left = Math.max(x - 1, 0);
                int right = Math.min(x + 1, width - 1);
                int c = src[row + x];
                int l = src[row + left];
                int r = src[row + right];
                int t = src[up + x];
                int b = src[down + x];
                argb[row + x] = pack(c, sharpen(c, l, r, t, b, 16, center, edge),
                        sharpen(c, l, r, t, b, 8, center, edge), sharpen(c, l, r, t, b, 0, center, edge));
            }
        }
    }

    private static float sharpen(int c, int l, int r, int t, int b, int shift, float center, float edge) {
        float sum = ((l >> shift) & 0xff) + ((r >> shift) & 0xff) + ((t >> shift) & 0xff) + ((b >> shift) & 0xff);
        return (((c >> shift) & 0xff) * center - sum * edge) / 255f;
    }
}
