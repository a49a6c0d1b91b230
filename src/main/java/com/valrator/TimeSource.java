/*
 * Holds the ready flag, which RateLimiter.prepare sets once a host date arrives, and reads the
 * time from System.currentTimeMillis.
 */
package com.valrator;

/**
 * Tells whether the time host has answered, and reads the time from the system.
 */
class TimeSource {
    static volatile boolean ready = false;

    static boolean isReady() {
        return ready;
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }
}
