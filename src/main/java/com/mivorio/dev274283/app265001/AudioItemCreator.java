/*
 * Parcelable.Creator that rebuilds an AudioItem through AudioItem's Parcel constructor and
 * allocates typed AudioItem arrays when the framework asks for them.
 */
package com.mivorio.dev274283.app265001;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioItemCreator implements Parcelable.Creator<AudioItem> {
    AudioItemCreator() {
    }

    @Override
    public final AudioItem createFromParcel(Parcel parcel) {
        return new AudioItem(parcel);
    }

    @Override
    public final AudioItem[] newArray(int size) {
        return new AudioItem[size];
    }
}
