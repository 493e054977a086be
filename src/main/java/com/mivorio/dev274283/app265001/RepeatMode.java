package com.mivorio.dev274283.app265001;

/**
 * What happens when a track completes. The names are stored in preferences.
 */
enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS;
}
