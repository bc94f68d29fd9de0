/*
 * Lists the rows of the app's mixes table through the shared local-library list, highest id first,
 * with search turned off. A tap reads the row into a MediaInfo and fills in what the row lacks for
 * a mix: the personal-mix artist, the cover_art column and source type 1. A dialog then asks
 * whether to hand the mix to the collection activity for the deck, or to pack its fields into a
 * bundle and start ShareActivity with it.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.ShareActivity;
import com.evlevan.crossdj.adapters.TrackRowsAdapter;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdjfree.R;

/**
 * The recorded mixes, the latest first. A tapped mix is loaded on the deck or shared (ShareActivity
 * with the "mix_infos" bundle).
 */
public class MyMixesFragment extends LocalLibraryListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mixes are not searched, so the list's search options are turned off.
        setHasSearchOptions(false);
    }

    @Override
    protected int getDefaultTitleRes() {
        return R.string.my_mixes;
    }

    @Override
    protected String getNameColumn() {
        return "title";
    }

    @Override
    protected String getSortOrder() {
        // Descending ids: a mix with a higher id is listed above one with a lower id.
        return "_id DESC";
    }

    @Override
    protected RecyclerViewCursorAdapter createAdapter(Cursor data) {
        // The adapter gets the personal-mix label, the same string the tap handler sets as the
        // artist.
        return new TrackRowsAdapter(getActivity(), data, getString(R.string.personal_mix));
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int position, View v) {
        Cursor c = getCursorAt(position);
        // A position with no row gives null, and the tap is ignored.
        if (c == null)
            return;
        final MediaInfo mix = CollectionUtils.getMediaInfoFromRow(c);
        mix.artist = getString(R.string.personal_mix);
        mix.artworkPath = c.getString(c.getColumnIndexOrThrow("cover_art"));
        mix.sourceType = 1;
        String[] choices = {getString(R.string.load_mix_on_the_deck), getString(R.string.share_the_mix)};
        new AlertDialog.Builder(getActivity()).setTitle(mix.title).setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the load choice and item 1 the share choice, following the order of
                // the choices array.
                if (which == 0) {
                    ((CollectionActivity) getActivity()).onMediaSelected(MyMixesFragment.this, mix, null, null);
                } else {
                    // The mix's fields go under the keys of the bundle passed as mix_infos, and
                    // the comment starts empty.
                    Bundle mixInfos = new Bundle();
                    mixInfos.putLong("mix_id", mix.Id);
                    mixInfos.putString("mix_title", mix.title);
                    mixInfos.putString("mix_path", mix.filePath);
                    mixInfos.putString("mix_cover", mix.artworkPath);
                    mixInfos.putString("mix_comment", "");
                    startActivity(new Intent(getActivity(), ShareActivity.class)
                            .putExtra("mix_infos", mixInfos));
                }
            }
        }).show();
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.MyMixes.CONTENT_URI;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Once the base view is set up, the empty view is cast to a TextView and gets this list's
        // own message.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_mix_recorded_yet);
    }
}
