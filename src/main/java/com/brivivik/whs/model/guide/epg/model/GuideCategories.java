package com.brivivik.whs.model.guide.epg.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared category tree loaded from the Category table. It registers as a receiver so the tree
 * reloads each time an epg_load_complete notification arrives.
 */
public class GuideCategories extends BroadcastReceiver implements IGuideCategories {
	private static final String TAG 						= "GuideCategories";

	// db columns for input query
	private static final String DB_CATEGORIES_QUERY = "SELECT * FROM Category ORDER BY Category.category_parent_id";

	/**
	 * Keyed by category id. Both this map and the root list are replaced whole on a load, never
	 * edited in place, so a caller holding an old one keeps the earlier snapshot.
	 */
	private Map<String, IGuideCategory> _categories = null;
	private List<IGuideCategory> _rootCategories = null;

	private static IGuideCategories s_instance = null;
	/** \brief gets the shared categories instance
	 *
	 */
	public static IGuideCategories getInstance() {
		// Created lazily. The constructor runs the category query, so the first call reads the
		// database.
		if ( null == s_instance ) {
			s_instance = new GuideCategories();
        }
		return s_instance;
	}

	//
	private GuideCategories() {
		_categories = new HashMap<String, IGuideCategory>();
		_rootCategories = new ArrayList<IGuideCategory>();

		// Loads before registering, so the instance holds categories even if no load notification
		// ever arrives.
		loadCategories();
		// register for guide load
		BaseApplication.registerNotificationReceiver(this, new IntentFilter("epg_load_complete"));
	}

	//
	public class GuideCategory implements IGuideCategory {
		public static final String DB_COLUMN_CAT_ID			= "category_id";
		public static final String DB_COLUMN_CAT_DESCR  	= "category_description";
		public static final String DB_COLUMN_CAT_PARENT_ID= "category_parent_id";

		// db columns for input query
		public static final String DB_DETAILS_QUERY	=
				"SELECT Category.category_id as "                   + DB_COLUMN_CAT_ID                  + ", " +
				        "Category.category_parent_id as "           + DB_COLUMN_CAT_PARENT_ID           + ", " +
						"Category.category_description as "         + DB_COLUMN_CAT_DESCR               + " " +
				        "FROM Program " +
                                "INNER JOIN Program_Category ON Program_Category.program_id = Program.program_id " +
                                "INNER JOIN Category ON Category.category_id = Program_Category.category_id " +
                            "WHERE (Program.program_id = ?) " +
                        "ORDER BY Category." + DB_COLUMN_CAT_PARENT_ID;

		private IGuideCategory _parent = null;
		private String _identity = null;
		private String _label = null;

		/**
		 * Child categories, in the order their rows were read.
		 */
		private List<IGuideCategory> _categories = new ArrayList<IGuideCategory>();

		public GuideCategory() {
		}
		public String getIdentity() {
			return _identity;
		}
		public String getLabel() {
			return _label;
		}
		public List<IGuideCategory> getCategories() { return _categories; }

		public IGuideCategory getParentCategory()
		{
			return _parent;
		}


		public void setParentCategory( IGuideCategory parentCategory ) {
			_parent = parentCategory;
		}
		public void addCategory( IGuideCategory category ) {
			_categories.add( category );
		}

		/**
		 * \fn IGuideCategory::getDescription
		 *
		 * \brief Describes this category and its sub categories, one per line
		 *
		 * \param indentation prefix for this category's line
		 */
		public String getDescription(String indentation) {
			StringBuilder returnable	= new StringBuilder();

			// %n appends the platform line separator. Each nesting level adds four spaces: for
			// example "" for the root, four spaces for children and eight for grandchildren.
			returnable.append( String.format( "%s%s%n", indentation, _label ) );
			String subIndent			= indentation + "    ";
			for ( IGuideCategory category : _categories )
				returnable.append( category.getDescription( subIndent ) );

			return returnable.toString();
		}

		/**
		 * Takes id and label from the current row and clears parent and children. The loader reads
		 * the parent id column separately.
		 */
		public void bind( Cursor cursor ) {
			_parent = null;
			_identity = ColumnHelper.getCursorString( cursor, DB_COLUMN_CAT_ID, null );
			_label = ColumnHelper.getCursorString( cursor, DB_COLUMN_CAT_DESCR, null );
			_categories.clear();
		}

		public Bitmap getImage()			{ return null; }
		public void setImage(Bitmap image)	{ ; }
	}

	/** \brief loads the categories and links them to their parents
	 *
	 */
	private void loadCategories() {
		// Builds into local collections and assigns them only at the end, so a thrown error leaves
		// the previous categories in place.
		try {
			Map<String, IGuideCategory>categories = new HashMap<String, IGuideCategory>();
			List<IGuideCategory> rootCategories = new ArrayList<IGuideCategory>();

			// perform the query
			ISQLiteManager databaseAccess = SQLiteManagerFactory.getSQLiteManager();
	        // All rows are read first, then each is linked to its parent by id; a row whose
	        // parent id is not found lands in the root list.
	        Cursor result = databaseAccess.query( ISQLiteManager.DatabaseSelector.DatabaseAll, DB_CATEGORIES_QUERY );
			// A null cursor still replaces the current data with empty collections.
			if ( null != result ) {
				List<GuideCategory> loaded = new ArrayList<GuideCategory>();
				List<String> parentIds = new ArrayList<String>();
				while ( result.moveToNext() ) {
					GuideCategory loadCategory			= new GuideCategory();
					loadCategory.bind( result );
					// store this row into the collection
					categories.put( loadCategory.getIdentity(), loadCategory );
					loaded.add( loadCategory );
					parentIds.add( ColumnHelper.getCursorString( result, GuideCategory.DB_COLUMN_CAT_PARENT_ID, null ) );
				}
				// all done
				result.close();
				for ( int i = 0; i < loaded.size(); i++ ) {
					GuideCategory loadCategory			= loaded.get( i );
					// link to its parent record (if a parent)
					IGuideCategory parent		= categories.get( parentIds.get( i ) );
					// A null or unknown parent id makes this a root. A repeated id replaces the
					// earlier map entry, but the earlier object stays in whatever list already
					// holds it.
					if ( null != parent ) {
						loadCategory.setParentCategory( parent );
						parent.addCategory( loadCategory );
					}
					// have no parent, then add to root collection
					else
						rootCategories.add( loadCategory );
				}
			}
			// store objects and create map
			_categories = categories;
			_rootCategories = rootCategories;
		}
		catch ( Exception ex ) {
			Log.e( TAG, "failed to load categories", ex);
		}
	}

	// BroadcastReceiver
    /** \brief
     *
     * \param context the application context
     * \param intent the epg load complete intent
     */
	public void onReceive(Context context, Intent intent) {
		Log.i( TAG, "onReceive: " + intent.getAction() );
		// reload categories
		loadCategories();
	}

	public List<IGuideCategory> getCategories() {
		// Returns a new list on every call, in HashMap order. Changing it does not touch the map.
		return new ArrayList<IGuideCategory>( _categories.values() );
	}

	public List<IGuideCategory> getRootCategories() {
		// Returns the stored list itself, not a copy.
		return _rootCategories;
	}

	public Map<String, IGuideCategory> getCategoriesByIdentity() {
		// Returns the stored map itself, not a copy.
		return _categories;
	}

	public List<IGuideCategory> getSortedCategories() {
		return null;
	}

}
