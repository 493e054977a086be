package com.mivorio.dev274283.app265001;

/**
 * Where a playlist's tracks come from. MANUAL lists are built by the app itself.
 */
enum PlaylistSource {
    MANUAL;
}
