package com.mivorio.dev274283.app265001;

/**
 * How Play starts an uncached remote episode: stream it, or download it and play the file. The
 * names are the entry values of the DEFAULT_PLAY_MODE preference.
 */
enum PlayMode {
    STREAM,
    DOWNLOAD;
}
