/*
 * Runs the owner's task and then reposts the owner's repeater after intervalMs; the loop stops
 * once the task is null.
 */
package com.mivorio.dev94794.app96303;

final class RepeatingTaskRunnable implements Runnable {
    final RepeatingTask owner;

    RepeatingTaskRunnable(RepeatingTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.task == null) return;
        owner.task.run();
        owner.handler.postDelayed(owner.repeater, owner.intervalMs);
    }
}
