package com.valrator;

import android.content.Context;

import com.valrator.overdrillgroundminer.Runable;

class TimedRunnable implements Runnable {
    static Object lastRunner = null;
    final RateLimiter owner;
    final Runnable action;
    final Context context;
    final Runnable fallback;

    TimedRunnable(RateLimiter limiter, Runnable runnable, Context context, Runnable runnable2) {
        this.owner = limiter;
        this.action = runnable;
        this.context = context;
        this.fallback = runnable2;
    }

    @Override
    public void run() {
        // Once the time source is ready, only action runs.
        if (TimeSource.isReady()) {
            action.run();
            return;
        }
        long currentElapsedTime = ContextClock.getTime(this.context);
        long currentTimeFromSys = TimeSource.currentTime();
        long aiElapsedTime = owner.getBaseTime();
        Runable.pull("run");
        lastRunner = this;
        // For example, system time 5000, elapsed 300 and base 100 give 5000 - (300 - 100) = 4800.
        long offset = currentTimeFromSys - (currentElapsedTime - aiElapsedTime);
        owner.update(context, offset, false);
        fallback.run();
    }
}
