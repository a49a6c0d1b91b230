/*
 * Thread that calls the RateLimiter's prepare and then the optional task. Any Exception from
 * either is logged with the decoded message, and then the optional onError callback runs.
 */
package com.valrator;

import com.valrator.overdrillgroundminer.Runable;

class SafeRunThread extends Thread {
    static Object lastThread = null;
    final RateLimiter owner;
    final Runnable task;
    final Runnable onError;

    SafeRunThread(RateLimiter owner, Runnable task, Runnable onError) {
        this.owner = owner;
        this.task = task;
        this.onError = onError;
    }

    @Override
    public void run() {
        try {
            // prepare runs first, so if it throws, the task is skipped.
            this.owner.prepare();
            if (this.task != null) {
                this.task.run();
            }
        } catch (Exception exception) {
            lastThread = this;
            Runable.pull("run");
            Logger.logError(
                    LibLoader.decodeSegments(1,
                            LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{81, 118, 71, 50, 70, 117,
                            74, 51, 81, 103, 99, 109, 86, 120, 100, 87, 86, 122, 100, 67, 66, 111, 98, 51, 78, 48, 76,
                            103, 61, 61})})),
                    exception);
            if (this.onError != null) {
                this.onError.run();
            }
        }
    }
}
