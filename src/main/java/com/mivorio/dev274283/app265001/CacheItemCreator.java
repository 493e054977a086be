/*
 * Parcelable.Creator that rebuilds a CacheItem through CacheItem's Parcel constructor and
 * allocates typed CacheItem arrays for the framework.
 */
package com.mivorio.dev274283.app265001;

import android.os.Parcel;
import android.os.Parcelable;

final class CacheItemCreator implements Parcelable.Creator<CacheItem> {
    CacheItemCreator() {
    }

    @Override
    public final CacheItem createFromParcel(Parcel parcel) {
        return new CacheItem(parcel);
    }

    @Override
    public final CacheItem[] newArray(int size) {
        return new CacheItem[size];
    }
}
