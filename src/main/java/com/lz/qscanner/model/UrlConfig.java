/*
 * Holds alternative URLs and picks one by device locale; getUrl reads neither defaultUrl nor
 * level.
 */
package com.lz.qscanner.model;

import com.obvetro.util.DeviceUtils;

public final class UrlConfig {
    public String defaultUrl;
    public String tvUrl;
    public String phoneUrl;
    public String padUrl;
    public int level;

    /**
     * The Taiwan check runs first, so it wins if both checks would match.
     */
    public final String getUrl() {
        if (DeviceUtils.isTaiwanLocale()) {
            return tvUrl;
        } else if (DeviceUtils.isChineseLocale()) {
            return padUrl;
        }
        return phoneUrl;
    }
}
