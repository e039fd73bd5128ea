/*
 * Holds one process-wide ISQLiteManager, created on first use. getSQLiteManager picks its kind
 * from the app_mode preference, which defaults to moxi and is compared ignoring case. Once an
 * instance exists, every create method returns it rather than building another.
 */
package com.brivivik.whs.util.db;

import com.brivivik.whs.app.MoxiSharedPreferences;

public class SQLiteManagerFactory {

	public static ISQLiteManager createDreamGallerySQLiteManager(final boolean argIsInitialStart) {

		if (s_manager == null) {
			s_manager = new DreamGallerySQLiteManager();
		}

		// open databases if they are not open yet
		if (((SQLiteManager) s_manager)._mainDb == null) {
			((DreamGallerySQLiteManager) s_manager).openDatabasesAll(true);
		}

		return s_manager;
	}

	public static ISQLiteManager createMoxiSQLiteManager() {
		if (s_manager == null) {
			s_manager = new MoxiSQLiteManager();
		}
		return s_manager;
	}

	public static ISQLiteManager getSQLiteManager() {

		if (s_manager == null) {
			final MoxiSharedPreferences	prefs = MoxiSharedPreferences.getInstance();
			final String				appMode = prefs.getString("app_mode", "moxi");

			// An app_mode that matches neither value leaves s_manager null, and null is returned.
			if (appMode.equalsIgnoreCase("moxi")) {
				createMoxiSQLiteManager();
			} else if (appMode.equalsIgnoreCase("DreamGallery")) {
				createDreamGallerySQLiteManager(true);
			}
		}

		return s_manager;
	}

	/**
	 * The single instance shared by all three factory methods.
	 */
	private static ISQLiteManager s_manager;
}
