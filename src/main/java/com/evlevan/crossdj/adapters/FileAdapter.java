/*
 * Lists one folder's contents, held in a FolderContainer, as two kinds of rows: audio files with
 * their tags, duration and artwork, and subfolders with their own folder and file counts. Each
 * position's kind comes from whether its FileDesc is a directory, and that kind decides both which
 * layout onCreateViewHolder inflates and which bind method fills the row. Counts per kind come
 * from the container, and changeData swaps the container and redraws every row.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjfree.R;
import com.squareup.picasso.Picasso;

public class FileAdapter extends RecyclerViewAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    protected FolderContainer mFolderContainer;

    public FileAdapter(Context context, FolderContainer folderContainer) {
        // By default the two view ids, file then folder, serve as the adapter's item view types.
        this(context, folderContainer, new int[]{R.id.media_file, R.id.media_folder});
    }

    public FileAdapter(Context context, FolderContainer folderContainer, int[] itemViewTypes) {
        super(context, itemViewTypes);
        mFolderContainer = folderContainer;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindViewTypeToViewHolder(ClickableViewHolder viewHolder, int position, int itemViewType) {
        switch (itemViewType) {
            case R.id.media_file:
                // A file row uses only the MediaInfo of its FileDesc, while a folder row uses the
                // FileDesc itself.
                MediaInfo mediaInfo = mFolderContainer.getFileDescAt(position).mediaInfo;
                bindMediaInfoToViewHolder((SongViewHolder) viewHolder, mediaInfo);
                break;
            case R.id.media_folder:
                FileDesc fileDesc = mFolderContainer.getFileDescAt(position);
                bindFolderToViewHolder((ItemViewHolder) viewHolder, fileDesc);
                break;
        }
    }

    private void bindMediaInfoToViewHolder(SongViewHolder svh, MediaInfo mediaInfo) {
        // With null MediaInfo nothing is set, so the row keeps the texts and image it last showed.
        if (mediaInfo != null) {
            svh.songTitleTextView.setText(mediaInfo.title);
            svh.songArtistAlbumTextView.setText(mediaInfo.artist + " - " + mediaInfo.album);

            // A BPM of 0 or less shows as an empty field.
            if (mediaInfo.Bpm > 0)
                svh.songBpmTextView.setText(String.valueOf(mediaInfo.Bpm));
            else
                svh.songBpmTextView.setText("");

            // An empty or null key shows as an empty field; otherwise the key is prefixed with a
            // musical note sign.
            if (TextUtils.isEmpty(mediaInfo.Key))
                svh.songKeyTextView.setText("");
            else
                svh.songKeyTextView.setText("\u266a" + mediaInfo.Key);

            svh.songDurationTextView.setText(Utils.convertTimeToPresentableString(mediaInfo.durationMs, true));

            // Without an artwork path the default image is set directly, with no load started, once
            // a load still running for the row's previous song is cancelled.
            if (TextUtils.isEmpty(mediaInfo.artworkPath)) {
                Picasso.with(mContext).cancelRequest(svh.songArtworkImageView);
                svh.songArtworkImageView.setImageResource(R.drawable.artwork_default);
            } else {
                // The artwork path goes to Picasso as it is, scaled to a cover_size square and
                // center-cropped, with the default artwork shown while loading.
                Picasso.with(mContext)
                        .load(mediaInfo.artworkPath)
                        .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                        .centerCrop()
                        .placeholder(R.drawable.artwork_default)
                        .into(svh.songArtworkImageView);
            }

            CrossUtils.computeTextColor(svh, mediaInfo.mvUniqueId);
        }
    }

    private void bindFolderToViewHolder(ItemViewHolder itemViewHolder, FileDesc fileDesc) {
        itemViewHolder.titleTextView.setText(fileDesc.getFileName());
        itemViewHolder.artworkImageView.setImageResource(R.drawable.picto_folder);
        int folderCount = fileDesc.numFolders;
        int audioFileCount = fileDesc.numFiles;
        String folderDesc;
        String audioFileDesc;

        // Counts of zero or less use fixed strings; e.g. 2 subfolders and 0 files give the
        // subfolder plural for 2 followed by the no_audio_file text, joined with nothing between
        // them here.
        if (folderCount <= 0) {
            folderDesc = mContext.getString(R.string.no_subfolder);
        } else
            folderDesc = mContext.getResources().getQuantityString(R.plurals.subfolder_quantity, folderCount, folderCount);

        if (audioFileCount <= 0) {
            audioFileDesc = mContext.getString(R.string.no_audio_file);
        } else
            audioFileDesc = mContext.getResources().getQuantityString(R.plurals.audio_file_quantity, audioFileCount, audioFileCount);

        itemViewHolder.subtitleTextView.setText(folderDesc + audioFileDesc);
    }

    @Override
    public int getItemViewType(int position) {
        FileDesc fileDesc = mFolderContainer.getFileDescAt(position);
        // Directories map to the folder type and everything else to the file type; this id is the
        // viewType that onCreateViewHolder switches on.
        return fileDesc.isDirectory() ? R.id.media_folder : R.id.media_file;
    }

    @Override
    public long getItemIdForViewType(int position, int itemViewType) {
        // Every item reports NO_ID, so no item has a stable id.
        return RecyclerView.NO_ID;
    }

    public FileDesc getFileDescAtAdapterPosition(int position) {
        // Returns null when no container is set; otherwise the adapter position is converted with
        // getPositionForContent before the lookup.
        if (mFolderContainer == null)
            return null;
        int contentPosition = getPositionForContent(position);
        return mFolderContainer.getFileDescAt(contentPosition);
    }

    public void changeData(FolderContainer folderContainer) {
        // A full notifyDataSetChanged is used because the old and new containers are not compared.
        mFolderContainer = folderContainer;
        notifyDataSetChanged();
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ClickableViewHolder holder = null;
        // A view type other than the two ids yields a null holder.
        switch (viewType) {
            case R.id.media_file:
                ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_soundcloud_song_item, parent, false);
                holder = new SongViewHolder(rowContainer, this);
                break;
            case R.id.media_folder:
                rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_media_item, parent, false);
                holder = new ItemViewHolder(rowContainer, this);
                break;
        }
        return holder;
    }

    @Override
    public int getItemCountFor(int itemViewType) {
        // Zero is returned when there is no container or the type is unknown.
        int count = 0;
        if (mFolderContainer != null) {
            switch (itemViewType) {
                case R.id.media_file:
                    count = mFolderContainer.getNumFiles();
                    break;
                case R.id.media_folder:
                    count = mFolderContainer.getNumFolders();
                    break;
            }
        }
        return count;
    }

    @Override
    public void onBindViewHolder(ClickableViewHolder viewHolder, int position) {
        // The type is recomputed from the item at this position and then passed on for binding.
        int itemViewType = getItemViewType(position);
        onBindViewTypeToViewHolder(viewHolder, position, itemViewType);
    }
}
