/*
 * Playback order of a playlist; PlaylistCache stores it by constant name.
 */
package com.mivorio.dev274283.app265001;

enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE;
}
