/*
 * For each showing handed in, asks the guide what is on its channel now, attaches that showing,
 * and files the item under the InfoEndTime for the new showing's end. The time list is mutated in
 * place and is re-sorted only when a new end time was appended. onPostExecute passes the refreshed
 * items and the shared time list to the listener unless removeListener has cleared it. The refresh
 * list, the time list and the listener must be set before execute.
 */
package com.brivivik.whs.views.player;

import android.os.AsyncTask;
import android.util.Log;

import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.player.MiniGuideShowing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AsyncTaskRefreshShowing extends AsyncTask<Void, Void, ArrayList<InfoRefreshedShowing>> {

	protected static final String TAG = AsyncTaskRefreshShowing.class.getSimpleName();
			
	private ArrayList<InfoRefreshedShowing> _initData;
	private ArrayList<InfoEndTime> _timeList;
	private RefreshCurrentShowingListener _listener;
	
	public void setRefreshList(final ArrayList<InfoRefreshedShowing> list){
		_initData = list;
	}
	
	public void setTimeList(final ArrayList<InfoEndTime> timeList){
		_timeList = timeList;
	}
	
	public void setListener(RefreshCurrentShowingListener listener){
		_listener = listener;
	}
	
	public void removeListener(){
		_listener = null;
	}
	
	@Override
	protected ArrayList<InfoRefreshedShowing> doInBackground(Void... params) {
		Log.w(TAG, "doInBackground");
		
		Boolean isTimeListChanged = false;
		
		for (InfoRefreshedShowing item : _initData) {
			// current time in seconds
			final int timeNOW = (int) (new Date().getTime() / 1000L);
			final int stationChannelId = item.getIdChannel();
			IShowing currentShowing = GuideManager.getInstance().getCurrentShowingWithChannelId(stationChannelId, timeNOW);
			
			MiniGuideShowing newShowing = new MiniGuideShowing(currentShowing);
			item.setNewShowing(newShowing);
			
			// getPositionOf returns the list size when no entry matches, so "less than size" means
			// an entry exists. Example: times [100, 200] with end 200 gives 1, so the item is
			// appended there. End 300 gives 2, which is not less than 2, so a new entry is added.
			if (getPositionOf(currentShowing.getEndTimeInterval()) < _timeList.size()){
				int indexToAdd = getPositionOf(currentShowing.getEndTimeInterval());
				final InfoEndTime infoTime = _timeList.get(indexToAdd);
				infoTime.addRefresedShowing(item);
			} else {
				isTimeListChanged = true;
				InfoEndTime infoTime = new InfoEndTime();
				
				ArrayList<InfoRefreshedShowing> arrayItems = new ArrayList<InfoRefreshedShowing>();
				arrayItems.add(item);
				infoTime.set_listRefreshedShowings(arrayItems);
				infoTime.set_time(currentShowing.getEndTimeInterval());
				
				// Appending at the end can break the ascending order, so the flag makes sortList
				// restore it afterwards.
				_timeList.add(infoTime);
			}
		}
		
		sortList(isTimeListChanged);
		return _initData;
	}
	
	@Override
	protected void onPostExecute(ArrayList<InfoRefreshedShowing> result) {

		if (_listener != null) {
			Log.w(TAG, "onPostExecute--> call listener");
			_listener.onRefreshShowings(result, _timeList);
		}
	}
	
	/**
	 * Linear scan that returns the index of the first entry with an equal time, or the number of
	 * entries when there is none.
	 */
	private int getPositionOf(long end){
		int result = 0;
		for (InfoEndTime item : _timeList) {
			long itemTime = item.get_time();
			if (itemTime != end){
				result ++;
			} else {
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Adding items to existing groups does not change any time, so the list is sorted only when an
	 * entry was appended.
	 */
	private void sortList(Boolean isChanged){
		if (isChanged){
			Collections.sort(_timeList, new CustomComparator());
		}
	}
	
	/**
	 * Delegates to InfoEndTime.compareTo, which orders entries by ascending time.
	 */
	private class CustomComparator implements Comparator<InfoEndTime> {
	    @Override
	    public int compare(InfoEndTime e1, InfoEndTime e2) {
	        return e1.compareTo(e2);
	    }
	}
	
}
