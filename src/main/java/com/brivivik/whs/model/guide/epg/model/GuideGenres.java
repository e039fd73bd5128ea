/*
 * Keeps every row of the Genre table in a map keyed by genre id, inside a singleton that is
 * created on first use. The constructor loads the map and then registers for the
 * "epg_load_complete" broadcast, and each such broadcast runs the load again. getGenres returns a
 * new list of the map's values, while getGenresByIdentity returns the map held at call time.
 */
package com.brivivik.whs.model.guide.epg.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuideGenres extends BroadcastReceiver implements IGuideGenres {
	private static final String TAG 						= "GuideGenres";

	// db columns for input query
	private static final String DB_GENRES_QUERY = "SELECT * FROM Genre";

	private Map<String, IGuideGenre> _genres = null;

	private static IGuideGenres s_instance = null;


    /** \brief gets the shared genres instance
     *
     */
	public static IGuideGenres getInstance() {
		// The first call runs the constructor, and with it the database query; later calls return
		// the same object.
		if ( null == s_instance ) {
			s_instance = new GuideGenres();
        }
		return s_instance;
	}

	//
	private GuideGenres() {
		// An empty map is set first, so the getters return an empty result rather than null if
		// loadGenres throws before it assigns its own map.
		_genres = new HashMap<String, IGuideGenre>();

		loadGenres();
		IntentFilter filter = new IntentFilter();
		filter.addAction("epg_load_complete");
		// With no application context the receiver is never registered, so the genres stay as
		// first loaded and are not refreshed after a guide reload.
		if ( null != BaseApplication.getAppContext() )
			BaseApplication.registerNotificationReceiver( this, filter );
		else
			Log.e(TAG, "failed to register EPG load receiver");
	}

	//
	public class GuideGenre implements IGuideGenre {
		/**
		 * These aliases match the Genre table's own column names, so bind reads rows from both the
		 * plain Genre query and DB_DETAILS_QUERY.
		 */
		public static final String DB_COLUMN_GENRE_ID			= "genre_id";
		public static final String DB_COLUMN_GENRE_TXT  		= "genre_text";

		// db columns for input query
		public static final String DB_DETAILS_QUERY	=
				"SELECT Genre.genre_id as "               + DB_COLUMN_GENRE_ID                + ", " +
			            "Genre.genre_text as " +            DB_COLUMN_GENRE_TXT +
						 	" FROM Program " +
							"INNER JOIN Program_Genre ON Program_Genre.program_id = Program.program_id " +
							"INNER JOIN Genre ON Genre.genre_id = Program_Genre.genre_id " +
						"WHERE (Program.program_id = ?) " +
						"ORDER BY Genre." + DB_COLUMN_GENRE_TXT;

		private String _identity = null;
		private String _label = null;

		public GuideGenre() {
		}
		public String getIdentity() {
			return _identity;
		}
		public String getLabel() {
			return _label;
		}

		/**
		 * Reads the cursor's current row, so the caller must already have moved the cursor onto a
		 * row.
		 */
		public void bind( Cursor cursor ) {
			_identity = ColumnHelper.getCursorString( cursor, DB_COLUMN_GENRE_ID, null );
			_label = ColumnHelper.getCursorString( cursor, DB_COLUMN_GENRE_TXT, null );
		}
	}

	/**
	 * Fills a new map and assigns it to _genres only after the whole cursor is read; if the query
	 * throws, the previous genres stay in place, and a null cursor leaves an empty map.
	 */
	private void loadGenres() {
		try {
			Map<String, IGuideGenre>genres = new HashMap<String, IGuideGenre>();

			// perform the query
			ISQLiteManager databaseAccess = SQLiteManagerFactory.getSQLiteManager();
			Cursor result = databaseAccess.query( ISQLiteManager.DatabaseSelector.DatabaseAll, DB_GENRES_QUERY );

			if ( null != result ) {
				while ( result.moveToNext() ) {
					GuideGenre loadGenre			= new GuideGenre();
					loadGenre.bind( result );
					// store this row into the collection
					genres.put( loadGenre.getIdentity(), loadGenre );
				}
				// all done
				result.close();
			}
			// store objects and create map
			_genres = genres;
		}
		catch ( Exception ex ) {
			Log.e( TAG, "failed to load genres", ex);
		}
	}

	// BroadcastReceiver
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive: " + intent.getAction());
		loadGenres();
	}

	public List<IGuideGenre> getGenres() {
		// The list follows HashMap iteration order, not the order of the query.
		return new ArrayList<IGuideGenre>( _genres.values() );
	}

	public Map<String, IGuideGenre> getGenresByIdentity() {
		// Each reload assigns a new map rather than changing this one, so a caller holding an
		// earlier map keeps the old contents.
		return _genres;
	}

}
