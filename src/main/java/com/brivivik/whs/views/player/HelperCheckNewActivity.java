/*
 * A lazily created shared instance that checks whether the top activity of the most recent running
 * task comes from the same package as a given context. It also broadcasts a request through the
 * application to close all overlays.
 */
package com.brivivik.whs.views.player;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;

import java.util.List;

public class HelperCheckNewActivity {

	private static final String TAG = HelperCheckNewActivity.class.getName();
	private static HelperCheckNewActivity s_instance;
	
	public static HelperCheckNewActivity getInstance() {
		if (s_instance == null) {
			s_instance = new HelperCheckNewActivity();
		}
		
		return s_instance;
	}

	
	public boolean isTheNewActivityPartOfWHS(final Context context) {
		
		Log.d(TAG, "the class name of the context = " + context.getClass().getName());


				ActivityManager activityManager =  (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				
				// only would look at the top most activity 
				List<ActivityManager.RunningTaskInfo> recentTaskInfo =  activityManager.getRunningTasks(1);
				
				if (!recentTaskInfo.isEmpty())
				{
					ComponentName topActivity = recentTaskInfo.get(0).topActivity;
	        
					Log.d(TAG, "packagename of the top activity = " + topActivity.getPackageName() + "  " + topActivity.getClassName());
	        
					// Compares package names only. The class name is just logged.
					return topActivity.getPackageName().equals(context.getPackageName());
				}
				
				// When no task is returned, the result is treated as belonging to this package.
				return true;
	}
	
	public void sendNotificationToCloseAllOverlays() {
		final Intent intent = new Intent("notification_to_close_all_overlays");
		BaseApplication.sendNotification(intent);
	}
}
