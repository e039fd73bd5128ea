/*
 * An integer accumulator with configurable increment and decrement steps. Every method is
 * synchronized on the instance, so one thread can update it while another reads it. Each step
 * records the current wall-clock time, and reset restores the constructor value and sets that time
 * to zero. For example, starting at 0 with steps of 10000 and 5000, increment, increment,
 * decrement gives 15000.
 */
package com.brivivik.whs.util.player;

public class SynchronizedVariable {
    private int _initialValue;
    private int _value;
    private int _incrementInMillis = 0;
    private int _decrementInMillis = 0;
    private long _lastUpdateInMillis = 0L;

    public SynchronizedVariable(int value) {
        this._initialValue = value;
        this._value = value;
    }

    public  synchronized void setIncrementInMillis(int incrementInMillis) {
        this._incrementInMillis = incrementInMillis;
    }

    public synchronized void setDecrementInMillis(int decrementInMillis) {
        this._decrementInMillis = decrementInMillis;
    }

    public synchronized void increment() {
        this._value += _incrementInMillis;
        this._lastUpdateInMillis = System.currentTimeMillis();
    }

    public synchronized void decrement() {
        this._value -= _decrementInMillis;
        this._lastUpdateInMillis = System.currentTimeMillis();
    }

    public synchronized void reset() {
        this._value = _initialValue;
        // With a zero timestamp, any check of elapsed time since the last update sees a very large
        // gap.
        this._lastUpdateInMillis = 0L;
    }

    public synchronized int getValue() {
        return this._value;
    }

    public synchronized long lastUpdateInMillis() {
        return _lastUpdateInMillis;
    }
}
