/*
 * Holds filter choices (source, genre, TV, MPAA and star rating) and turns the rating and genre
 * choices into SQL WHERE fragments. Each setter writes its value to MoxiSharedPreferences under
 * the matching TAG_ key, stores it in the field, and then sends a usage event, so the saved
 * preferences and the fields move together. updateFrom and the Parcel constructor change only the
 * fields. where chains scheduleWhere, programWhere and genreWhere, and each one appends its term
 * to the text the previous one returned. The object is passed around as a Parcelable whose field
 * order is fixed by writeToParcel.
 */
package com.brivivik.whs.util.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.model.GuideCategories;
import com.brivivik.whs.model.guide.epg.model.IGuideCategories;
import com.brivivik.whs.util.db.query.SearchQuery.SearchSource;
import com.brivivik.whs.util.usage.UsageTracker;

public class ShowingFilter implements Parcelable {

	// =========================================
	// Constants
	// =========================================

	private static final String TAG = ShowingFilter.class.getSimpleName();

	// Queries
	public static final String OPER_GOE = " >= ";
	/**
	 * Operators and keywords carry surrounding spaces, so they can be appended directly between
	 * column names and values without extra separators.
	 */
	public static final String OPER_EQU = " = ";
	public static final String OPER_NOT = " <> ";
	public static final String OPER_LOE = " <= ";
	public static final String OPER_IN_S = " IN ( ";
	public static final String OPER_IN_E = " ) ";
	public static final String WHERE = " WHERE ";
	public static final String CLAUSE_AND = " AND ";
	public static final String CLAUSE_OR = " OR ";
	
	/**
	 * These defaults (ALL, null, 0) mean no filter, and hasFilter and reset rely on exactly these
	 * values.
	 */
	private SearchSource _source = SearchSource.ALL;
	private String _genre = null;
	private int _tvRating = 0;
	private int _mpaaRating = 0;
	private int _starRating = 0;

	/**
	 * Keys for the saved preferences; the same strings are sent as the event label when a setter
	 * reports a change.
	 */
	private String TAG_SOURCE = "source";
	private String TAG_GENRE = "genre";
	private String TAG_TV_RATING = "tv.rating";
	private String TAG_MPAA_RATING = "mpaa.rating";
	private String TAG_STAR_RATING = "rating";
	
	/**
	 * Event actions sent to UsageTracker, with the active_tab preference string as the category.
	 */
	private String TAG_FILTERS_DEACTIVATED = "custom.filter.deactivate";
	private String TAG_FILTERS_ACTIVATED = "custom.filter.activate";

	// =========================================
	// Constructors
	// =========================================
	
	public ShowingFilter() { }
	
	/**
	 * Reads fields in the order writeToParcel writes them: source ordinal, genre, star, TV, MPAA.
	 * The source is restored by ordinal, so reordering the SearchSource constants changes what a
	 * parcel decodes to.
	 */
	public ShowingFilter(Parcel in) {
		_source = SearchSource.values()[in.readInt()];
		_genre = in.readString();
		_starRating = in.readInt();
		_tvRating = in.readInt();
		_mpaaRating = in.readInt();
	}

	// =========================================
	// Methods
	// =========================================

	public boolean hasFilter() {
		// True when any field differs from its default; a source other than ALL counts even though
		// none of the where methods use the source.
		return (_source != SearchSource.ALL || _genre != null || _tvRating > 0 || _mpaaRating > 0 || _starRating > 0);
	}
	


	public void reset() {
		Log.i(TAG,"reset");
		
		// Checked before clearing, so the deactivate event is sent only when some filter was
		// active.
		if (hasFilter()==true)
			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),TAG_FILTERS_DEACTIVATED,null,null);
		
		_source = SearchSource.ALL;
		_genre = null;
		_tvRating = 0;
		_mpaaRating = 0;
		_starRating = 0;
		
		// Writes the defaults back so the stored preferences match the cleared fields; the genre
		// key receives null.
		MoxiSharedPreferences pref = MoxiSharedPreferences.getInstance();
		pref.putInt(TAG_SOURCE, _source.ordinal());
		pref.putString(TAG_GENRE, _genre);
		pref.putInt(TAG_TV_RATING, _tvRating);
		pref.putInt(TAG_MPAA_RATING, _mpaaRating);
		pref.putInt(TAG_STAR_RATING, _starRating);
	}
	
	// ============================================
	// Building the where clause for the active filters
	// ============================================
	//
	public String where(String where, boolean isDVR) {
		// Process showing filters
		String currentWhere = scheduleWhere(where == null ? WHERE : where, isDVR);
		// Each step appends after the text the previous one produced. With no filter set and a
		// null start, the result is just " WHERE ".
		currentWhere = programWhere(currentWhere, isDVR);
		currentWhere = genreWhere(currentWhere, isDVR);
		
		return currentWhere;
	}
	

	public String scheduleWhere(String where, boolean isDVR) {
		StringBuilder newWhere = new StringBuilder(where == null ? WHERE : where);
		// Add tv_rating to where clause:
		if (_tvRating > 0) {
			// Adds AND only when earlier terms exist, so the first term follows WHERE directly.
			if (hasTerms(newWhere)) {
				newWhere.append(CLAUSE_AND);
			}
			// With rating 4 and isDVR false this appends (Schedule.tv_rating <= 4 AND
			// Schedule.tv_rating <> 0), so rows rated 0 are excluded.
			newWhere.append("(");
			newWhere.append(isDVR ? "DVR_Showing.tv_rating" : "Schedule.tv_rating");
			newWhere.append(OPER_LOE);
			newWhere.append(_tvRating);
			newWhere.append(CLAUSE_AND);
			newWhere.append((isDVR == false) ? "Schedule.tv_rating" : "DVR_Showing.tv_rating");
			newWhere.append(OPER_NOT);
			newWhere.append("0");
			newWhere.append(")");
		}
		
		return newWhere.toString();
	}
	
	public String programWhere(String where, boolean isDVR) {
		StringBuilder newWhere = new StringBuilder(where == null ? WHERE : where);
		// Add mpaa_rating to where clause:
		if (_mpaaRating > 0) {
			if (hasTerms(newWhere)) {
				newWhere.append(CLAUSE_AND);
			}
			// Rows with a NULL MPAA rating pass: rating 3 gives (Program.mpaa_rating <= 3 OR
			// Program.mpaa_rating IS NULL ). The parentheses keep the OR from combining with
			// neighbouring AND terms.
			newWhere.append("(");
			newWhere.append(isDVR ? "DVR_Program.mpaa_rating" : "Program.mpaa_rating");
			newWhere.append(OPER_LOE);
			newWhere.append(_mpaaRating);
			newWhere.append(CLAUSE_OR);
			newWhere.append((isDVR == false) ? "Program.mpaa_rating" : "DVR_Program.mpaa_rating");
			newWhere.append(" IS NULL ");			
			newWhere.append(")");
		}
		
		// Add star_rating to where clause:
		if (_starRating > 0) {
			if (hasTerms(newWhere)) {
				newWhere.append(CLAUSE_AND);
			}
			// This is a minimum rather than a maximum: star rating 2 appends Program.star_rating
			// >= 2, without parentheses because it is a single comparison.
			newWhere.append(isDVR ? "DVR_Program.star_rating" : "Program.star_rating");
			newWhere.append(OPER_GOE);
			newWhere.append(_starRating);
		}
		
		return newWhere.toString();
	}
	
	public String genreWhere(String where, boolean isDVR) {
		StringBuilder newWhere = new StringBuilder(where == null ? WHERE : where);
		// Add genre to where clause:
		if (_genre != null) {
			// Finds the first root category whose label equals the genre, ignoring case; if none
			// matches, no genre term is added at all.
			IGuideCategories.IGuideCategory selectedGenre = null;
			for (IGuideCategories.IGuideCategory cat : GuideCategories.getInstance().getRootCategories()) {
				if (cat.getLabel().equalsIgnoreCase(_genre)) {
					selectedGenre = cat;
					break;
				}
			}
			if (selectedGenre != null) {
				if (hasTerms(newWhere)) {
					newWhere.append(CLAUSE_AND);
				}
				// Lists the matched category's identity followed by each identity from
				// getCategories(). For example, root 10 with entries 11 and 12 gives
				// Program_Category.category_id IN ( 10,11,12 ).
				newWhere.append("Program_Category.category_id");
				newWhere.append(OPER_IN_S);
				newWhere.append(selectedGenre.getIdentity());
				for (IGuideCategories.IGuideCategory category : selectedGenre.getCategories()) {
					newWhere.append(",");
					newWhere.append(category.getIdentity());
				}
				newWhere.append(OPER_IN_E);
			}
		}
		
		return newWhere.toString();
	}
	

	/**
	 * Treats empty text and a bare WHERE (any case, any surrounding spaces) as having no terms,
	 * which tells the callers whether to prefix AND.
	 */
	private static boolean hasTerms(StringBuilder where) {
		String text = where.toString().trim();
		return text.length() > 0 && !text.equalsIgnoreCase(WHERE.trim());
	}

	public void setSource(SearchSource source) {
		Log.i(TAG,"setSource");
		MoxiSharedPreferences.getInstance().putInt(TAG_SOURCE, source.ordinal());
		_source = source;
		
		// Event choice: if nothing is filtered any more, deactivation is reported with this field
		// as the label. If this field is now set, activation is reported. Clearing this field
		// while others stay active sends nothing. The other setters follow the same pattern.
		if (hasFilter()==false)
			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),TAG_FILTERS_DEACTIVATED,TAG_SOURCE,null);
		else if (_source != SearchSource.ALL)
			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),TAG_FILTERS_ACTIVATED,TAG_SOURCE,null);
		
	}
	
	public SearchSource getSource() {
		return _source;
	}
	
	public void setGenre(String genre) {
		Log.i(TAG,"setGenre " + genre);
		MoxiSharedPreferences.getInstance().putString(TAG_GENRE, genre);
		_genre = genre;
		
		if (hasFilter()==false)
			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),TAG_FILTERS_DEACTIVATED,TAG_GENRE,null);		
		else if (_genre != null)
			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),TAG_FILTERS_ACTIVATED,TAG_GENRE,null);
	}
	
	public String getGenre() {
		return _genre;
	}
	
	public void setTvRating(int tvRating) {
		Log.i(TAG,"setTvRating");
		MoxiSharedPreferences.getInstance().putInt(TAG_TV_RATING, tvRating);
		_tvRating = tvRating;
		
		if (hasFilter()==false)
			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),TAG_FILTERS_DEACTIVATED,TAG_TV_RATING,null);		
		else if (_tvRating > 0)
			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),TAG_FILTERS_ACTIVATED,TAG_TV_RATING,null);
		
	}
	
	public int getTvRating() {
		return _tvRating;
	}

	public void setMpaaRating(int mpaaRating) {
        Log.i(TAG,"setMpaaRating " + mpaaRating);
        MoxiSharedPreferences.getInstance().putInt(TAG_MPAA_RATING, mpaaRating);
        _mpaaRating = mpaaRating;
        
        if (hasFilter()==false)
                UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),TAG_FILTERS_DEACTIVATED,TAG_MPAA_RATING,null);             
        else if (_mpaaRating > 0)
                UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),TAG_FILTERS_ACTIVATED,TAG_MPAA_RATING,null);
	}

	public int getMpaaRating() {
        return _mpaaRating;
	}
	
	public void setStarRating(int starRating) {
		Log.i(TAG,"setStarRating");
		MoxiSharedPreferences.getInstance().putInt(TAG_STAR_RATING, starRating);
		_starRating = starRating;
		
		if (hasFilter()==false)
			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),TAG_FILTERS_DEACTIVATED,TAG_STAR_RATING,null);		
		else if (_starRating > 0)
			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),TAG_FILTERS_ACTIVATED,TAG_STAR_RATING,null);

	}
	
	public int getStarRating() {
		return _starRating;
	}

	/**
	 * Copies all five fields without writing preferences or sending events, unlike the setters; a
	 * null argument leaves this filter unchanged.
	 */
	public void updateFrom(ShowingFilter otherFilter) {
		if (otherFilter != null) {
			_source = otherFilter.getSource();
			_genre = otherFilter.getGenre();
			_starRating = otherFilter.getStarRating();
			_tvRating = otherFilter.getTvRating();
			_mpaaRating = otherFilter.getMpaaRating();
		}
	}

	@Override
	public boolean equals(Object o) {
		if ( (o!=null) && (o instanceof ShowingFilter) ) {
			ShowingFilter to = (ShowingFilter)o;
			// Genre is compared ignoring case, the same way genreWhere matches labels; the other
			// four fields must be identical.
			return  (( (_genre==null && to._genre == null) || (_genre!=null && _genre.equalsIgnoreCase(to._genre))) &&
					    _source == to._source &&
					    _tvRating == to._tvRating &&
					    _mpaaRating == to._mpaaRating &&
					    _starRating == to._starRating);
		}
		// Reached only for null or non-ShowingFilter arguments, where Object.equals compares
		// identity and so gives false.
		return super.equals(o);
	}
	
    // =========================================
    // Implementation of Parcelable interface
    // =========================================

    public static final Parcelable.Creator<ShowingFilter> CREATOR = new Parcelable.Creator<ShowingFilter>() {
        @Override
        public ShowingFilter createFromParcel(Parcel in) {
            return new ShowingFilter(in);
        }

        @Override
        public ShowingFilter[] newArray(int size) {
            return new ShowingFilter[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor; a null genre is written as a null string
		// and reads back as null.
		dest.writeInt(_source.ordinal());
		dest.writeString(_genre);
		dest.writeInt(_starRating);
		dest.writeInt(_tvRating);
		dest.writeInt(_mpaaRating);
	}


}
