/*
 * Runnable that runs action directly when TimeSource reports ready. Otherwise it derives a time
 * offset, passes it to the RateLimiter's update and then runs fallback.
 */
package com.valrator;

import android.content.Context;

import com.valrator.overdrillgroundminer.Runable;

class TimedRunnable implements Runnable {
    static Object lastRunner = null;
    final RateLimiter owner;
    final Runnable action;
    final Context context;
    final Runnable fallback;

    TimedRunnable(RateLimiter owner, Runnable action, Context context, Runnable fallback) {
        this.owner = owner;
        this.action = action;
        this.context = context;
        this.fallback = fallback;
    }

    @Override
    public void run() {
        if (TimeSource.isReady()) {
            action.run();
            return;
        }
        long currentElapsedTime = ContextClock.getTime(this.context);
        long currentTimeFromSys = TimeSource.currentTime();
        long baseTime = owner.getBaseTime();
        Runable.pull("run");
        lastRunner = this;
        // Subtracts the time elapsed since the base from the system time. For example, a system
        // time of 5000, an elapsed time of 1200 and a base of 200 give 5000 - 1000 = 4000.
        long offset = currentTimeFromSys - (currentElapsedTime - baseTime);
        owner.update(context, offset, false);
        fallback.run();
    }
}
