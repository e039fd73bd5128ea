/*
 * An abstract countdown timer that runs on its own thread and sleeps one granularity step per
 * tick. It calls onTimerTick on each step, then calls onTimerExpired once the tick count reaches
 * elapsed divided by granularity, unless it was cancelled. One Runner is held at a time. start
 * launches a new thread, or restarts the live one in place with new settings. When the thread
 * ends, it clears the reference under the timer's monitor, which start also holds. Subclasses must
 * supply onTimerExpired and may override the other hooks.
 */
package com.brivivik.whs.views.player;

public abstract class AsyncTimer{

	/** millisecond granularity */
    public static final int GRANULARITY_SECOND = 1000;

    private Runner _runner;

    private class Runner extends Thread {
        private volatile int _granularity = AsyncTimer.GRANULARITY_SECOND;
        private volatile int _ellapsedTime = 0;
        private volatile int _ticks = 0;
        private volatile boolean _isCancelled = false;
        /**
         * Written in keepRunning under the timer's monitor. start reads it to tell whether the
         * runner has already decided to stop and cannot be reused.
         */
        private boolean _isEnding = false;

        public Runner(final int granularity, final int ellapsedTime) {
        	setName(Runner.class.toString());
        	_granularity = granularity;
            _ellapsedTime = ellapsedTime;
        }

        @Override
        public void run() {
            // Example: granularity 1000 and elapsed 5000 give 5 ticks, numbered 0 to 4, then
            // expiry after about 5 seconds. Integer division means an elapsed time shorter than
            // the granularity gives no ticks and immediate expiry.
            while( keepRunning() ) {
                try {
                    // An interrupted sleep is only printed and the loop carries on, so that tick
                    // fires early.
                    sleep(_granularity);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                onTimerTick(_ticks);
                _ticks ++;
            }

            // A cancelled runner leaves at the next keepRunning check, after its current sleep,
            // and no hook runs.
            if( !_isCancelled ) {
                onTimerExpired();
            }
            
            synchronized (AsyncTimer.this) {
                // Clears the reference only if it still points at this thread, so a newer runner
                // stored by start is kept.
                if (AsyncTimer.this._runner == this) {
                    AsyncTimer.this._runner = null;
                }
            }
        }

        private boolean keepRunning() {
            synchronized (AsyncTimer.this) {
                _isEnding = !(_ticks < (_ellapsedTime / _granularity) && !_isCancelled);
                return !_isEnding;
            }
        }

        /**
         * The argument is ignored and only the flag is set.
         */
        public void cancel(boolean may){
            _isCancelled = true;
        }

        public boolean isCancelled() {
            return _isCancelled;
        }

        /**
         * onTimerReset runs on the caller's thread, and then the count starts again from zero,
         * lengthening the current run.
         */
        private void reset(){
            onTimerReset();
            _ticks = 0;
        }
        
        private void restart(final int granularity, final int ellapsedTime) {
        	_granularity = granularity;
            _ellapsedTime = ellapsedTime;

            _isCancelled = false;
            _ticks = 0;
		}
    }

    public void start(final int ellapsedTime) {
    	start(AsyncTimer.GRANULARITY_SECOND, ellapsedTime);
    }
    
    public synchronized void start(final int granularity, final int ellapsedTime) {
    	// A runner that has decided to end cannot be revived, so a fresh thread is created.
    	if (_runner == null || _runner._isEnding) {
            _runner = new Runner(granularity, ellapsedTime);
            _runner.start();
        }    	
    	else {
    		// While a runner is still counting, its thread is reused: it gets the new settings, the count
    		// goes back to 0 and the cancelled flag is cleared.
    		_runner.restart(granularity, ellapsedTime);
    	}
    }

    public void reset() {
        if(_runner != null) {
            _runner.reset();
        }
    }
    
    public void cancel() {
        if(_runner != null) {
            _runner.cancel( true );
        }
    }
	
    /**
     * Returns false when there is no runner, including after a finished runner has cleared itself.
     */
    public boolean isCancelled() {
    	boolean isCancelled = false;
    	
        if(_runner != null) {
            isCancelled = _runner.isCancelled();
        }
    	
    	return isCancelled;
    }

    public abstract void onTimerExpired();

    public void onTimerReset() {}
    public void onTimerTick(int tick) {}
    public void onTimerCancelled() {}

}
