package com.obvetro.util;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * 防止快速点击
 */

public abstract class SingleClickListener implements View.OnClickListener {
    private static final int FILTER_TIME = 500;//毫秒，大于该时间，视为非重复点击
    private static Map<String, Long> lastClickTimes = new HashMap<>();
    private final int debounceMillis = FILTER_TIME;

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View view) {
        // Clicks are keyed by the file and line of onClick's caller and the clicked view in a
        // static map, so each view keeps its own timestamp.
        StackTraceElement[] traces = new Throwable().getStackTrace();
        StackTraceElement currentTrace = traces[1];
        String mark = currentTrace.getFileName() + currentTrace.getLineNumber() + ":" + System.identityHashCode(view);
        Long lastClickTime = lastClickTimes.get(mark);
        if (lastClickTime == null) {
            lastClickTime = Long.valueOf(0);
        }
        long currentTime = System.currentTimeMillis();
        boolean isFastDoubleClick = currentTime - lastClickTime <= debounceMillis;
        // Dropped clicks also refresh the time, so taps under 500 ms apart keep being ignored.
        lastClickTimes.put(mark, currentTime);
        if (isFastDoubleClick) {
            return;
        }
        onSingleClick(view);
    }

}
