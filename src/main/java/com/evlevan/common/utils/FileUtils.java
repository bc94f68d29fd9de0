/*
 * Resolves a named folder in the app-specific area of external storage through
 * Context.getExternalFilesDir and returns its path, or null when the platform gives none.
 */
package com.evlevan.common.utils;

import android.content.Context;

import java.io.File;

/**
 * Folders of the app's files.
 */
public class FileUtils {

    /** The app's sub-folder of the external storage, created when missing; null without one */
    public static String getDirExternal(Context context, String subDir) {
        File dir = context.getExternalFilesDir(subDir);
        return dir != null ? dir.getPath() : null;
    }
}
