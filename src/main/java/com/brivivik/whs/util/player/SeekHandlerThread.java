package com.brivivik.whs.util.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * This class is responsible for all the calculation and maintenance of the seek offset, which indicates
 * how many milliseconds the seek bar was modified.
 * The work is done on a handler thread so that the seek bar actions such as increment, decrement
 * or stop return immediately to the caller.
 */
public class SeekHandlerThread extends HandlerThread {

    public static final String TAG = SeekHandlerThread.class.getSimpleName();

    /**
     * Defines the supported operation within the handler thread
     */
    private enum Operation {
        INCREMENT,
        DECREMENT,
        SEEK,
        STOP
    }

    /**
     * Defines the logic implemented within the handler thread. Similar to state pattern.
     */
    private Handler _internalHandler;

    /**
     * Expirationtime is the time used to reset the accumulated offset.
     * If user don't execute an action that modifies the accumulated offset(INCREMENT, DECREMENT, etc)
     * for the amount of time set in this variable, it indicates that there is no need to keep it in the cache
     */
    private int _expirationTimeOut = 0;

    /**
     * Accumulated offset will be kept in this variable. Other parts of the application can retrieve the
     * value of the variable through IOperationListener
     */
    private SynchronizedVariable _offset = new SynchronizedVariable(0);

    /**
     * This no-op default means handleMessage never has to null-check the listener before one is
     * set.
     */
    private IOperationListener _emptyOperationListener = new IOperationListener() {
        @Override
        public void onSeekChanged(int offset) { } //This is a do nothing state

        @Override
        public void onSeekStopped() { } //This is a do nothing state
    };

    /**
     * Listener set by the application that receives the seek results
     */
    private IOperationListener _operationListener = _emptyOperationListener;

    /**
     * All values are in milliseconds. expirationtime is the quiet period after the last increment
     * or decrement before the accumulated offset is reported.
     */
    public SeekHandlerThread(int expirationtime, int incrementInMillis, int decrementInMillis) {
        super("SeekHandlerThread");

        _expirationTimeOut = expirationtime;
        _offset.setIncrementInMillis(incrementInMillis);
        _offset.setDecrementInMillis(decrementInMillis);
    }

    /**
     * Allows external agents to set their own listener to manage operation results
     * @param listener
     */
    public void setOperationListener(IOperationListener listener) {
        // The listener is called on this handler thread, not the caller's, and it must not be
        // null.
        _operationListener = listener;
    }

    @Override
    public void start() {
        // super.start() has to run first because getLooper() waits for the thread's looper.
        // getHandler() returns null until start() has run.
        super.start();

        Looper looper = getLooper();
        _internalHandler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                if(Operation.INCREMENT.ordinal() == msg.what) {
                    Log.d(TAG, "INCREMENT offset=" + _offset.getValue()  + " thread=" + Thread.currentThread().getId());

                    _offset.increment();
                    // Every step queues another SEEK check, so several may be pending at once.
                    // Only the first one that finds the quiet period over fires.
                    _internalHandler.sendMessageDelayed(createSeekMessage(), _expirationTimeOut);
                }
                else if (Operation.DECREMENT.ordinal() == msg.what) {
                    Log.d(TAG, "DECREMENT offset=" + _offset.getValue()  + " thread=" + Thread.currentThread().getId());
                    _offset.decrement();
                    _internalHandler.sendMessageDelayed(createSeekMessage(), _expirationTimeOut);
                }
                else if (Operation.SEEK.ordinal() == msg.what) {
                    Log.d(TAG, "SEEK Can perform seek?= " +
                            (System.currentTimeMillis() - _offset.lastUpdateInMillis() > _expirationTimeOut) );
                    // For example, with a 500 ms timeout and the last update at t=1000, a check at
                    // t=1500 gives 500 > 500, which is false, so it is queued again. A check at
                    // t=2000 fires.
                    if (System.currentTimeMillis() - _offset.lastUpdateInMillis() > _expirationTimeOut) {//Transition to Seek state
                        _operationListener.onSeekChanged(_offset.getValue());

                        // Pending SEEKs are dropped before the reset because the reset sets
                        // lastUpdate to 0. Any SEEK left behind would then pass the check and
                        // report the reset offset.
                        _internalHandler.removeCallbacksAndMessages(null);
                        _offset.reset();
                    } else {
                        _internalHandler.sendMessageDelayed(createSeekMessage(), _expirationTimeOut);
                    }
                }
                else if(Operation.STOP.ordinal() == msg.what) { //Transition to Stop state
                    Log.i(TAG, "STOP current offset=" + _offset.getValue()  + " thread=" + Thread.currentThread().getId());
                    // STOP throws away the accumulated offset, and onSeekChanged is never called
                    // for it.
                    _internalHandler.removeCallbacksAndMessages(null);
                    _operationListener.onSeekStopped();
                    _offset.reset();
                    Log.i(TAG, "STOP offset after reset=" + _offset.getValue()  + " thread=" + Thread.currentThread().getId());
                }
            }
        };
    }

    public Handler getHandler() {
        return _internalHandler;
    }

    /**
     * Post these to getHandler() after start(). The receiver tells messages apart only by ordinal.
     */
    public static Message createIncrementMessage() {
        Message m = new Message();
        m.what = Operation.INCREMENT.ordinal();
        return m;
    }

    public static Message createDecrementMessage() {
        Message m = new Message();
        m.what = Operation.DECREMENT.ordinal();
        return m;
    }

    public static Message createStopMessage() {
        Message m = new Message();
        m.what = Operation.STOP.ordinal();
        return m;
    }

    private Message createSeekMessage() {
        Message m = new Message();
        m.what = Operation.SEEK.ordinal();
        return m;
    }

    public interface IOperationListener {
        public void onSeekChanged(int offset);
        public void onSeekStopped();
    }
}
