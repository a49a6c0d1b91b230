/*
 * Keeps a wall-clock estimate tied to the elapsed clock reading taken at construction. check
 * starts one SafeRunThread, which goes through TimedRunnable to the host request in prepare. When
 * the host sends a Date header, prepare stores it rebased to baseTime and sets TimeSource.ready.
 * The volatile busy flag stops checks from overlapping, and callers poll it until it turns false
 * before they read offset and fromHost, as the tests do.
 */
package com.valrator;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the time host for the wall-clock time, one check at a time. offset is the wall-clock time
 * at the base time; fromHost tells whether the host gave it.
 */
class RateLimiter {
    volatile boolean busy = false;
    final Context context;
    final String host;
    final long baseTime;
    long offset;
    boolean fromHost;

    RateLimiter(Context context, String host) {
        this.context = context;
        this.host = host;
        // Taken once, so every later offset refers back to this single elapsed instant.
        this.baseTime = ContextClock.getTime(context);
    }

    long getBaseTime() {
        return baseTime;
    }

    void update(Context context, long offset, boolean fromHost) {
        this.offset = offset;
        this.fromHost = fromHost;
    }

    /**
     * Starts a check unless one is running. Each way out of it clears busy.
     */
    void check() {
        if (busy) {
            return;
        }
        busy = true;
        new SafeRunThread(this, new TimedRunnable(this, new ResetFlagTaskA(this), context,
                new ResetFlagTaskB(this)), new ResetFlagTaskA(this)).start();
    }

    /**
     * Takes the time from the host's Date header, when it sends one. A host that can't be reached
     * throws.
     */
    void prepare() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host).openConnection();
        try {
            connection.getResponseCode();
            long date = connection.getDate();
            // getDate returns 0 when the response has no Date header; in that case prepare leaves
            // offset, fromHost and TimeSource.ready untouched.
            if (date != 0) {
                // Rebases the date to baseTime: built at elapsed 1,000 and answered at elapsed
                // 6,000 with a Date of 1,700,000,005,000, the stored offset is 1,700,000,000,000.
                update(context, date - (ContextClock.getTime(context) - baseTime), true);
                TimeSource.ready = true;
            }
        } finally {
            // Runs even when getResponseCode throws, so the connection is released before the
            // exception leaves prepare.
            connection.disconnect();
        }
    }
}
