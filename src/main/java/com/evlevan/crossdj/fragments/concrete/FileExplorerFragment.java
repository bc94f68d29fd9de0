/*
 * Browses the device's file system one folder at a time, starting at the root reached by walking
 * up from the public Music directory. A FileLoader turns the folder path held in mContentUri,
 * together with the filter text and sort order, into a FolderContainer of subfolders and audio
 * files. onLoadFinished feeds that to the adapter and builds a subtitle from the counts. Clicking
 * a file passes its MediaInfo to the activity along with a collection query limited to the folder
 * path, while clicking a folder opens a new instance of this fragment for that subfolder. The scan
 * menu item queues a ScanFoldersTask for the current folder on one static background thread.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.FileAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.FileLoader;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ScanFoldersTask;
import com.evlevan.crossdjfree.R;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class FileExplorerFragment extends AbstractSongsFragment<FolderContainer> {

     /**
      * Shows the folder path currently being browsed.
      */
     private TextView mFolderPathTextView;
    private View mFABParentFolder;

    /**
     * Static, so it is shared by every instance: scans started from different folders run one at a
     * time, in order, on a single thread named "File Scan Thread".
     */
    private static final Executor scanThreadExecutor =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(r, "File Scan Thread");
        }
    });

    @Override
    public Loader<FolderContainer> onCreateLoader(int id, Bundle args) {
        // Rebuilt on each load with the current filter text and sort, so a change to either takes
        // effect on the next load.
        return new FileLoader(getActivity(), mContentUri, mFilterText,
                getColumnSort(), mAscendantOrder);
    }

    @Override
    public void onLoadFinished(Loader<FolderContainer> loader, FolderContainer data) {
        if (mAdapter == null) {
            setRecyclerAdapter((new FileAdapter(getActivity(), data)));
        } else {
            ((FileAdapter) mAdapter).changeData(data);
        }
        // A null result and a result with no entries both count as empty.
        final boolean isEmpty = data == null || data.getCount() <= 0;
        manageEmptyView(isEmpty);
        if (!isEmpty) {
            final int numFolders = data.getNumFolders();
            final int numFiles = data.getNumFiles();
            final String folderStr;
            if (numFolders <= 0) {
                folderStr = getString(R.string.no_subfolder);
            } else {
                // For example, 3 subfolders selects the plural form for 3 and formats the number
                // into it.
                folderStr = getResources().getQuantityString(R.plurals.subfolder_quantity, numFolders, numFolders);
            }
            final String filesStr;
            if (numFiles <= 0) {
                filesStr = getString(R.string.no_audio_file);
            } else {
                filesStr = getResources().getQuantityString(R.plurals.audio_file_quantity, numFiles, numFiles);
            }
            // subtitle field will be displayed
            mSubtitle = folderStr + filesStr;
        } else {
            // there are no files, so we won't display Subtitle
            mSubtitle = "";
        }
        // Pushes the new subtitle to the action bar.
        onActionBarTitleChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.folder_explorer);
    }

    /**
     * Falls back to "title" when there are no sort columns or the index is past the end; for
     * example, index 3 with ascending order gives "bpm ASC".
     */
    public String getColumnSort() {
        String sortName = "title";
        if (mSortColumns != null) {
            if (mSortColumnIndex < mSortColumns.length) {
                sortName = mSortColumns[mSortColumnIndex].columnDBName;
            }
        }
        return sortName + (mAscendantOrder ? " ASC" : " DESC");
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo analysisQueryInfo = new LocalQueryMediaInfo();

        // Queries the media collection rather than the file system, limited to tracks under the
        // current folder.
        analysisQueryInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
        analysisQueryInfo.columnNames = new String[]{"track_id", "_data", "title", "duration"};

        // mContentUri holds a plain file path, parsed from getAbsolutePath, so toString gives the
        // path back.
        final File currExpFolder = new File(mContentUri.toString());

        // Restricts the analysis query to the current folder's path and mFilterText.
        CollectionUtils.generateFilterForDataPath(analysisQueryInfo, currExpFolder, mFilterText);


        // Uses the same ordering as the list on screen.
        analysisQueryInfo.sortOrder = getColumnSort();

        return analysisQueryInfo;
    }

    @Override
    public void onLoaderReset(Loader<FolderContainer> loader) {
        if (mAdapter != null) {
            ((FileAdapter) mAdapter).changeData(null);
        }

    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return "sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "sort_orientation_order";
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // The array order defines mSortColumnIndex: 0 title, 1 artist, 2 album, 3 bpm, 4 duration,
        // 5 harmonic_key.
        SortColumnItem[] columns = new SortColumnItem[6];
        columns[0] = new SortColumnItem();
        columns[0].columnPresentableName = getString(R.string.title);
        columns[0].columnDBName = "title";
        columns[1] = new SortColumnItem();
        columns[1].columnPresentableName = getString(R.string.artists);
        columns[1].columnDBName = "artist";
        columns[2] = new SortColumnItem();
        columns[2].columnPresentableName = getString(R.string.albums);
        columns[2].columnDBName = "album";
        columns[3] = new SortColumnItem();
        columns[3].columnPresentableName = getString(R.string.bpm);
        columns[3].columnDBName = "bpm";
        columns[4] = new SortColumnItem();
        columns[4].columnPresentableName = getString(R.string.duration);
        columns[4].columnDBName = "duration";
        columns[5] = new SortColumnItem();
        columns[5].columnPresentableName = getString(R.string.key);
        columns[5].columnDBName = "harmonic_key";
        return columns;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int position, View v) {
        super.onRecyclerItemClick(vh, position, v);

        // Looked up once for both row types: audio files and folders.
        final FileDesc fileDesc = ((FileAdapter) mAdapter).getFileDescAtAdapterPosition(position);

        switch (vh.getItemViewType()){
            case R.id.media_file: {
                if (fileDesc != null) {
                    LocalQueryMediaInfo localInfo = computeAnalysisQuery();
                    final MediaInfo mediaInfo = fileDesc.mediaInfo;
                    // The adapter's content position for the clicked row is stored on the media as
                    // its queue index.
                    mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);

                    final File currExpFolder = new File(mContentUri.toString());
                    // The automix label is built from the current folder's name.
                    String automixingDescription = getString(R.string.automixing, currExpFolder.getName() + "(" + getString(R.string.folders) + ")");

                    ((CollectionActivity) getActivity()).onMediaSelected(FileExplorerFragment.this, fileDesc.mediaInfo, localInfo, automixingDescription);
                }
                break;
            }

            case R.id.media_folder:{
                Bundle args = new Bundle();
                // The child's URI is built from the folder's absolute path, the same path-as-URI
                // form that getDefaultContentUri returns.
                args.putParcelable(CONTENT_URI_KEY, Uri.parse(fileDesc.getAbsolutePath()));
                args.putParcelable(PARENT_CONTENT_URI_KEY, mContentUri);
                // This fragment's saved state, URI and class name travel with the child under the
                // parent keys.
                args.putParcelable(PARENT_SAVED_STATE_KEY, getFragmentManager().saveFragmentInstanceState(FileExplorerFragment.this));
                args.putString(PARENT_CLASS_NAME, getClass().getName());

                FileExplorerFragment newFragment = new FileExplorerFragment();
                newFragment.setArguments(args);
                // Without a listener attached, clicking a folder does nothing.
                if (mChangeFragmentListener != null)
                    mChangeFragmentListener.onNeedToChangeFragment(FileExplorerFragment.this, newFragment, null);
                }
        }


    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.file_explorer_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        // Walks up from the public Music directory: for example, /storage/emulated/0/Music goes to
        // /storage/emulated/0, and then up through each parent until "/". If the Music directory
        // has no parent, the result is null.
        File storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

        File root = storagePath.getParentFile();
        if (root != null) {
            // walk up to the file system root
            while (root.getParentFile() != null)
                root = root.getParentFile();

            return Uri.parse(root.getAbsolutePath());
        }
        return null;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.scan_folder_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Scans the folder currently being shown, not the whole device.
            case R.id.action_scan_folder:
                final ScanFoldersTask scanFolderTask = new ScanFoldersTask(getActivity());
                // The AsyncTask runs its background work on the shared scan thread, so it queues
                // behind any scan still running.
                scanFolderTask.executeOnExecutor(scanThreadExecutor, new File(mContentUri.toString()));
                break;
            default:
                // Any other menu item goes to the superclass, which also decides the return value.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_audio_files;
    }

    /**
     * No ad view is added to or removed from this screen.
     */
    @Override
    protected void addAdViewToRootView(View rootView){}

    protected void removeAdViewFromRootView(View rootView){}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) mEmptyView).setText(R.string.no_files_found);

        mFolderPathTextView = (TextView) view.findViewById(R.id.current_path_text_view);

        if (mContentUri != null)
            mFolderPathTextView.setText(mContentUri.toString());

        mFABParentFolder = view.findViewById(R.id.FAB_back_btn);
        // The floating back button goes through the activity's back handling, the same path as the
        // system back key.
        mFABParentFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionActivity) getActivity()).onBackPressed();
            }
        });
        //colouring button if pre-lolipop
        if (!Utils.hasLollipop()) {
            final TypedValue typedValue = new TypedValue();
            final Resources.Theme theme = getActivity().getTheme();
            // Reads the theme's colorPrimary; with resolve set to true, typedValue.data ends up
            // holding the color value.
            theme.resolveAttribute(com.evlevan.mvlib.R.attr.colorPrimary, typedValue, true);
            int colorPrimary = typedValue.data;
            mFABParentFolder.getBackground().setColorFilter(colorPrimary, PorterDuff.Mode.ADD);
        }
    }
}
