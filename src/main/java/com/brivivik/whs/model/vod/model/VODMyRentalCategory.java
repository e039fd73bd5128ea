/*
 * Represents the user's rentals as a leaf category whose asset list comes from the VOD manager and
 * is rebuilt after rental changes. The constructor registers a broadcast receiver for
 * rental-change and load-complete notifications. When either arrives, the receiver drops the
 * cached asset ids, so the next getAssets call queries the rentals afresh, and then sends a
 * "vod_rentals_update" notification to listeners. close is where the receiver is unregistered, so
 * each instance should be closed once it is no longer used.
 */
package com.brivivik.whs.model.vod.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.vod.VODManager;

import java.util.GregorianCalendar;
import java.util.List;

public class VODMyRentalCategory extends VODCategory implements IVODMyRentalCategory
{
	// Constructor
	public VODMyRentalCategory(String categoryTitle)
	{
		super(categoryTitle);

		_name = categoryTitle;
		// The identity is the title with an underscore prefix, so "My Rentals" gives "_My
		// Rentals".
		_identity = "_" + categoryTitle;
		_isLeaf = true;
		_numberAssets = 0;

		IntentFilter notifierIntentFilter = new IntentFilter("vod_rentals_change");
		notifierIntentFilter.addAction("vod_load_complete");
		_broadcastReceiver = new MyRentalBroadcastReceiver();
		// The receiver is registered for as long as the category lives, so it must be paired with
		// the unregister call in close.
		BaseApplication.registerNotificationReceiver(_broadcastReceiver, notifierIntentFilter);
	}

	@Override
	public void close()
	{
		super.close();
		BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
	}

	@Override
	public List<IVODCategory> getChildCategories()
	{
		// my rental category has no children
		return null;
	}

	@Override
	public List<IVODAsset> getAssets()
	{
		List<IVODAsset> assets;
		// Cached ids are set to null by the receiver, which forces the rental query below on the
		// next call.
		if (_assetIds != null)
		{
			assets = VODManager.getInstance().getCategoryAssetsForIds(_assetIds, GregorianCalendar.getInstance());
		}
		else
		{
			// Both branches pass the current time to the manager.
			assets = VODManager.getInstance().getMyRentalCategoryAssets(GregorianCalendar.getInstance());
			assetIdsFromAssets(assets);
		}

		return assets;
	}

	/*
	 * MyRentalBroadcastReceiver class allows listening for my rental changes
	 */

	private MyRentalBroadcastReceiver _broadcastReceiver;
	private class MyRentalBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// recalc assetIds if rentals change
			String action = intent.getAction();
			if (action.contentEquals("vod_rentals_change") || action.contentEquals("vod_load_complete"))
			{
				// Clearing the ids makes the next getAssets call take the rental-query branch.
				_assetIds = null;

				// send my rental change broadcast
				Intent assetsChangeIntent = new Intent("vod_rentals_update");
				BaseApplication.sendNotification(assetsChangeIntent);
			}
		}
	}
}
