/*
 * Holds one track's metadata in public fields and passes it between components as a Parcelable.
 * writeToParcel writes every field in a fixed order, the Parcel constructor reads them back in
 * that same order, and CREATOR rebuilds single instances and arrays. Identity rests only on
 * mvUniqueId and filePath, so two objects with different titles, Bpm or queue index still compare
 * equal and hash alike.
 */
package com.evlevan.common.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A track as the decks, the queue and the collection see it.
 */
public class MediaInfo implements Parcelable {

    /** Row id in the table the media comes from */
    public long Id = -1;
    public String mvUniqueId;
    public String filePath;
    public String title;
    public String artist;
    public String album;
    public String artworkPath;
    public String Key;
    public float Bpm;
    public double durationMs;
    /** 0 = local file, 1 = recorded mix, 2 = Rdio stream, 3 = remote track */
    public int sourceType;
    public int transitionId;
    /** Position of the media in the queue */
    public int tmpQueueIndex = -1;

    public MediaInfo() {
    }

    /**
     * Reads must follow writeToParcel's order exactly. A field added on only one side shifts every
     * later value; for example, Bpm would then be read from the bytes written for Key. The -1
     * defaults of Id and tmpQueueIndex are overwritten here.
     */
    protected MediaInfo(Parcel in) {
        Id = in.readLong();
        mvUniqueId = in.readString();
        filePath = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        artworkPath = in.readString();
        Key = in.readString();
        Bpm = in.readFloat();
        durationMs = in.readDouble();
        sourceType = in.readInt();
        transitionId = in.readInt();
        tmpQueueIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added to the class must be written here and read at the same step in the
        // Parcel constructor.
        dest.writeLong(Id);
        dest.writeString(mvUniqueId);
        dest.writeString(filePath);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(artworkPath);
        dest.writeString(Key);
        dest.writeFloat(Bpm);
        dest.writeDouble(durationMs);
        dest.writeInt(sourceType);
        dest.writeInt(transitionId);
        dest.writeInt(tmpQueueIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    /** Two media are the same track when their unique id and their path are the same */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof MediaInfo))
            return false;
        MediaInfo other = (MediaInfo) o;
        // TextUtils.equals counts two nulls as equal, so two media with neither an id nor a path
        // are the same track.
        return TextUtils.equals(mvUniqueId, other.mvUniqueId) && TextUtils.equals(filePath, other.filePath);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, and a null field adds 0, so equal media always hash
        // alike. For example, both fields null gives 0.
        return (mvUniqueId == null ? 0 : mvUniqueId.hashCode()) * 31 + (filePath == null ? 0 : filePath.hashCode());
    }
}
