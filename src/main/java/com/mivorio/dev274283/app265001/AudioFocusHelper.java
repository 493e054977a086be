package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.media.AudioManager;

/**
 * Bridges system audio-focus changes to an AudioFocusCallback; a null callback makes focus changes
 * no-ops.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback listener;

    public AudioFocusHelper(Context context, AudioFocusCallback callback) {
        this.audioManager = (AudioManager)context.getSystemService("audio");
        this.listener = callback;
    }

    public final boolean abandonFocus() {
        int result = this.audioManager.abandonAudioFocus(this);
        return 1 == result;
    }

    public final boolean requestFocus(int durationHint) {
        // Stream 3 is AudioManager.STREAM_MUSIC. The result 1 means AUDIOFOCUS_REQUEST_GRANTED.
        int result = this.audioManager.requestAudioFocus(this, 3, durationHint);
        return 1 == result;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (this.listener != null) {
            switch(focusChange) {
                // -3 is a transient loss that still allows lowering volume. -2 and -1 are
                // transient and permanent losses that need playback paused.
                case -3:
                    this.listener.onFocusLost(true);
                    return;
                case -2:
                case -1:
                    this.listener.onFocusLost(false);
                    return;
                case 0:
                default:
                    return;
                case 1:
                    this.listener.onFocusGained();
            }
        }
    }
}
