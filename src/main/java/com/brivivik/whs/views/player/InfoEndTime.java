/*
 * Groups the showings that end at the same time. Instances are ordered by that time and count as
 * equal when their times match.
 */
package com.brivivik.whs.views.player;

import java.util.ArrayList;

public class InfoEndTime implements Comparable<InfoEndTime> {

	private long _time;
	private ArrayList<InfoRefreshedShowing> _listRefreshedShowings;
	
	public InfoEndTime (){
		_time = 0;
		_listRefreshedShowings = new ArrayList<InfoRefreshedShowing>();
	}
	
	public long get_time() {
		return _time;
	}
	
	public void set_time(long _time) {
		this._time = _time;
	}
	
	public ArrayList<InfoRefreshedShowing> get_listRefreshedShowings() {
		return _listRefreshedShowings;
	}
	
	public void set_listRefreshedShowings(
			ArrayList<InfoRefreshedShowing> listRefreshedShowings) {
		this._listRefreshedShowings = listRefreshedShowings;
	}
	
	public void addRefresedShowing(final InfoRefreshedShowing refresedShowing){
		_listRefreshedShowings.add(refresedShowing);
	}
	
	@Override
	public int compareTo(InfoEndTime another) {
		   // Example: 100 against 200 gives -1, 200 against 200 gives 0, and 300 against 200 gives
		   // 1. A null argument gives -1.
		   if(another == null || this.get_time() < another.get_time()) {
		       return -1;
		   }

		   if(this.equals(another)) {
		       return 0;
		   }

		   return 1;
	}

	@Override
	public boolean equals(Object other) {
		// Equality rests on the time alone, whatever the showing lists hold.
		return other != null && other instanceof InfoEndTime && this.get_time() == ((InfoEndTime)other).get_time();
	}

	
}
