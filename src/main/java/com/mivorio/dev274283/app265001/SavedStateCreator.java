/*
 * All field reading is left to SlidingPanel.SavedState's Parcel constructor; this creator only
 * supplies the entry points that Parcelable restoring calls.
 */
package com.mivorio.dev274283.app265001;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable factory that recreates SlidingPanel's SavedState from a Parcel.
 */
final class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {
    SavedStateCreator() {
    }

    @Override
    public final SlidingPanel.SavedState createFromParcel(Parcel parcel) {
        return new SlidingPanel.SavedState(parcel);
    }

    @Override
    public final SlidingPanel.SavedState[] newArray(int size) {
        return new SlidingPanel.SavedState[size];
    }
}
