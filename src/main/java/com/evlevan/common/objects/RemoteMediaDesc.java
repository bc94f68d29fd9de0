/*
 * Immutable description of one item from a remote source, either a track or a folder to browse
 * further. The constructor stores every value and the getters hand them back; extra per-item
 * attributes are looked up by key.
 */
package com.evlevan.common.objects;

import java.util.Map;

/**
 * An item of a remote service: a track, or a folder that may hold more items.
 */
public class RemoteMediaDesc {

    private final String name;
    private final String downloadID;
    private final String trackUniqueID;
    private final String fullpath;
    /**
     * Both flags are hints: true says the item is worth opening, not that it has children.
     */
    private final boolean mightContainSubItems;
    private final boolean mightContainSubFolders;
    /**
     * Stored as given, not copied, so later changes the caller makes to the map show through
     * getProperty.
     */
    private final Map<String, String> properties;

    public RemoteMediaDesc(String name, String downloadID, String trackUniqueID, String fullpath,
                           boolean mightContainSubItems, boolean mightContainSubFolders, Map<String, String> properties) {
        this.name = name;
        this.downloadID = downloadID;
        this.trackUniqueID = trackUniqueID;
        this.fullpath = fullpath;
        this.mightContainSubItems = mightContainSubItems;
        this.mightContainSubFolders = mightContainSubFolders;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public String getDownloadID() {
        return downloadID;
    }

    public String getTrackUniqueID() {
        return trackUniqueID;
    }

    public String getFullpath() {
        return fullpath;
    }

    public boolean mightContainSubItems() {
        return mightContainSubItems;
    }

    public boolean mightContainSubFolders() {
        return mightContainSubFolders;
    }

    public String getProperty(String key) {
        // Returns null for an absent key. The map must not be null, or this throws
        // NullPointerException.
        return properties.get(key);
    }
}
