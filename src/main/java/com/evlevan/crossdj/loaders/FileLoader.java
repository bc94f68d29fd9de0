package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists a folder (its path as the URI): the audio files that can be read, and the subfolders,
 * whose names contain the filter text. The issue "Folders, history, my mixes" completes it (sort
 * order, subfolder counts, tags).
 */
public class FileLoader extends AsyncTaskLoader<FolderContainer> {

    private final Uri mFolder;
    private final String mFilterText;

    public FileLoader(Context context, Uri folder, String filterText, String sortOrder, boolean ascending) {
        super(context);
        mFolder = folder;
        mFilterText = filterText;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public FolderContainer loadInBackground() {
        List<FileDesc> files = new ArrayList<FileDesc>();
        List<FileDesc> folders = new ArrayList<FileDesc>();
        File[] entries = new File(mFolder.toString()).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (!TextUtils.isEmpty(mFilterText) && !entry.getName().toLowerCase().contains(mFilterText.toLowerCase()))
                    continue;
                FileDesc desc = new FileDesc(entry.getAbsolutePath());
                if (entry.isDirectory()) {
                    folders.add(desc);
                    continue;
                }
                long durationMs = DjMixDroidDecoder.getTrackSize(entry.getAbsolutePath());
                if (durationMs <= 0)
                    continue;
                desc.mediaInfo = new MediaInfo();
                desc.mediaInfo.filePath = entry.getAbsolutePath();
                desc.mediaInfo.mvUniqueId = String.valueOf(CollectionUtils.computeFakeTrackId(entry.getAbsolutePath()));
                desc.mediaInfo.title = entry.getName();
                desc.mediaInfo.durationMs = durationMs;
                files.add(desc);
            }
        }
        return new FolderContainer(files, folders);
    }
}
