/*
 * A LinearLayout that reads a duration from its XML attributes and loads a fade animation when it
 * is built. It also defines a saved-state type that writes one int into the parcel after the base
 * view state.
 */
package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    
    private int duration = 300;
    private boolean open = false;
    private Animation animation = null;

    Animation.AnimationListener animationListener = new PanelAnimationListener(this);
    
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Attributes resolve with no default style, and the duration falls back to 300 when unset.
        // The TypedArray must be recycled once the value is read, because it returns to the
        // framework's pool.
        TypedArray attrValues = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = attrValues.getInt(R.styleable.SlidingPanel_duration, 300);
        attrValues.recycle();
        
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();
        
        int value;

        /**
         * Reads the int after the base state, matching the order writeToParcel writes them, so
         * swapping either side would misread the parcel.
         */
        SavedState(Parcel source) {
            super(source);
            this.value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.value);
        }
    }
}
