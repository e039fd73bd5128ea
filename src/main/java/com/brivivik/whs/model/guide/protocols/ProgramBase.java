/*
 * Models a TV program loaded from one SQLite cursor row. bind reads the scalar columns first, then
 * checks flag columns in the same row to decide whether to run extra join queries for cast/crew,
 * category ids and genre texts. Those queries are keyed by the program id that bind has just read.
 * Category ids are resolved to labels and root categories through the GuideCategories singleton.
 * Static comparators order programs by sortable title and episode title with the locale collator,
 * putting nulls last. The recommendation id is read only after setRecommendationSupported(true), a
 * static switch shared by every instance.
 */
package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.guide.epg.model.GuideCategories;
import com.brivivik.whs.model.guide.epg.model.IGuideCategories.IGuideCategory;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Program database base class
 * 
 */
public abstract class ProgramBase extends EpisodicBase
							implements IProgramBase
{
	// Database property mappings
	static public final String DB_COLUMN_PROGRAM_ID = "program_id";
	static public final String DB_COLUMN_TMS_ID = "program_tmsid";
	static public final String DB_COLUMN_PROGRAMMING_TYPE = "program_type";
	static public final String DB_COLUMN_PROGRAM_DESC = "program_descr";
	static public final String DB_COLUMN_EPISODE_NUMBER = "episode_number";
	static public final String DB_COLUMN_SEASON_NUMBER = "season_number";
	static public final String DB_COLUMN_SERIES_ID = "alt_series_id";	
	static public final String DB_COLUMN_MPAA_RATING = "mpaa_rating";
	static public final String DB_COLUMN_STAR_RATING = "star_rating";
	static public final String DB_COLUMN_RELEASE_YEAR = "release_year";
	static public final String DB_COLUMN_RECOMMENDATION_ID = "recommendation_id";
	
	
	/**
	 * Shared by all instances and false by default, so bind skips the recommendation column until
	 * the app turns it on.
	 */
	static private boolean s_recommendationSupported = false;
	
	// Flags requesting binding of related data
	static public final String DB_COLUMN_BIND_CASTCREW = "program_bind_castcrew";
	static public final String DB_COLUMN_BIND_CATEGORIES = "program_bind_cat";
	static public final String DB_COLUMN_BIND_GENRES = "program_bind_genre";
		
	// Member variables
	private String _identity = null;
	
	protected String _tmsId = null;
	protected int _programmingType;
	protected String _description = null;
	protected String _episodeNumber = null;
	protected int _season_number = 0;
	/**
	 * Rating and year start at -1 until bind assigns them from the row.
	 */
	protected String _seriesID;
	protected int _mpaaRating = -1;
	protected int _starRating = -1;
	protected int _releaseYear = -1;

	/**
	 * Holds category ids, not labels, in the order bindCategories receives them. Genres hold
	 * display text. bind only appends to these lists, so entries from an earlier bind stay.
	 */
	protected List<String> _categories = new ArrayList<String>();
	protected List<String> _genres = new ArrayList<String>();
	
	/**
	 * Created with the program so that bindCastCrew can fill it in place.
	 */
	protected ICastCrewBase _castCrew = new CastCrewBase();
	private String _searchableDescription;
	
	protected String _recommendationId;
	
	
	protected ProgramBase()
	{
	}
	

	
	// IProgramBase
	@Override
	public String getIdentity()
	{
		return _identity;
	}

	@Override
	public String getTmsid()
	{
		return _tmsId;
	}
	
	public void setTitle(String title)
	{
		_title = title;
	}
	
	public void setEpisodeTitle(String episodeTitle)
	{
		_episodeTitle = episodeTitle;
	}
	
	@Override
	public String getDescription()
	{
		return _description;
	}
	
	public void setDescription(String description)
	{
		_description = description;
	}


	@Override
	public String getSearchableDescription()
	{
		return _searchableDescription;
	}	
	

	/**
	 * Episodic interface support methods
	 */
	public String getEpisodeNumber()
	{
		return _episodeNumber;
	}
	
	public void setEpisodeNumber(String eNumber)
	{
		_episodeNumber = eNumber;
	}
	
	public int getSeasonNumber()
	{
		return _season_number;
	}
	
	public void setSeasonNumber(int sNumber)
	{
		_season_number = sNumber;
	}
	
	/**
	 * getType maps the stored integer to the enum, and both the SHOW and EPISODE types count as
	 * episodic here.
	 */
	@Override
	public boolean isEpisode()
	{
		// get the programming type 
		EProgrammingType progType =  getType();
		// Only return true if the program is a "Show/Episode"
		return (progType.equals(EProgrammingType.PROGRAMMINGTYPE_SHOW) ||
				(progType.equals(EProgrammingType.PROGRAMMINGTYPE_EPISODE)));
	}
	
	@Override
	public int getMpaaRating()
	{
		return _mpaaRating;
	}

	@Override
	public int getStarRating()
	{
		return _starRating;
	}

	@Override
	public int getReleaseYear()
	{
		return _releaseYear;
	}

	/**
	 * Walks the ids in stored order. The first category found is kept as a fallback, and the first
	 * one without a parent replaces it and ends the loop. Example: ids [sub under X, X] picks X's
	 * label. An empty list returns null.
	 */
	@Override
	public String getPrimaryCategory()
	{
		Map<String, IGuideCategory> categoriesById = GuideCategories.getInstance().getCategoriesByIdentity();
		
		IGuideCategory primaryCat = null;
		for(String s : _categories)
		{
			IGuideCategory cat = categoriesById.get(s);
			
			// Fallback, first category is always primary
			if(primaryCat == null)
			{
				primaryCat = cat;
			}
			
			// Find root of selections
			if(cat.getParentCategory() == null)
			{
				primaryCat = cat;
				break;
			}
		}
		
		String primaryCatText = null;
		if(primaryCat != null)
		{
			primaryCatText = primaryCat.getLabel();
		}
		
		return primaryCatText;
	}
	
	@Override
	public void setReleaseYear(int year)
	{
		_releaseYear = year;
	}

	/**
	 * Maps each stored id to the label of its root category, so two subcategories under the same
	 * root yield one label. The HashSet drops duplicates, and the returned order is therefore
	 * unspecified. Each call builds a new list.
	 */
	@Override
	public List<String> getCategories()
	{		
		Set<String> rootLabels = new HashSet<String>();		
		
		if(_categories != null)
		{
			// Convert categories to their root categories
			Map<String, IGuideCategory> categoriesById = GuideCategories.getInstance().getCategoriesByIdentity();
			for(String s : _categories)
			{
				IGuideCategory c = categoriesById.get(s);
				IGuideCategory rootCat = getRootCategory(c);
				
				rootLabels.add(rootCat.getLabel());
			}
		}
		
		return new ArrayList<String>(rootLabels);
	}
	
	
	/**
	 * Returns the internal list itself, so changes made by a caller change this program.
	 */
	@Override
	public List<String> getGenres()
	{
		return _genres;
	}
	
	// Detects the root category of current category
	private IGuideCategory getRootCategory(IGuideCategory category)
	{
		IGuideCategory retVal = null;
		
		IGuideCategory parent = category.getParentCategory();
		
		if(parent == null)
		{
			retVal = category;
		}
		else
		{
			retVal = getRootCategory(parent);
		}
		
		return retVal;
	}
	
	
	@Override
	public String getSeriesID()
	{
		return _seriesID;
	}
	
	@Override
	public EProgrammingType getType()
	{
		return EProgrammingType.get(_programmingType);
	}
	
	@Override
	public ICastCrewBase getCastCrew()
	{
		return _castCrew;
	}
	
	
	/**
	 * Uses exact String.equals against the stored ids, so callers must pass a category id, not a
	 * label.
	 */
	@Override
	public boolean matchCategory(String category)
	{
		boolean retVal = false;
		
		for(String c : _categories)
		{
			if(c.equals(category))
			{
				retVal = true;
				break;
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * super.bind runs first. _identity must be assigned before the bind helpers run, because each
	 * of their queries uses getIdentity() as its parameter.
	 */
	@Override
	public void bind(Cursor c)
	{
		super.bind(c);
		
		_identity = ColumnHelper.getCursorString(c, DB_COLUMN_PROGRAM_ID, null);		
		_tmsId = ColumnHelper.getCursorString(c, DB_COLUMN_TMS_ID, null);
		_programmingType = ColumnHelper.getCursorInteger(c, DB_COLUMN_PROGRAMMING_TYPE, 0);
		_description = ColumnHelper.getCursorString(c, DB_COLUMN_PROGRAM_DESC, null);
		_episodeNumber = ColumnHelper.getCursorString(c, DB_COLUMN_EPISODE_NUMBER, null);
		_season_number = ColumnHelper.getCursorInteger(c, DB_COLUMN_SEASON_NUMBER, 0);
		_seriesID = ColumnHelper.getCursorString(c, DB_COLUMN_SERIES_ID, null);
		_mpaaRating = ColumnHelper.getCursorInteger(c, DB_COLUMN_MPAA_RATING, 0);
		_starRating = ColumnHelper.getCursorInteger(c, DB_COLUMN_STAR_RATING, -1);
		_releaseYear = ColumnHelper.getCursorInteger(c, DB_COLUMN_RELEASE_YEAR, -1);
		
		// The flags come from the same row, so whoever builds the SELECT decides, by adding these
		// columns, whether the related data is loaded.
		if(ColumnHelper.getCursorBoolean(c, DB_COLUMN_BIND_CASTCREW, false))
		{
			bindCastCrew();
		}
		
		if(ColumnHelper.getCursorBoolean(c, DB_COLUMN_BIND_CATEGORIES, false))
		{
			bindCategories();
		}

		if(ColumnHelper.getCursorBoolean(c, DB_COLUMN_BIND_GENRES, false))
		{
			bindGenres();
		}
		
		// When the switch is off, _recommendationId keeps its previous value (null on a new
		// instance).
		if(s_recommendationSupported)
		{
			_recommendationId = ColumnHelper.getCursorString(c, DB_COLUMN_RECOMMENDATION_ID, null);
		}
	}
	

	@Override
	public String getRecommendationId()
	{
		return _recommendationId;
	}
	
	public static void setRecommendationSupported(boolean flag)
	{
		s_recommendationSupported = flag;
	}
	
	@Override
	public String upsertDB(ISQLiteManager manager)
	{
		return null;
	}
	
	/**
	 * Joins credits, people and roles for this program. The cursor is passed on, positioned at its
	 * first row, only when at least one row exists, and it is closed whether or not rows were
	 * found.
	 */
	private void bindCastCrew()
	{
		Cursor c = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, 
				"SELECT Castcredit.cast_person_id as _id, " +
						"Castcredit.cast_person_id as cast_crew_id, " +
						"Cast_Person.first_name as cast_first_name, " +
						"Cast_Person.last_name as cast_last_name, " +
						"Cast_Role.cast_role as cast_role " +
				"FROM Program " +
				"INNER JOIN Castcredit ON Castcredit.program_id = Program.program_id " +
				"INNER JOIN Cast_Person ON Cast_Person.cast_person_id = Castcredit.cast_person_id " +
				"INNER JOIN Cast_Role ON Cast_Role.cast_role_id = Castcredit.cast_role_id " +
				"WHERE (Program.program_id = ?)", 
				new String[] { getIdentity() });
		
		if(c != null)
		{
			if(c.moveToFirst())
			{
				getCastCrew().bind(c);
			}
			c.close();
		}
	}
	
	/**
	 * The ORDER BY parent id fixes the order in which getPrimaryCategory walks the stored ids.
	 * Only category_id is kept from each row.
	 */
	private void bindCategories()
	{
		Cursor c = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, 
				"SELECT Category.category_id as category_id, " + 
						"Category.category_parent_id as category_parent_id, " +
						"Category.category_description as category_description " + 
				"FROM Program " +
				"INNER JOIN Program_Category ON Program_Category.program_id = Program.program_id " +
				"INNER JOIN Category ON Category.category_id = Program_Category.category_id " +
				"WHERE (Program.program_id = ?) " +
				"ORDER BY Category.category_parent_id", 
				new String[] { getIdentity() });
		if(c != null)
		{
			while(c.moveToNext())
			{
				_categories.add(ColumnHelper.getCursorString(c, "category_id", null));
			}
			c.close();
		}
	}
	
	/**
	 * Stores genre text rather than ids, already sorted alphabetically by the query.
	 */
	private void bindGenres()
	{
		Cursor c = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, 
				"SELECT Genre.genre_id as genre_id, " + 
						"Genre.genre_text as genre_text " +
				"FROM Program " +
				"INNER JOIN Program_Genre ON Program_Genre.program_id = Program.program_id " +
				"INNER JOIN Genre ON Genre.genre_id = Program_Genre.genre_id " +
				"WHERE (Program.program_id = ?) " +
				"ORDER BY Genre.genre_text", 
				new String[] { getIdentity() });
		if(c != null)
		{
			while(c.moveToNext())
			{
				_genres.add(ColumnHelper.getCursorString(c, "genre_text", null));
			}
			c.close();
		}
	}	
	
	/**
	 * Compares by title and falls back to episode title. At each level a null sorts after any
	 * non-null value: a null lhs against "Alpha" gives 1, so lhs goes last. Two nulls tie and move
	 * on to the next level.
	 */
	public static int compareTitle(IProgramBase lhs, IProgramBase rhs)
	{
		int compareResult = 0;
		
		Collator coll = MoxiDefaults.defaults().getLocaleCollator();
		
		// Try comparing the titles first
		final String lhsTitle = lhs.getSortableTitle();
		final String rhsTitle = rhs.getSortableTitle();
		if(lhsTitle == null && rhsTitle == null)
		{
			compareResult = 0;
		}
		else if(lhsTitle == null)
		{
			compareResult = 1;
		}
		else if(rhsTitle == null)
		{
			compareResult = -1;
		}
		else
		{
			compareResult = coll.compare(lhsTitle, rhsTitle);
		}
		
		// If the titles are the same, compare episode titles
		if(compareResult == 0)
		{
			final String lhsEpisodeTitle = lhs.getSortableEpisodeTitle();
			final String rhsEpisodeTitle = rhs.getSortableEpisodeTitle();
			if(lhsEpisodeTitle == null && rhsEpisodeTitle == null)
			{
				compareResult = 0;
			}
			else if(lhsEpisodeTitle == null)
			{
				compareResult = 1;
			}
			else if(rhsEpisodeTitle == null)
			{
				compareResult = -1;
			}
			else
			{
				compareResult = coll.compare(lhsEpisodeTitle, rhsEpisodeTitle);
			}
		}
		
		return compareResult;
	}
	
	/**
	 * Same null-last rules as compareTitle, but with the priority reversed: episode title first,
	 * then title.
	 */
	public static int compareEpisodeTitle(IProgramBase lhs, IProgramBase rhs)
	{
		int compareResult = 0;
		
		Collator coll = MoxiDefaults.defaults().getLocaleCollator();
		
		// Try comparing the episode titles first
		final String lhsEpisodeTitle = lhs.getSortableEpisodeTitle();
		final String rhsEpisodeTitle = rhs.getSortableEpisodeTitle();
		if(lhsEpisodeTitle == null && rhsEpisodeTitle == null)
		{
			compareResult = 0;
		}
		else if(lhsEpisodeTitle == null)
		{
			compareResult = 1;
		}
		else if(rhsEpisodeTitle == null)
		{
			compareResult = -1;
		}
		else
		{
			compareResult = coll.compare(lhsEpisodeTitle, rhsEpisodeTitle);
		}
		
		// If the episode titles are the same, compare titles
		if(compareResult == 0)
		{
			final String lhsTitle = lhs.getSortableTitle();
			final String rhsTitle = rhs.getSortableTitle();
			if(lhsTitle == null && rhsTitle == null)
			{
				compareResult = 0;
			}
			else if(lhsTitle == null)
			{
				compareResult = 1;
			}
			else if(rhsTitle == null)
			{
				compareResult = -1;
			}
			else
			{
				compareResult = coll.compare(lhsTitle, rhsTitle);
			}
		}
		
		return compareResult;
	}
	
	
	/**
	 * Delegates to the static version with this program as the left side.
	 */
	@Override
	public int compareTitle(IProgramBase v)
	{
		return compareTitle(this, v);
	}
	
	@Override
	public int compareEpisodeTitle(IProgramBase v)
	{
		return compareEpisodeTitle(this, v);
	}
	
	/**
	 * Calls through the interface method, so an implementation that overrides compareTitle decides
	 * the order.
	 */
	public static Comparator<IProgramBase> TitleSort = new Comparator<IProgramBase>()
	{
		@Override
		public int compare(IProgramBase lhs, IProgramBase rhs)
		{
			return lhs.compareTitle(rhs);
		}
	};	
}
