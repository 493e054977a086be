/*
 * Callback for focus changes; canDuck is true only for transient can-duck losses.
 */
package com.mivorio.dev274283.app265001;

public interface AudioFocusCallback {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
