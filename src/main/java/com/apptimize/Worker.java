/*
 * Wraps a Handler bound to a given Looper. reset drops everything queued on it, which the tests
 * use to cancel delayed posts on both main and background threads.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

public class Worker {
    private final WorkerHandler handler;

    public Worker(Looper looper) {
        handler = new WorkerHandler(looper);
    }

    public WorkerHandler getHandler() {
        return handler;
    }

    public static class WorkerHandler extends Handler {
        WorkerHandler(Looper looper) {
            super(looper);
        }

        /** Removes every pending callback and message. */
        public void reset() {
            removeCallbacksAndMessages(null);
        }
    }
}
