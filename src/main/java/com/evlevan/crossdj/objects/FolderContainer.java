/*
 * Holds the two given lists without copying them and indexes them as one list, files first.
 */
package com.evlevan.crossdj.objects;

import java.util.List;

/**
 * A folder listing: its audio files, then its subfolders.
 */
public class FolderContainer {

    private final List<FileDesc> mFiles;
    private final List<FileDesc> mFolders;

    public FolderContainer(List<FileDesc> files, List<FileDesc> folders) {
        mFiles = files;
        mFolders = folders;
    }

    public int getCount() {
        return mFiles.size() + mFolders.size();
    }

    public int getNumFiles() {
        return mFiles.size();
    }

    public int getNumFolders() {
        return mFolders.size();
    }

    /**
     * Positions past the files go to the folders, so with 3 files position 4 is folder 1; a
     * position at or past getCount throws from List.get.
     */
    public FileDesc getFileDescAt(int position) {
        return position < mFiles.size() ? mFiles.get(position) : mFolders.get(position - mFiles.size());
    }
}
