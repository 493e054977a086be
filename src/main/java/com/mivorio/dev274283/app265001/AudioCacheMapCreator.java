/*
 * Reverses AudioCacheMap.writeToParcel. It reads the item count, then for each item the URL key
 * and a CacheItem, and writes them straight into the map's package-private items field. The result
 * has no listener set.
 */
package com.mivorio.dev274283.app265001;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable factory that recreates an AudioCacheMap, item by item, from a Parcel.
 */
final class AudioCacheMapCreator implements Parcelable.Creator<AudioCacheMap> {
    AudioCacheMapCreator() {
    }

    @Override
    public final AudioCacheMap createFromParcel(Parcel parcel) {
        AudioCacheMap map = new AudioCacheMap();
        int count = parcel.readInt();
        for (int i = 0; i < count; i++) {
            String id = parcel.readString();
            // CacheItem's class loader is passed so that the parcel can find that class's CREATOR.
            map.items.put(id, (CacheItem) parcel.readParcelable(CacheItem.class.getClassLoader()));
        }
        return map;
    }

    @Override
    public final AudioCacheMap[] newArray(int size) {
        return new AudioCacheMap[size];
    }
}
