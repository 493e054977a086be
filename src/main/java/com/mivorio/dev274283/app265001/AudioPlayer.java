package com.mivorio.dev274283.app265001;

import android.media.MediaPlayer;

/**
 * AudioService's MediaPlayer, knowing whether its source can seek (a live stream cannot).
 */
final class AudioPlayer extends MediaPlayer {
    private final boolean seekable;

    AudioPlayer(boolean seekable) {
        this.seekable = seekable;
    }

    boolean supports(MediaAction action) {
        return action != MediaAction.SEEK_TO || seekable;
    }
}
