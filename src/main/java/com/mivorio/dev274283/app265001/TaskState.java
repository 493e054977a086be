package com.mivorio.dev274283.app265001;

/**
 * Progress of a playlist load, save or build. CANCELLED may be set from another thread.
 */
enum TaskState {
    PENDING,
    RUNNING,
    DONE,
    ERROR,
    CANCELLED;
}
