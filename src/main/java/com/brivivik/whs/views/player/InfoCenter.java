/*
 * Result of the centering task: how many showings are unlocked, the selected channel's position
 * among them, and the showing groups ordered by end time.
 */
package com.brivivik.whs.views.player;

import java.util.ArrayList;

public class InfoCenter {

	private int _countVisibleItem;
	private int _positionOfSelectedItem;
	/**
	 * Filled by AsyncTaskCenterList in ascending end-time order.
	 */
	private ArrayList<InfoEndTime> _arrayInfoEndTimes;
	
	public InfoCenter() {
		this._countVisibleItem = 0;
		this._positionOfSelectedItem = 0;
		this._arrayInfoEndTimes = new ArrayList<InfoEndTime>(); 
	}

	/**
	 * Unlike the no-argument constructor, this one leaves the end-time list null until
	 * setArrayTimes is called.
	 */
	public InfoCenter(int _countVisibleItem, int _positionOfSelectedItem) {
		this._countVisibleItem = _countVisibleItem;
		this._positionOfSelectedItem = _positionOfSelectedItem;
	}

	public int getCountVisibleItem() {
		return _countVisibleItem;
	}

	public int getPosition() {
		return _positionOfSelectedItem;
	}

	public void setCountVisibleItem(int _countVisibleItem) {
		this._countVisibleItem = _countVisibleItem;
	}

	public void setPosition(int _positionOfSelectedItem) {
		this._positionOfSelectedItem = _positionOfSelectedItem;
	}

	public void setArrayTimes(ArrayList<InfoEndTime> arrayTimes){
		_arrayInfoEndTimes = arrayTimes;
	}
	
	public ArrayList<InfoEndTime> getArrayTimes(){
		return _arrayInfoEndTimes;
	}
	
}
