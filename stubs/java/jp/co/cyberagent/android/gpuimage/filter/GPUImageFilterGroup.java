/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup (the real one chains
 * OpenGL ES renders, which no host here has): runs its filters one after the other on the CPU, in the order
 * they were added.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters = new ArrayList<>();

    public GPUImageFilterGroup() {
    }

    public void addFilter(GPUImageFilter aFilter) {
        filters.add(aFilter);
    }

    @Override
    public void filterPixels(int[] argb, int width, int height) {
        for (GPUImageFilter filter : filters) {
            filter.filterPixels(argb, width, height);
        }
    }
}
