/*
 * Scans a list of mini-guide showings off the main thread, counts those that parental controls
 * leave unlocked, finds where the selected channel falls among them, and groups every showing by
 * its end time. Callers set the data, the selected channel number and the listener before calling
 * execute. doInBackground fills the end-time map across its loop and turns it into a list ordered
 * by ascending time. onPostExecute then hands the resulting InfoCenter to the listener on the main
 * thread.
 */
package com.brivivik.whs.views.player;

import android.os.AsyncTask;
import android.util.Log;

import com.brivivik.whs.model.player.MiniGuideShowing;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AsyncTaskCenterList extends AsyncTask<Void, Void, InfoCenter> {

	protected static final String TAG = AsyncTaskCenterList.class.getSimpleName();
	
	private ArrayList<MiniGuideShowing> _dataAdapter;
	private int _numChannelSelected;
	/**
	 * Keyed by end time. Each value gathers every showing that ends at that time, so two showings
	 * with the same end share one InfoEndTime.
	 */
	Map<Long, InfoEndTime> _mapTimeToObj = new HashMap<Long, InfoEndTime>();
	private CenterListListener _listener;
	
	public void setData (ArrayList<MiniGuideShowing> dataAdapter){
		_dataAdapter = dataAdapter;
	}
	
	public void setNumChannelSelectedItem(int numChannelSelected){
		_numChannelSelected = numChannelSelected;
	}
	
	public void setListener(CenterListListener listener){
		_listener = listener;
	}
	
	
	@Override
	protected InfoCenter doInBackground(Void... params) {
		Log.w(TAG, "doInBackground");
		
		InfoCenter infoCenter = new InfoCenter();

		ParentalControls parentalControl = ParentalControls.getInstance();
		// Counts only unlocked items, so it is the index within the visible list. Example: locked,
		// unlocked channel 5, unlocked channel 7, with 7 selected, gives position 1 and a count of
		// 2.
		int countVisible = 0;
		for(int i=0; i<_dataAdapter.size(); i++){
			MiniGuideShowing item = _dataAdapter.get(i);
			final ParentalControls.EPCLockType lockType = parentalControl.getLockTypeBasedOn(item.getMpaaRating(), item.getTvRating());
			if (lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
				int numChannel = item.getMajorChannelNumber();
				// If several unlocked items share the channel number, the last one wins. If none
				// match, the position stays at the 0 set by the InfoCenter constructor.
				if ( numChannel == _numChannelSelected ){
					infoCenter.setPosition(countVisible);
				}
				countVisible++;
			}
			// Runs for every item, locked or not, with its index in the full list, so the
			// positions stored in the time groups point into _dataAdapter and not into the visible
			// count.
			prepareData(item, i);
		}
		
		infoCenter.setCountVisibleItem(countVisible);
		infoCenter.setArrayTimes(sortAndPrepearingtMap());
		
		return infoCenter;
	}
	
	@Override
	protected void onPostExecute(InfoCenter result) {
		Log.w(TAG, "onPostExecute");
		if (_listener != null) {
			Log.w(TAG, "onPostExecute--> call listener");
			_listener.onGetPositionToCenter(result);
		}
	}

	private void prepareData(MiniGuideShowing item, int position) {
		long end = item.getEndTimeInterval();
		int channeID = item.getStationChannelId();
		int numChannel = item.getMajorChannelNumber();
		InfoRefreshedShowing infoShowing = new InfoRefreshedShowing();
		infoShowing.setIdChannel(channeID);
		infoShowing.setPositionOnData(position);
		infoShowing.setNumChannel(numChannel);
		
		// A repeated end time appends to the existing group. A new end time creates a group
		// holding just this showing.
		if (_mapTimeToObj.containsKey(end)){
			InfoEndTime infoTime = _mapTimeToObj.get(end);
			infoTime.addRefresedShowing(infoShowing);
		} else {
			InfoEndTime infoTime = new InfoEndTime();
			
			ArrayList<InfoRefreshedShowing> arrayItems = new ArrayList<InfoRefreshedShowing>();
			arrayItems.add(infoShowing);
			infoTime.set_listRefreshedShowings(arrayItems);
			infoTime.set_time(end);
			
			_mapTimeToObj.put(end, infoTime);
			
		}
	}
	
	private ArrayList<InfoEndTime> sortAndPrepearingtMap(){
		
		// Copying into a TreeMap orders the Long keys ascending, so the returned list runs from
		// the earliest end time to the latest.
		Map<Long, InfoEndTime> map = new TreeMap<Long, InfoEndTime>(_mapTimeToObj); 
		ArrayList<InfoEndTime> results = new ArrayList<InfoEndTime>();
		for (Map.Entry entry: map.entrySet()){
			results.add((InfoEndTime)entry.getValue());
		}
		return results;
	}

	
}
