/*
 * A File with public fields for a listing row, left at null and zero until set; getFileName
 * returns only the last path element.
 */
package com.evlevan.crossdj.objects;

import com.evlevan.common.media.MediaInfo;

import java.io.File;

/**
 * An entry of a folder listing: a subfolder (with its counts) or an audio file (with its media).
 */
public class FileDesc extends File {

    /** The track, for an audio file */
    public MediaInfo mediaInfo;
    public int numFolders;
    public int numFiles;

    public FileDesc(String path) {
        super(path);
    }

    public String getFileName() {
        return getName();
    }
}
