/*
 * Extends the mini-guide adapter so shown programs are replaced when they end. The caller supplies
 * end times with setArrayInfoEndTimes, each with the showings that end then, and initTimer arms a
 * timer for the first entry and removes it from the list. A broadcast with action
 * "update_item_miniguide" runs an async task with that entry's showings and the remaining end
 * times. onRefreshShowings writes the new showings into the shown list, takes the returned end
 * times and arms the timer again.
 */
package com.brivivik.whs.views.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.player.MiniGuideShowing;

import java.util.ArrayList;

public class MiniGuideAdapterWithRefreshTwo extends MiniGuideAdapter implements RefreshCurrentShowingListener {

	protected static final String TAG = MiniGuideAdapterWithRefreshTwo.class.getSimpleName();
	private ControllerTimer _controllerTimer = new ControllerTimer();

	/**
	 * Entry whose timer is armed; set by initTimer and read when the broadcast arrives, so
	 * initTimer must run first.
	 */
	private InfoEndTime _currentInfoUpdate;
	/**
	 * Pending end times with the earliest at index 0; initTimer and getIntervalTimeToSetTimer read
	 * index 0, so the list must not be empty.
	 */
	private ArrayList<InfoEndTime> _list = new ArrayList<InfoEndTime>();

	private class InfoIntervalTime {
		public Boolean needUpdate;
		public int timeToInitTimer;
	}

	private BroadcastReceiver _receiver;

	public MiniGuideAdapterWithRefreshTwo(Context a) {
		super(a);
		// The receiver is registered at construction and stays registered until deregisterReciver
		// is called.
		registerReciver();
	}

	public void initTimer() {
		InfoIntervalTime interval = getIntervalTimeToSetTimer();

		// When the head ends in this minute or earlier, the timer is set for the next minute.
		if (!interval.needUpdate) {
			interval.timeToInitTimer = 1;
			interval.needUpdate = true;
		}
		if (interval.needUpdate) {			
			// Minutes become milliseconds, e.g. an end five minutes ahead arms a 300000 ms timer.
			_controllerTimer.initTimer(interval.timeToInitTimer * 60 * 1000);
			_currentInfoUpdate = _list.get(0);
			
			//List Refresh
			_list.remove(0);
			printListTime();
		}
	}

	private InfoIntervalTime getIntervalTimeToSetTimer() {
		InfoIntervalTime interval = new InfoIntervalTime();

		int minutesEnd = MiniGuideHelper.getInstance().getMinuteFromMillisecond(_list.get(0).get_time());
		int minutesCurrentTime = MiniGuideHelper.getInstance().getMinuteFromCurrentTime();

		// Whole minutes since the epoch are compared, e.g. an end at minute 1000 with the clock at
		// minute 997 gives 3; 0 or less falls back to one minute in initTimer.
		interval.timeToInitTimer = minutesEnd - minutesCurrentTime;
		interval.needUpdate = interval.timeToInitTimer > 0;

		Log.w(TAG, "getIntervalTimeToSetTimer--> need refresh ?: " + interval.needUpdate.toString());
		if (interval.needUpdate) {
			Log.w(TAG, "getIntervalTimeToSetTimer--> time to refresh(minutes): " + interval.timeToInitTimer);
		}

		return interval;
	}

	public void cancelTimer() {
		_controllerTimer.cancelTimer();
	}

	public void registerReciver() {
		Log.w(TAG, "registerReciver");

		IntentFilter filter = new IntentFilter();
		filter.addAction("update_item_miniguide");

		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lunchAsynctaskRefresh();
			}
		};

		BaseApplication.registerNotificationReceiver(_receiver, filter);

	}

	public void deregisterReciver() {
		Log.w(TAG, "deregisterReciver");
		BaseApplication.unregisterNotificationReceiver(_receiver);
		_receiver = null;
	}

	private void lunchAsynctaskRefresh() {

		Log.w(TAG, "lunchAsynctaskRefresh");
		AsyncTaskRefreshShowing asyncTask = new AsyncTaskRefreshShowing();
		asyncTask.setListener(MiniGuideAdapterWithRefreshTwo.this);
		// The task gets the showings of the entry whose timer fired and the end times still
		// pending.
		asyncTask.setRefreshList(_currentInfoUpdate.get_listRefreshedShowings());
		asyncTask.setTimeList(_list);
		asyncTask.execute();

	}

	@Override
	public void onRefreshShowings(ArrayList<InfoRefreshedShowing> listNewShowings, ArrayList<InfoEndTime> listEndTime) {
		Log.w(TAG, "onRefreshAllShowings --> count: " + listNewShowings.size());

		for (InfoRefreshedShowing infoRefreshedShowing : listNewShowings) {
			int position = infoRefreshedShowing.getPositionOnData();
			MiniGuideShowing miniGuideShowing = infoRefreshedShowing.getNewShowing();

			Log.w(TAG, "# channel: " + infoRefreshedShowing.getNumChannel());

			// A position is used only while the list on screen still holds that channel there,
			// since filtering may have changed the list since the positions were taken.
			if (position < _data.size() && _data.get(position).getStationChannelId() == infoRefreshedShowing.getIdChannel()) {
				_data.set(position, miniGuideShowing);
			}
		}

		notifyDataSetChanged();
		// The returned end times replace the pending list before the timer is armed again from its
		// head.
		_list = listEndTime;
		resetTimer();
	}

	public void resetTimer() {		
		initTimer();
	}

	public void setArrayInfoEndTimes(ArrayList<InfoEndTime> list) {
		_list = list;
		printListTime();
	}

	private void printListTime() {

		Log.w(TAG, "printListTime");
		for (InfoEndTime current : _list) {
			int minutesEnd = MiniGuideHelper.getInstance().getMinuteFromMillisecond(current.get_time());
			int minutesCurrentTime = MiniGuideHelper.getInstance().getMinuteFromCurrentTime();

			Log.w(TAG, "-) minutes to end: " + (minutesEnd - minutesCurrentTime));
			Log.w(TAG, "-) count of element: " + current.get_listRefreshedShowings().size());

		}

	}

}
