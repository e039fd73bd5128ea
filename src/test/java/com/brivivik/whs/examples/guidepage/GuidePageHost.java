package com.brivivik.whs.examples.guidepage;

import android.preference.PreferenceManager;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.db.SQLiteManagerFactory;

/**
 * The web-page shell's Application, as the example's host. Before the app's start (which would make
 * the app's own guide database manager) it chooses the web-page guide mode, lists every station of the
 * page's guide file (there is no account here whose subscriptions could filter them), and makes the
 * DreamGallery database manager, which opens the guide file that the page names.
 */
public class GuidePageHost extends BaseApplication {
	@Override
	public void onCreate() {
		setAppContext(this);
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("app_mode", "DreamGallery")
				.putBoolean("mobile_filter_unsubscribed", false)
				.commit();
		SQLiteManagerFactory.createDreamGallerySQLiteManager(true);
		super.onCreate();
	}
}
