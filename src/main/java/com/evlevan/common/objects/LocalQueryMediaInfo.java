/*
 * Carries the parts of a ContentResolver query between components as a Parcelable. It writes the
 * URI, column array, selection, selection arguments and sort order in one fixed order and reads
 * them back in the same order.
 */
package com.evlevan.common.objects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A query that selects a track list: its content URI, columns, selection with its arguments and
 * sort order.
 */
public class LocalQueryMediaInfo implements Parcelable {

    public Uri contentMediaUri;
    public String[] columnNames;
    public String selectionAndFilterStr;
    public String[] selectionAndFilterArgs;
    public String sortOrder;

    public LocalQueryMediaInfo() {
    }

    protected LocalQueryMediaInfo(Parcel in) {
        // The Uri is read with its own class loader, and each read here must match writeToParcel
        // field by field.
        contentMediaUri = in.readParcelable(Uri.class.getClassLoader());
        // Pairs with writeStringArray in writeToParcel; the same holds for the selection arguments
        // two lines below.
        columnNames = in.createStringArray();
        selectionAndFilterStr = in.readString();
        selectionAndFilterArgs = in.createStringArray();
        sortOrder = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are passed on to the Uri's own writeToParcel.
        dest.writeParcelable(contentMediaUri, flags);
        dest.writeStringArray(columnNames);
        dest.writeString(selectionAndFilterStr);
        dest.writeStringArray(selectionAndFilterArgs);
        dest.writeString(sortOrder);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocalQueryMediaInfo> CREATOR = new Creator<LocalQueryMediaInfo>() {
        @Override
        public LocalQueryMediaInfo createFromParcel(Parcel in) {
            return new LocalQueryMediaInfo(in);
        }

        @Override
        public LocalQueryMediaInfo[] newArray(int size) {
            return new LocalQueryMediaInfo[size];
        }
    };
}
