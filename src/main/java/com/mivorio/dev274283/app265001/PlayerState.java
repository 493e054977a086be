/*
 * Four playback states: Stopped, Preparing, Playing and Paused.
 */
package com.mivorio.dev274283.app265001;

enum PlayerState {
    Stopped,
    Preparing,
    Playing,
    Paused;
}
