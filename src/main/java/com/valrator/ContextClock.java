/*
 * Returns SystemClock.elapsedRealtime and ignores the context passed in; RateLimiter uses this
 * value as the base its offsets are measured from.
 */
package com.valrator;

import android.content.Context;
import android.os.SystemClock;

/**
 * The elapsed clock, which keeps counting while the device sleeps.
 */
class ContextClock {
    static long getTime(Context context) {
        return SystemClock.elapsedRealtime();
    }
}
