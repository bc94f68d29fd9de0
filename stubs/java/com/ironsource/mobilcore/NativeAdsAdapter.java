/*
 * Stand-in for the mobileCore SDK's NativeAdsAdapter: there is no native ad to mix in, so it hands
 * back the app's own rows, view types and changes unchanged. No ad server is reached.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class NativeAdsAdapter extends BaseAdapter {

	private final BaseAdapter adapter;

	NativeAdsAdapter(Activity activity, BaseAdapter adapter, int position, AdsCallbacks.NativeAdsCallback callback) {
		this.adapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return adapter.getView(position, convertView, parent);
	}
}
