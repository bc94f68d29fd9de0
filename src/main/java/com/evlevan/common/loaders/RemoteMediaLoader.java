/*
 * Runs a remote media query off the main thread and collects the results as a list of
 * RemoteMediaDesc. loadInBackground registers this loader as a REMOTE_ITEM listener, starts the
 * query tagged with this object's hashCode, then unregisters. Each reported item arrives in
 * remoteMediaItemReceived, which reads the current result's properties and appends a descriptor to
 * the shared list. That same list instance is returned by every load, and onStartLoading decides
 * whether to clear it first so paged loads can accumulate.
 */
package com.evlevan.common.loaders;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Connectivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple loader to query remote media service and get back a list of RemoteMediaDesc objects
 */
public class RemoteMediaLoader extends AsyncTaskLoader<List<RemoteMediaDesc>> {

	/**
	 * Returned by reference from every load, so later loads append to the same list unless
	 * onStartLoading clears it.
	 */
	private List<RemoteMediaDesc> mRemoteMediaDescList = new ArrayList<>();
	final DjMixRemoteMedia.RemoteServices mService;
	/**
	 * Sent to the query as the start index, and also used by onStartLoading to decide whether
	 * earlier results are discarded.
	 */
	int mIndexOffset;
	boolean mShouldLoadForwardItems;
	String mPath;
	String mSearchQuery;

	/**
	 * Page size passed to every query as its item limit.
	 */
	public static final int TRACK_LIMIT = 100;

	public RemoteMediaLoader(Context context, DjMixRemoteMedia.RemoteServices service, Uri uri, String searchQuery, int indexOffset, boolean shouldLoadForwardItems) {
		super(context);
		mService = service;
		mIndexOffset = indexOffset;
		mShouldLoadForwardItems = shouldLoadForwardItems;
		// The Uri form is reduced to its string, so both constructors leave mPath in the same
		// shape.
		mPath = uri.toString();
		mSearchQuery = searchQuery;
	}
	public RemoteMediaLoader(Context context, DjMixRemoteMedia.RemoteServices service, String path, String searchQuery, int indexOffset, boolean shouldLoadForwardItems) {
		super(context);
		mService = service;
		mIndexOffset = indexOffset;
		mShouldLoadForwardItems = shouldLoadForwardItems;
		mPath = path;
		mSearchQuery = searchQuery;
	}

	@Override
	public List<RemoteMediaDesc> loadInBackground() {

		// Don't perform the query if not connected
		if (!Connectivity.isConnected(getContext())) {
			// Returns whatever earlier loads accumulated, or an empty list on the first load.
			return mRemoteMediaDescList;
		}
		if(MixSession.getInstance() == null){
			return mRemoteMediaDescList;
		}

		// The string names the private callback below, so it must match that method's name.
		// Registration has to happen before the query starts, or its items would be missed.
		MixSession.getInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.REMOTE_ITEM, "remoteMediaItemReceived",this);

		DjMixRemoteMedia remoteMedia = MixSession.getInstance().remoteMedia();

		// Results are delivered synchronously through remoteMediaItemReceived
		remoteMedia.query(mService, mPath, mSearchQuery, mIndexOffset, TRACK_LIMIT, hashCode());

		// Detaches after the query returns, so results from later queries no longer reach this
		// loader.
		MixSession.getInstance().remoteMedia().unRegisterListener(this);

		return mRemoteMediaDescList;
	}

	@Override
	protected void onStartLoading() {
		// An offset of 0 or 100 clears the list, as a fresh query would. An offset of 50 keeps the
		// earlier items, and the new page is appended after them.
		if (this.mIndexOffset == 0 || this.mIndexOffset >= TRACK_LIMIT)
			mRemoteMediaDescList.clear();
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	private void remoteMediaItemReceived(int loaderHashCode) {
		// Items from queries started by other loaders share the listener, so only those tagged
		// with this loader's hashCode are kept.
		if (loaderHashCode != hashCode())
			return;

		DjMixRemoteMedia remoteMedia = MixSession.getInstance().remoteMedia();

		String name = remoteMedia.getQueryResultProperty("name");
		String downloadID = remoteMedia.getQueryResultProperty("downloadID");
		String trackUniqueID = remoteMedia.getQueryResultProperty("trackUniqueID");
		String fullpath = remoteMedia.getQueryResultProperty("fullpath");

		// parseBoolean gives false for null or any text other than "true", ignoring case.
		boolean mightContainSubItems = Boolean.parseBoolean(remoteMedia.getQueryResultProperty("mightContainSubItems"));
		boolean mightContainSubFolders = Boolean.parseBoolean(remoteMedia.getQueryResultProperty("mightContainSubFolders"));

		Map<String, String> properties = new HashMap<>();

		// SOUNDCLOUD and RDIO add service-specific metadata. Any other service yields an empty
		// property map.
		switch(mService) {

			case SOUNDCLOUD:
				properties.put("artist", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("artist"));
				properties.put("title", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("title"));
				properties.put("duration", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("duration"));
				properties.put("bpm", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("bpm"));
				properties.put("key", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("key"));
				properties.put("genre", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("genre"));
				properties.put("id", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("id"));
				properties.put("permalink", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("permalink"));
				properties.put("artworkUrl", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("artworkUrl"));
				properties.put("year", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("year"));
				properties.put("label", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("label"));
				properties.put("dateCreated", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("dateCreated"));

				break;

			case RDIO:
				properties.put("artist", remoteMedia.getQueryResultProperty("artist"));
				properties.put("title", remoteMedia.getQueryResultProperty("title"));
				properties.put("album", remoteMedia.getQueryResultProperty("album"));
				properties.put("albumID", remoteMedia.getQueryResultProperty("albumID"));
				properties.put("duration", remoteMedia.getQueryResultProperty("duration"));
				properties.put("permalink", remoteMedia.getQueryResultProperty("permalink"));
				properties.put("artworkUrl", remoteMedia.getQueryResultProperty("artworkUrl"));
				properties.put("artworkUrl-big", remoteMedia.getQueryResultProperty("artworkUrl-big"));
				properties.put("content_description", remoteMedia.getQueryResultProperty("content_description"));

				break;

			default:
				break;
		}

		// The descriptor is appended in arrival order, so list order follows the order in which
		// the query reports items.
		RemoteMediaDesc remoteMediaDesc = new RemoteMediaDesc(name, downloadID, trackUniqueID, fullpath, mightContainSubItems, mightContainSubFolders, properties);
		mRemoteMediaDescList.add(remoteMediaDesc);
	}
}
