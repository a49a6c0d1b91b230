/*
 * Runnable that clears the owning RateLimiter's busy flag when it runs.
 */
package com.valrator;

class ResetFlagTaskA implements Runnable {
    final RateLimiter owner;

    ResetFlagTaskA(RateLimiter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.busy = false;
    }
}
