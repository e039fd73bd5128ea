/*
 * Wraps an AsyncTimer whose expiry increments an update counter and broadcasts an
 * "update_item_miniguide" intent through the application. resetTimer cancels any current timer and
 * starts a fresh one. After cancelTimer, initTimer does nothing until resetTimer creates a new
 * timer.
 */
package com.brivivik.whs.views.player;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;

public class ControllerTimer {
	
	protected static final String TAG = ControllerTimer.class.getSimpleName();
			
	protected static final int TIME_TO_REFRESH_ITEM = 2;
	
	/**
	 * Counts expiries. It is incremented on the timer thread under this object's lock and read
	 * without a lock.
	 */
	private volatile int _countUpdate = 0;

	private AsyncTimer _updateTimer = new AsyncTimer(){
		
		@Override
		public void onTimerExpired()
		{
			sendNotificationUpdate();
		}
		
	};	
	
	public void initTimer(final int time){
		Log.w(TAG, "initTimer");
		if (_updateTimer != null){
			_updateTimer.start(time);
		}	
	}
	
	public int getCountUpdates(){
		return _countUpdate;
	}
	
	/**
	 * Runs on the timer's own thread, not the main thread.
	 */
	private void sendNotificationUpdate(){
		Log.w(TAG, "sendNotificationUpdate");
		synchronized (this) {
			++ _countUpdate;
		}
		
		final Intent intent = new Intent("update_item_miniguide");
		BaseApplication.sendNotification(intent);
	}
	
	public void resetTimer(final int time){
		Log.w(TAG, "resetTimer");
		if (_updateTimer != null){
			_updateTimer.cancel();
			
			_updateTimer = null ;
		}
			
		_updateTimer = new AsyncTimer() {
			
			@Override
			public void onTimerExpired() {
				sendNotificationUpdate();
				
			}
		};
		_updateTimer.start(time);
	}
	
	public void cancelTimer () {
		Log.w(TAG, "cancelTimer");
		if (_updateTimer != null){
			_updateTimer.cancel();
			
			_updateTimer = null ;
		}
	}
	
}
