/*
 * Pairs a directory path with a list of media items; toString includes each item's own toString.
 */
package com.lz.qscanner.model;

import java.util.ArrayList;

public final class Directory {
    public String directoryPath;
    public ArrayList<MediaInfo> medias;

    @Override
    public final String toString() {
        return "Directory [directoryPath=" + directoryPath + ", medias=" + medias + "]";
    }

}
