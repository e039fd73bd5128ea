/*
 * Contract for retry timing: timeout, maximum and current retry count, reset, and the next
 * interval, with three fallback modes.
 */
package com.brivivik.whs.util.network;

public interface IURLRetryPolicy {
    /**
     * 0x80000000 is Integer.MIN_VALUE, below any real count.
     */
    public static final int URLRetryPolicyNoRetries = 0x80000000;

    public enum URLRetryFallbackPolicy {
        URLRetryFallbackNone,
        URLRetryFallbackLinear,
        URLRetryFallbackGeometric
    };

    public int getTimeout();
    public int getMaximumRetryCount();

    public int reset();
    public int getCurrentRetryCount();
    public int getNextRetryInterval(boolean shouldIncrementIfUnchanged);
}
