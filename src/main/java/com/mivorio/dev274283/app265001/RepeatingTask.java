/*
 * Holds a task, a 500 ms interval and a Handler. Its repeater, a RepeatingTaskRunner, runs the
 * task and then reposts itself after intervalMs.
 */
package com.mivorio.dev274283.app265001;

import android.os.Handler;

public final class RepeatingTask {
    Handler handler;
    int intervalMs;
    boolean running;
    Runnable repeater;
    Runnable task;

    public RepeatingTask(Runnable task) {
        this.intervalMs = 500;
        // With a null task, both task and repeater stay null.
        if (task != null) {
            this.task = task;
            this.repeater = new RepeatingTaskRunner(this);
        }

        // Binds to the Looper of the constructing thread, which is where the task later runs.
        this.handler = new Handler();
    }
}
