/*
 * Serializable description of one local media file: ids, paths, size, MIME type and dimensions.
 * Items are ordered by modification time, so sorting puts the newest first.
 */
package com.lz.qscanner.model;

import java.io.Serializable;

public final class MediaInfo implements Serializable, Comparable { // 本地媒体信息
    private static final long serialVersionUID = 1L;
    private String mediaId;
    private long modifyTime;
    /**
     * -1 marks an unset value; neither constructor assigns it.
     */
    private long dateAdded = -1L;
    public String path;

    private String thumbPath;
    private String duration;
    private String size;
    private String mimeType;
    private int width;
    private int height;
    /**
     * Public and not assigned by either constructor, so it starts at 0.
     */
    public int selectOrder = 0;

    public MediaInfo() {

    }

    public MediaInfo(String mediaId, String path, String thumbPath, String size,
                     String mimeType, int width, int height, long modifyTime) {
        this.mediaId = mediaId;
        this.path = path;
        this.thumbPath = thumbPath;
        this.size = size;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.modifyTime = modifyTime;
    }

    // Newest first
    @Override
    public final int compareTo(Object another) {
        // Throws ClassCastException for an argument that is not a MediaInfo. The times are
        // compared instead of subtracted, so a large gap cannot overflow the int result. For
        // example, this item at 200 against another at 100 returns -1, so this item sorts first.
        MediaInfo mediaInfo = (MediaInfo) another;
        long anotherModifyTime = mediaInfo.modifyTime;

        if (modifyTime > anotherModifyTime) {
            return -1;
        } else if (modifyTime < anotherModifyTime) {
            return 1;
        }
        return 0;
    }

    @Override
    public final String toString() {
        return "MediaInfo [modifyTime=" + modifyTime + ", path=" + path + ", thumbPath=" + thumbPath + ", duration="
                + duration + ", size=" + size + ", mimeType=" + mimeType + ", width=" + width + ", height=" + height
                + ", id=" + mediaId + "]";
    }
}
