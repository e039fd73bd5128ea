/*
 * Listens for Android connectivity-change broadcasts and calls heedReachabilityUpdate on the
 * shared UpnpDiscoveryManager; any other action is only logged.
 */
package com.brivivik.whs.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class UpnpDiscoveryReceiver extends BroadcastReceiver {
	/**
	 * Logs under the manager's class name.
	 */
	private static final String TAG = UpnpDiscoveryManager.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceiver "+intent.getAction());
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			UpnpDiscoveryManager.getSharedSingleton().heedReachabilityUpdate();
		}
	}

}
