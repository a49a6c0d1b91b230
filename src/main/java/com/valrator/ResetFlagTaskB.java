/*
 * Runnable that clears the owning RateLimiter's busy flag when it runs.
 */
package com.valrator;

class ResetFlagTaskB implements Runnable {
    final RateLimiter owner;

    ResetFlagTaskB(RateLimiter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.busy = false;
    }
}
