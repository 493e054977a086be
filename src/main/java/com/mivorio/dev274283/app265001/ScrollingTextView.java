/*
 * TextView that keeps marquee text scrolling without real focus. It always claims to be focused
 * and passes only focus gains to the superclass.
 */
package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/** TextView that always reports itself as focused so that marquee text keeps scrolling. **/
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context){
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * TextView runs its marquee only while focused, so always answering true keeps it running.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus losses are dropped, so the view never reacts to losing focus.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
