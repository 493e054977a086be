package com.mivorio.dev274283.app265001;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable cache record of one URL: kind is its state, index its stored playback position,
 * local whether its file is cached, path its file path. Changed through CacheItemBuilder.
 */
public final class CacheItem implements Parcelable {
    public static final Parcelable.Creator<CacheItem> CREATOR = new CacheItemCreator();
    private static final CacheItem EMPTY;
    static {
        CacheItemBuilder builder = new CacheItemBuilder();
        builder.kind = CacheState.NONE;
        EMPTY = builder.build();
    }

    final CacheState kind;
    final String path;
    final boolean local;
    final int index;

    CacheItem(CacheItemBuilder builder, byte unused) {
        this.kind = builder.kind;
        this.path = builder.path;
        this.local = builder.local;
        this.index = builder.index;
    }

    CacheItem(Parcel parcel, byte unused) {
        this.kind = CacheState.valueOf(parcel.readString());
        this.path = parcel.readString();
        this.local = parcel.readInt() != 0;
        this.index = parcel.readInt();
    }

    static CacheItem empty() {
        return EMPTY;
    }

    CacheState getState() {
        return kind;
    }

    boolean isCached() {
        return local;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(kind.name());
        dest.writeString(path);
        dest.writeInt(local ? 1 : 0);
        dest.writeInt(index);
    }
}
