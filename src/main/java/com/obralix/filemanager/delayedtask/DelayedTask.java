/*
 * Runs the given Runnable once, 10000 ms after schedule(), on the Handler created for the
 * constructing thread; cancel() removes any pending run.
 */
package com.obralix.filemanager.delayedtask;

import android.os.Handler;

public class DelayedTask {
    private Handler handler;
    private Runnable task;
    private int delayMillis;

    public DelayedTask(Runnable task) {
        handler = new Handler();
        this.task = task;
        this.delayMillis = 10000;
    }

    public void schedule() {
        handler.postDelayed(task, delayMillis);
    }

    public void cancel() {
        handler.removeCallbacks(task);
    }
}
