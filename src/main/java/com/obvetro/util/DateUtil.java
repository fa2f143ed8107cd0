/*
 * Builds SimpleDateFormat instances for the device zone or for a fixed GMT+08 zone, and parses
 * strings with the latter; a new formatter per call means no instance is shared across threads.
 */
package com.obvetro.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil {

    public static SimpleDateFormat createFormat(String format) {
        SimpleDateFormat sFormat = new SimpleDateFormat(format, Locale.getDefault());
        sFormat.setTimeZone(TimeZone.getDefault());
        return sFormat;
    }


    /**
     * 创建一个中国时区(+08)的时间格式化
     */
    public static SimpleDateFormat createChinaFormat(String format) {
        SimpleDateFormat sFormat = new SimpleDateFormat(format, Locale.CHINA);
        sFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return sFormat;
    }

    public static long parseTime(String content, String format) {
        // Empty or null content and any parse failure both return 0, so a 0 result cannot be told
        // apart from the epoch itself.
        if (TextUtils.isEmpty(content)) {
            return 0;
        }
        SimpleDateFormat sFormat = createChinaFormat(format);
        long time = 0;
        try {
            time = sFormat.parse(content).getTime();
        } catch (Exception pe) {
            pe.printStackTrace();
        }
        return time;
    }
}
