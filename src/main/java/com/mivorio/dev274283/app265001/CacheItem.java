/*
 * Holds one URL's cache record in four final fields, filled either from a CacheItemBuilder or from
 * a Parcel and written back by writeToParcel. The two Parcel methods must agree on field order.
 * One shared record with state NONE is built once when the class loads and is returned by empty().
 */
package com.mivorio.dev274283.app265001;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable cache record of one URL: its state, its stored playback position (progress), whether
 * its file is cached, and its file path. Changed through CacheItemBuilder.
 */
public final class CacheItem implements Parcelable {
    public static final Parcelable.Creator<CacheItem> CREATOR = new CacheItemCreator();
    private static final CacheItem EMPTY;
    static {
        CacheItemBuilder builder = new CacheItemBuilder();
        builder.state = CacheState.NONE;
        EMPTY = builder.build();
    }

    final CacheState state;
    final String path;
    final boolean cached;
    final int progress;

    CacheItem(CacheItemBuilder builder) {
        this.state = builder.state;
        this.path = builder.path;
        this.cached = builder.cached;
        this.progress = builder.progress;
    }

    /**
     * Reads in the exact order writeToParcel writes: state name, path, cached as 1 or 0, then
     * progress. Reordering either side makes unparcelled fields swap.
     */
    CacheItem(Parcel parcel) {
        this.state = CacheState.valueOf(parcel.readString());
        this.path = parcel.readString();
        this.cached = parcel.readInt() != 0;
        this.progress = parcel.readInt();
    }

    static CacheItem empty() {
        return EMPTY;
    }

    CacheState getState() {
        return state;
    }

    boolean isCached() {
        return cached;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state.name());
        dest.writeString(path);
        dest.writeInt(cached ? 1 : 0);
        dest.writeInt(progress);
    }
}
