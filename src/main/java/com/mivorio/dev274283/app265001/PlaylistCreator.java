/*
 * createFromParcel hands the whole parcel to Playlist's own constructor, which must read the
 * fields in the order Playlist wrote them.
 */
package com.mivorio.dev274283.app265001;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable factory that recreates Playlist instances from a Parcel.
 */
final class PlaylistCreator implements Parcelable.Creator<Playlist> {
    PlaylistCreator() {
    }

    @Override
    public final Playlist createFromParcel(Parcel parcel) {
        return new Playlist(parcel);
    }

    @Override
    public final Playlist[] newArray(int size) {
        // Only allocates the array; every slot starts null.
        return new Playlist[size];
    }
}
