/*
 * Holds a task, a Handler bound to the constructing thread's Looper, and a repeater that reruns
 * the task every intervalMs, 500 ms by default.
 */
package com.mivorio.dev94794.app96303;

import android.os.Handler;

public final class RepeatingTask {
    Runnable task;
    Runnable repeater;
    Handler handler;

    boolean enabled;

    int intervalMs = 500;

    public RepeatingTask(Runnable runnable) {
        if (runnable != null) {
            task = runnable;
            repeater = new RepeatingTaskRunnable(this);
        }
        handler = new Handler();
    }
}
