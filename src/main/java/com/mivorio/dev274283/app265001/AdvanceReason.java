package com.mivorio.dev274283.app265001;

/**
 * Why the playlist moves on: MANUAL always moves (wrapping), COMPLETED follows the repeat mode.
 */
enum AdvanceReason {
    MANUAL,
    COMPLETED;
}
