/*
 * Wraps an AsyncTimer whose expiry passes the current expiration time to the registered
 * TimeExpiredEvent handler. Callers set the handler, and optionally the time, before start; stop
 * cancels the countdown and reset hands off to the timer's own reset.
 */
package com.brivivik.whs.player;

import android.util.Log;

import com.brivivik.whs.views.player.AsyncTimer;

public class OperationProgressTimer {
    private static final String TAG = "OperationProgressTimer";
    private AsyncTimer _asyncTimer = null;
    private TimeExpiredEvent _timeExpiredEvent;
    private int _expirationTime = 10000;

    public OperationProgressTimer() {
        _asyncTimer = new AsyncTimer() {
            @Override
            public void onTimerExpired() {
                Log.i(TAG, "onTimerExpired: " + _expirationTime);
                // The handler is not checked, so setOnTimeExpired must have been called before the
                // timer can expire.
                _timeExpiredEvent.onTimeExpired(_expirationTime);
            }
        };
    }

    public void start() {
        Log.i(TAG, "start");
        _asyncTimer.start(_expirationTime);
    }

    public void reset() {
        Log.i(TAG, "reset");
        _asyncTimer.reset();
    }

    public void stop() {
        Log.i(TAG, "stop");
        _asyncTimer.cancel();
    }

    public void setOnTimeExpired(TimeExpiredEvent eventHandler) {
        _timeExpiredEvent = eventHandler;
    }

    /**
     * Read again on expiry, so changing it after start can make the reported value differ from the
     * one start passed.
     */
    public void setExpirationTime(int expirationTime) {
        _expirationTime = expirationTime;
    }
}
