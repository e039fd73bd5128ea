/*
 * Declares a callback that receives lists of refreshed showings and their end times.
 */
package com.brivivik.whs.views.player;

import java.util.ArrayList;

public interface RefreshCurrentShowingListener {

	public void onRefreshShowings(ArrayList<InfoRefreshedShowing> showings, ArrayList<InfoEndTime> endTimes);
	
}
