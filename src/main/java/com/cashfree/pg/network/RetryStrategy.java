/*
 * Tracks one retry budget. Each errorOccurred call either spends a retry and waits, or marks the
 * budget exhausted and throws.
 */
package com.cashfree.pg.network;

/**
 * Allows BuildConfig.DEFAULT_RETRIES more attempts after the first, with
 * BuildConfig.DEFAULT_WAIT_TIME_IN_MILLI between two attempts. Once they are used up, or the wait
 * is interrupted, errorOccurred throws and shouldRetry answers false from then on.
 */
final class RetryStrategy {
    private int retriesLeft = BuildConfig.DEFAULT_RETRIES;
    /**
     * Set only when errorOccurred throws and never reset, so one instance serves one request.
     */
    private boolean exhausted = false;

    boolean shouldRetry() {
        return !exhausted;
    }

    void errorOccurred() throws Exception {
        if (retriesLeft <= 0) {
            exhausted = true;
            throw new Exception("Retries exhausted");
        }
        // With DEFAULT_RETRIES at 2, for example, the first two failures each wait, and the third
        // failure throws.
        retriesLeft--;
        try {
            Thread.sleep(BuildConfig.DEFAULT_WAIT_TIME_IN_MILLI);
        } catch (InterruptedException e) {
            exhausted = true;
            // Restores the interrupt flag that the sleep cleared, so callers up the stack still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new Exception("Retry interrupted", e);
        }
    }
}
