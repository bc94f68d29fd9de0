/*
 * Lists the two publishing services as text rows for a platform AdapterView. The fixed array gives
 * the row order, getItem returns the service with its label, and setSelected highlights one row
 * and redraws the list.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdjfree.R;

/**
 * The services a mix can be published to, SoundCloud then Mixcloud; the selected row is lit.
 */
public class UploadServiceAdapter extends BaseAdapter {

    /**
     * Pairs a RemoteServices value with the label its row shows.
     */
    public static class UploadServiceItem {
        public final DjMixRemoteMedia.RemoteServices uploadService;
        public final String name;

        UploadServiceItem(DjMixRemoteMedia.RemoteServices uploadService, String name) {
            this.uploadService = uploadService;
            this.name = name;
        }
    }

    private final UploadServiceItem[] mItems = {
            new UploadServiceItem(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, "SoundCloud"),
            new UploadServiceItem(DjMixRemoteMedia.RemoteServices.MIXCLOUD, "Mixcloud")};
    private final LayoutInflater mInflater;
    /**
     * -1 means no row is selected, so every row is transparent.
     */
    private int mSelected = -1;

    public UploadServiceAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setSelected(int position) {
        mSelected = position;
        // This redraws the rows so the highlight moves; a position outside 0 and 1 lights no row.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public UploadServiceItem getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so the row_upload_service layout's root must be a
        // TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.row_upload_service, parent, false));
        row.setText(mItems[position].name);
        // The background is set on every bind because recycled rows keep the highlight of the row
        // they showed before.
        row.setBackgroundResource(position == mSelected ? R.color.row_focused : android.R.color.transparent);
        return row;
    }
}
