/*
 * Wraps the system AudioManager to request and abandon music-stream audio focus, using this object
 * as the focus listener. It turns each focus change into a call on the AudioFocusCallback: a gain
 * or one of two kinds of loss.
 */
package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback listener;

    public AudioFocusHelper(Context context, AudioFocusCallback callback) {
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = callback;
    }

    public final boolean abandonFocus() {
        // The system matches the focus request by listener, so this must be called on the same
        // instance that called requestFocus.
        return this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * durationHint is one of AudioManager's AUDIOFOCUS_GAIN constants. The method returns true
     * only if focus is granted right away.
     */
    public final boolean requestFocus(int durationHint) {
        return this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // With no listener set, every focus change is ignored.
        if (this.listener != null) {
            switch(focusChange) {
                // A transient loss may still allow lowering volume; other losses need playback
                // paused.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    this.listener.onFocusLost(true);
                    return;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    this.listener.onFocusLost(false);
                    return;
                // Transient gains, NONE and any unknown codes all reach this return. Only a plain
                // AUDIOFOCUS_GAIN calls onFocusGained.
                case AudioManager.AUDIOFOCUS_NONE:
                default:
                    return;
                case AudioManager.AUDIOFOCUS_GAIN:
                    this.listener.onFocusGained();
            }
        }
    }
}
