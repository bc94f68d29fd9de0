/*
 * Shows a list of remote media entries in a RecyclerView as song rows or folder rows, plus an
 * optional footer row that asks for the next page. The list is copied in by
 * changeRemoteMediaDescList and grown by addRemoteMediaDescList. While the pagination flag is on,
 * getItemCount adds one row, and getItemViewType maps the position equal to the list size to the
 * footer type. Binding that footer calls the OnPaginationListener, and an empty or null page
 * passed to addRemoteMediaDescList turns the flag off. Song rows are filled from the entry's
 * properties, then refined by a background lookup of BPM and key in the local cloud collection.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.evlevan.crossdjfree.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RemoteMediaAdapter extends RecyclerViewAdapter<ClickableViewHolder> {

    /**
     * The adapter's own copy of the entries; positions 0 to size-1 map straight to it, and the
     * footer, when shown, sits at index size.
     */
    private List<RemoteMediaDesc> mRemoteMediaDescList = new ArrayList<RemoteMediaDesc>();
    protected LayoutInflater mInflater;
    /**
     * Text to highlight in song titles and artists; null or empty means no highlighting. Setting
     * it does not refresh the rows, so it takes effect on the next bind.
     */
    private String mSearchQuery = null;
    /**
     * When true the list shows one extra footer row after the last entry.
     */
    private boolean mPaginationActive = false;

    protected OnPaginationListener mOnPaginationListener;

    /**
     * typeArray lists the view types handed to the base adapter; the entries go through
     * changeRemoteMediaDescList, so a null list gives an empty adapter.
     */
    public RemoteMediaAdapter(Context context, List<RemoteMediaDesc> listOfRemote, int[] typeArray) {
        super(context, typeArray);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        changeRemoteMediaDescList(listOfRemote);
    }

    public RemoteMediaAdapter(Context context, List<RemoteMediaDesc> listOfRemote) {
        // Default view types are song content, folder and the pagination footer, the same three
        // handled in onCreateViewHolder and onBindViewHolder.
        this(context, listOfRemote, new int[]{R.id.media_content, R.id.media_folder, com.evlevan.mvlib.R.id.media_footer});
    }

    public void setOnPaginationListener(OnPaginationListener onPaginationListener) {
        mOnPaginationListener = onPaginationListener;
        // Without a listener nothing can load more, so the footer is dropped and the rows
        // refreshed.
        if (mOnPaginationListener == null) {
            mPaginationActive = false;
            notifyDataSetChanged();
        }
    }

    public void setPaginationActive(boolean active) {
        mPaginationActive = active;
        notifyDataSetChanged();
    }

    public void setSearchQuery(String query) {
        mSearchQuery = query;
    }

    @Override
    public void onBindViewHolder(ClickableViewHolder holder, int position) {
        // The type decides the cast: song rows are built as SongViewHolder and folder rows as
        // ItemViewHolder in onCreateViewHolder, so holder and type match.
        int type = getItemViewType(position);
        switch (type) {
            case com.evlevan.mvlib.R.id.media_footer:
                onBindViewTypeToViewHolder(holder, position, type);
                break;
            case R.id.media_content:
                onBindRemoteDescToViewHolder(((SongViewHolder) holder), mRemoteMediaDescList.get(position));
                break;
            case R.id.media_folder:
                onBindRemoteFolderToViewHolder(((ItemViewHolder) holder), mRemoteMediaDescList.get(position));
                break;
        }
    }

    @Override
    public void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int type) {
        // A new page is requested each time the footer is bound. With no listener the flag is
        // cleared without a refresh, so the footer stays until the next data change.
        if (mOnPaginationListener != null) {
            mOnPaginationListener.onPaginationRequested();
        } else {
            mPaginationActive = false;
        }
    }

    private void onBindRemoteDescToViewHolder(final SongViewHolder svh, RemoteMediaDesc remoteMedia) {
        svh.songTitleTextView.setText(remoteMedia.getProperty("title"));
        svh.songArtistAlbumTextView.setText(remoteMedia.getProperty("artist"));

        final String duration = remoteMedia.getProperty("duration");
        final String bpm = remoteMedia.getProperty("bpm");
        // The key is cleared at once so a recycled row does not show the previous track's key
        // while the lookup runs.
        svh.songKeyTextView.setText("");
        // Duration is parsed only when it is a non-empty string of digits; otherwise the duration
        // view keeps whatever text it had.
        if (!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration)) {
            svh.songDurationTextView.setText(Utils.convertTimeToPresentableString(Long.parseLong(duration), true));
        }

        // The remote BPM is shown first and may be replaced by the locally stored value when the
        // lookup returns.
        svh.songBpmTextView.setText(bpm);

        final String coverUriStr = remoteMedia.getProperty("artworkUrl");

        Picasso.with(mContext)
                .load(Uri.parse(coverUriStr))
                .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                .centerCrop()
                .placeholder(R.drawable.artwork_default)
                .into(svh.songArtworkImageView);

        // A recycled holder may still have a lookup running for its previous track. Once that task
        // is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so its stale BPM and
        // key are not written to this row.
        if (svh.currentTask != null)
            svh.currentTask.cancel(false);


        AsyncTask<String, Void, String[]> dbRetrieverAsyncTask = new AsyncTask<String, Void, String[]>() {

            @Override
            protected String[] doInBackground(String... params) {
                // Stays null if there is no context, the task was cancelled or the query returned
                // no cursor; onPostExecute then changes nothing.
                String results[] = null;
                if (mContext != null) {
                    final String trackId = params[0];
                    if (!isCancelled()) {
                        Cursor c = mContext.getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI, new String[]{
                                        "bpm", "key"},
                                "track_code_id =?", new String[]{trackId}, null);

                        if (c != null) {
                            // A non-null cursor gives a two-slot array of BPM and key, both left
                            // null when no row matches the track.
                            results = new String[2];
                            if (c.moveToFirst()) {
                                results[0] = c.getString(0);
                                String keyCodeStr = c.getString(1);
                                // getInt is used only when the key column holds digits, so empty
                                // or non-numeric text is skipped; the index becomes a key name
                                // through KeyUtils.
                                if (!TextUtils.isEmpty(keyCodeStr) && TextUtils.isDigitsOnly(keyCodeStr)) {
                                    int keyCode = c.getInt(1);
                                    if (keyCode >= 0)
                                        results[1] = KeyUtils.getKeyFromIndex(keyCode);
                                }
                            }
                            c.close();
                        }
                    }
                }
                return results;
            }

            @Override
            protected void onPostExecute(String[] strings) {
                super.onPostExecute(strings);
                if (strings != null && mContext != null) {
                    String bpm = strings[0];
                    String key = strings[1];

                    // An empty local BPM keeps the remote value shown earlier, while an empty key
                    // clears the key view.
                    if (!TextUtils.isEmpty(bpm))
                        svh.songBpmTextView.setText(bpm);

                    if (!TextUtils.isEmpty(key))
                        svh.songKeyTextView.setText("♪" + key);
                    else
                        svh.songKeyTextView.setText("");
                }
            }
        };

        // The lookup uses the track ID with '@', ':', '\' and '/' each turned into '-', so
        // "a@b:c/d" becomes "a-b-c-d", the form in which a loaded track is recorded. The text colour
        // below uses the same ID.
        final String trackCodeId = remoteMedia.getTrackUniqueID().replace("@", "-").replace(":", "-").replace("\\", "-").replace("/", "-");

        // Kept on the holder so the next bind of this holder can cancel it.
        svh.currentTask = dbRetrieverAsyncTask;
        dbRetrieverAsyncTask.execute(trackCodeId);

        CrossUtils.computeTextColor(svh, trackCodeId);

        // Highlighting runs after the title and artist are set, because it reads the text back
        // from the views.
        if (!TextUtils.isEmpty(mSearchQuery)) {
            computeSearchHighLight(svh.songTitleTextView);
            computeSearchHighLight(svh.songArtistAlbumTextView);
        }
    }

    private void computeSearchHighLight(TextView textView) {
        // Only the first case-insensitive match is coloured, with lower-casing in the default
        // locale. For example, text "Deep House Mix" and query "house" give index 5 and a span
        // from 5 to 10; with no match the text is left unstyled.
        String text = textView.getText().toString();
        Spannable textSpan = new SpannableString(text);
        int firstIndex = TextUtils.indexOf(text.toLowerCase(Locale.getDefault()), mSearchQuery.toLowerCase(Locale.getDefault()));
        if (firstIndex >= 0) {
            textSpan.setSpan(new ForegroundColorSpan(0xFFF77811), firstIndex, firstIndex + mSearchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(textSpan);
        }
    }

    private void onBindRemoteFolderToViewHolder(ItemViewHolder ivh, RemoteMediaDesc remoteMedia) {
        // Folder rows get only a name and an icon chosen from the entry's full path.
        String fullPath = remoteMedia.getFullpath();
        int drawableId = retrieveRessourceForUri(fullPath);
        ivh.titleTextView.setText(remoteMedia.getName());
        ivh.artworkImageView.setImageResource(drawableId);
    }

    /**
     * Exact matches on five fixed SoundCloud paths pick their pictograms; any other path,
     * including null, falls back to the generic folder icon.
     */
    private int retrieveRessourceForUri(String uriPath) {
        int drawableId;
        if ("remote-track://SoundCloud/explore".equals(uriPath)) {
            drawableId = R.drawable.picto_explore_grand;
        } else if ("remote-track://SoundCloud/tracks".equals(uriPath)) {
            drawableId = R.drawable.picto_tracks_grand;
        } else if ("remote-track://SoundCloud/streams".equals(uriPath)) {
            drawableId = R.drawable.picto_stream;
        } else if ("remote-track://SoundCloud/sets".equals(uriPath)) {
            drawableId = R.drawable.picto_playlists;
        } else if ("remote-track://SoundCloud/favorites".equals(uriPath)) {
            drawableId = R.drawable.picto_favorites_grand;
        } else {
            drawableId = R.drawable.picto_folder;
        }
        return drawableId;
    }

    @Override
    public long getItemIdForViewType(int position, int type) {
        if (position == (mRemoteMediaDescList.size() + 1))//the footer id
            return RecyclerView.NO_ID;
        else
            return position;
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        // An unknown view type leaves the holder null.
        ClickableViewHolder holder = null;
        ViewGroup rowContainer;
        switch (viewType) {
            case R.id.media_content:
                rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_soundcloud_song_item, parent, false);
                holder = new SongViewHolder(rowContainer, this);
                break;
            case R.id.media_folder:
                rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_media_item, parent, false);
                ItemViewHolder ivh = new ItemViewHolder(rowContainer, this);
                // Folder rows show a single line, so the subtitle is hidden.
                ivh.subtitleTextView.setVisibility(View.GONE);
                holder = ivh;
                break;
            case com.evlevan.mvlib.R.id.media_footer:
                rowContainer = (ViewGroup) mInflater.inflate(com.evlevan.mvlib.R.layout.refresh_remote_list_footer, parent, false);
                holder = new ItemViewHolder(rowContainer, this);
                break;
        }
        return holder;
    }


    @Override
    public int getItemCountFor(int type) {
        return 0;
    }

    /**
     * Number of entries, not counting the footer row that getItemCount may add.
     */
    public int getTotalRemoteMediaDesc() {
        return mRemoteMediaDescList.size();
    }

    @Override
    public int getItemCount() {
        int numItem;
        // Example: 20 entries with pagination on give 21 rows, the last one being the footer.
        if (mPaginationActive)
            numItem = mRemoteMediaDescList.size() + 1;
        else
            numItem = mRemoteMediaDescList.size();
        return numItem;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // the row after the last item is the pagination footer
        if (position == mRemoteMediaDescList.size())
            type = com.evlevan.mvlib.R.id.media_footer;
        else {
            // Entries that can hold neither subfolders nor sub-items are shown as song rows;
            // anything else is shown as a folder.
            RemoteMediaDesc remoteMedia = mRemoteMediaDescList.get(position);
            type = (!remoteMedia.mightContainSubFolders() && !remoteMedia.mightContainSubItems()) ? R.id.media_content : R.id.media_folder;
        }
        return type;
    }

    public RemoteMediaDesc getRemoteMediaAtAdapterPosition(int adapterPosition) {

        // The base class first maps the adapter position to a content position; a position at or
        // past the end of the list, such as the footer, gives null.
        int position = getPositionForContent(adapterPosition);

        return (position < mRemoteMediaDescList.size()) ?
                mRemoteMediaDescList.get(position)
                : null;
    }

    public void changeRemoteMediaDescList(List<RemoteMediaDesc> remoteMediaDescList) {
        // Entries are copied into the adapter's own list, so later changes to the caller's list do
        // not reach it; null leaves the adapter empty.
        this.mRemoteMediaDescList.clear();
        if(remoteMediaDescList != null)
            this.mRemoteMediaDescList.addAll(remoteMediaDescList);
        notifyDataSetChanged();
    }

    public void addRemoteMediaDescList(List<RemoteMediaDesc> moreMediaDescList) {
        // An empty or null page ends pagination, and the refresh below removes the footer.
        if(moreMediaDescList != null && moreMediaDescList.size() > 0)
            this.mRemoteMediaDescList.addAll(moreMediaDescList);
        else
            mPaginationActive = false;
        notifyDataSetChanged();
    }

    public interface OnPaginationListener {
        void onPaginationRequested();
    }
}
