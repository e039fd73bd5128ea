package com.brivivik.whs.views.player;

/**
 * This interface is to be implemented by a media player which accepts tune commands
 */
interface ITuneablePlayer {

	/**
	 * This function is to be called when a tune to channel is requested
	 */
	void tuneToChannel(int majorChannelNumber, String showingId);	
}
