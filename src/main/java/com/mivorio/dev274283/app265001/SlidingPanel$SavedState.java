package com.mivorio.dev274283.app265001;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {
    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    
    int value;

    private SlidingPanel$SavedState(Parcel source) {
        super(source);
        // The field is read after the parent's state, the same order writeToParcel writes it in.
        this.value = source.readInt();
    }

    /**
     * The byte argument is ignored and only gives a second signature.
     */
    SlidingPanel$SavedState(Parcel parcel, byte b) {
        this(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after the super call so the order matches the parcel constructor.
        dest.writeInt(this.value);
    }
}
