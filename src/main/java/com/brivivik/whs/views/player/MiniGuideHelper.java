/*
 * Converts times to whole minutes since the epoch, so the refreshing adapter can count minutes
 * left before a showing ends; one shared instance is created on first use.
 */
package com.brivivik.whs.views.player;

import android.util.Log;

import java.util.Date;

public class MiniGuideHelper {

	private static final String TAG = MiniGuideHelper.class.getCanonicalName();
	
   	private static MiniGuideHelper s_instance;
	
	public static MiniGuideHelper getInstance(){
		if(s_instance == null){
			s_instance = new MiniGuideHelper();
		}
		return s_instance;
	}

	private MiniGuideHelper(){
	}
	
	public int getMinuteFromMillisecond(long millisecond){
		Log.w(TAG, "getMinuteFromMillisecond");
		
		long seconds = millisecond / 1000l;
		
		// The cast applies to the seconds before dividing, e.g. 90500 ms gives 90 s and then
		// minute 1.
		return (int)seconds / 60;
	}
	
	public int getMinuteFromCurrentTime(){
		Log.w(TAG, "getMinuteFromCurrentTime");
		
		Date date = new Date();
		long currentTimeSeconds = date.getTime() / 1000l;
		
		return (int)currentTimeSeconds / 60;
	}

	
}
