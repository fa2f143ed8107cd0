/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter (the real one is an
 * OpenGL ES shader, and no host here has a renderer): the blue channel is mapped through a curve on the CPU.
 * The curve is a natural cubic spline through the control points (x and y in 0..1, sorted by x), sampled
 * into a 256-entry lookup table; by default it is the straight line through (0,0), (0.5,0.5) and (1,1).
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.PointF;

public class GPUImageToneCurveFilter extends GPUImageFilter {

    private int[] blueCurve = curve(new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.5f, 0.5f),
            new PointF(1.0f, 1.0f) });

    public GPUImageToneCurveFilter() {
    }

    public void setBlueControlPoints(PointF[] points) {
        blueCurve = curve(points);
    }

    @Override
    public void filterPixels(int[] argb, int width, int height) {
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            argb[i] = (c & 0xffffff00) | blueCurve[c & 0xff];
        }
    }

    /** Lookup table of the natural cubic spline through the points, scaled to 0..255 and clamped. */
    private static int[] curve(PointF[] points) {
        int n = points.length;
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = points[i].x * 255.0;
            y[i] = points[i].y * 255.0;
        }
        // second derivatives at the points (zero at both ends), by the tridiagonal sweep
        double[] m = new double[n];
        if (n > 2) {
            double[] c = new double[n];
            double[] d = new double[n];
            for (int i = 1; i < n - 1; i++) {
                double a = (x[i] - x[i - 1]) / 6.0;
                double b = (x[i + 1] - x[i - 1]) / 3.0;
                double cc = (x[i + 1] - x[i]) / 6.0;
                double r = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
                double denom = b - a * c[i - 1];
                c[i] = cc / denom;
                d[i] = (r - a * d[i - 1]) / denom;
            }
            for (int i = n - 2; i >= 1; i--) {
                m[i] = d[i] - c[i] * m[i + 1];
            }
        }
        int[] table = new int[256];
        int seg = 0;
        for (int v = 0; v < 256; v++) {
            double out;
            if (n == 0) {
                out = v;
            } else if (n == 1 || v <= x[0]) {
                out = y[0];
            } else if (v >= x[n - 1]) {
                out = y[n - 1];
            } else {
                while (seg < n - 2 && v > x[seg + 1]) {
                    seg++;
                }
                double h = x[seg + 1] - x[seg];
                double a = (x[seg + 1] - v) / h;
                double b = (v - x[seg]) / h;
                out = a * y[seg] + b * y[seg + 1]
                        + ((a * a * a - a) * m[seg] + (b * b * b - b) * m[seg + 1]) * h * h / 6.0;
            }
            long o = Math.round(out);
            table[v] = (int) (o < 0 ? 0 : (o > 255 ? 255 : o));
        }
        return table;
    }
}
