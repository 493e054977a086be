package com.mivorio.dev274283.app265001;

/**
 * Player actions that not every source allows; a live stream cannot seek.
 */
enum MediaAction {
    SEEK_TO;
}
