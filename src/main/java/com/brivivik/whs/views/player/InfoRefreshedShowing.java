/*
 * Describes one showing: the station channel id used to query the guide, its index in the source
 * data list, its major channel number, and the refreshed showing attached later by the refresh
 * task.
 */
package com.brivivik.whs.views.player;

import com.brivivik.whs.model.player.MiniGuideShowing;

public class InfoRefreshedShowing {

	private int _idChannel;
	/**
	 * An index into the list given to AsyncTaskCenterList, which counts locked items too.
	 */
	private int _positionOnData;
	private int _numChannel;
	private MiniGuideShowing _newShowing;
	
	public InfoRefreshedShowing() {
		_idChannel = 0;
		_positionOnData = 0;
		_numChannel = 0;
		// Stays null until AsyncTaskRefreshShowing attaches the current showing.
		_newShowing = null;
	}
	
	public InfoRefreshedShowing(int _idChannel, int _positionOnData, int _numChannel) {
		this._idChannel = _idChannel;
		this._positionOnData = _positionOnData;
		this._numChannel = _numChannel;
		this._newShowing = null;
	}

	public int getIdChannel() {
		return _idChannel;
	}

	public void setIdChannel(int idChannel) {
		this._idChannel = idChannel;
	}

	public int getPositionOnData() {
		return _positionOnData;
	}

	public void setPositionOnData(int positionOnData) {
		this._positionOnData = positionOnData;
	}

	public int getNumChannel() {
		return _numChannel;
	}

	public void setNumChannel(int numChannel) {
		this._numChannel = numChannel;
	}
	
	public MiniGuideShowing getNewShowing() {
		return _newShowing;
	}
	
	public void setNewShowing(MiniGuideShowing showing) {
		this._newShowing = showing;
	}
}
