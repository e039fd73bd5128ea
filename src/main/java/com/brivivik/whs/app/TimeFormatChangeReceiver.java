/*
 * Handles time, time zone and locale broadcasts. A locale change first refreshes locale-dependent
 * state in the database manager and the device defaults. All three actions then refresh date
 * formatting and send a "time_format_changed" notification.
 */
package com.brivivik.whs.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.db.SQLiteManagerFactory;

public class TimeFormatChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "TimeFormatChangeReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "Intent received:"+intent.getAction());
		if(Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
			SQLiteManagerFactory.getSQLiteManager().onLocaleChanged();
			MoxiDefaults.defaults().onLocaleChanged();
		}
		
		// A locale change also reaches this block, after the locale-specific resets above have
		// run.
		if( Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ||
				Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()) ||
				Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
			Log.i(TAG ,"Action="+intent.getAction());
			DateExtensions.onTimeFormatOrLocaleChanged();
			BaseApplication.sendNotification(new Intent("time_format_changed"));
		}
	}
}
