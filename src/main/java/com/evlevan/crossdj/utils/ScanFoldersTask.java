package com.evlevan.crossdj.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Scans a folder's audio files into the collection. The issue "Folders, history, my mixes"
 * completes it; for now it scans nothing.
 */
public class ScanFoldersTask extends AsyncTask<File, Void, Void> {

    public ScanFoldersTask(Context context) {
    }

    @Override
    protected Void doInBackground(File... folders) {
        return null;
    }
}
