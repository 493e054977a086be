/*
 * Runs the owner's task and then reposts the owner's repeater after intervalMs. Once posted, it
 * repeats until the task is null or the callbacks are removed.
 */
package com.mivorio.dev274283.app265001;

final class RepeatingTaskRunner implements Runnable {
    final RepeatingTask owner;

    RepeatingTaskRunner(RepeatingTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.task != null) {
            this.owner.task.run();
            this.owner.handler.postDelayed(this.owner.repeater, (long)this.owner.intervalMs);
        }

    }
}
