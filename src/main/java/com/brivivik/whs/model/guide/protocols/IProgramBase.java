/*
 * Describes one guide program: its type, cast and crew, categories, ratings, episode and season
 * numbers and air date. It also has setters for several of these and a call that writes the
 * program to a SQLite-backed store. EProgrammingType maps stored integers to program types, and
 * EStarRatings gives the integer scale used for star ratings.
 */
package com.brivivik.whs.model.guide.protocols;

import com.brivivik.whs.util.db.ISQLiteManager;

import java.util.Calendar;
import java.util.List;

public interface IProgramBase extends IEpisodicBase, IBindable {
	public static enum EProgrammingType  {
		PROGRAMMINGTYPE_UNKNOWN(0),
		PROGRAMMINGTYPE_MOVIE(1),
		PROGRAMMINGTYPE_SHOW(2),
		PROGRAMMINGTYPE_EPISODE(3),
		PROGRAMMINGTYPE_SPORTS(4),
		PROGRAMMINGTYPE_INVALID(5);
		
		private int _value;
		
		private EProgrammingType(int value) {
			_value = value;
		}
		
		public int getValue() {
			return _value;
		}
		
		/**
		 * Scans every constant for a matching number and throws IllegalArgumentException, with
		 * that number as the message, when none matches. For example, get(5) returns INVALID while
		 * get(6) throws.
		 */
		public static EProgrammingType get(int value) {
			for(EProgrammingType type : EProgrammingType.values() )
				if(value == type.getValue())
					return type;
			throw new IllegalArgumentException(Integer.toString(value));
		}
	}

	static class EStarRatings {
		public static final int STAR_RATING_UNKNOWN = 0;
		/**
		 * Each step adds half a star, so 3 means two stars and 7 means four; 0 is unknown and 8 is
		 * invalid.
		 */
		public static final int STAR_RATING_ONE = 1;
		public static final int STAR_RATING_ONE_AND_HALF = 2;
		public static final int STAR_RATING_TWO = 3;
		public static final int STAR_RATING_TWO_AND_HALF = 4;
		public static final int STAR_RATING_THREE = 5;
		public static final int STAR_RATING_THREE_AND_HALF = 6;
		public static final int STAR_RATING_FOUR = 7;
		public static final int STAR_RATING_INVALID = 8;
	}
	
	ICastCrewBase getCastCrew();
	List<String> getCategories();
	String getDescription();
	String getEpisodeNumber();
	List<String> getGenres();
	int getMpaaRating();
	String getPrimaryCategory();
	String getRecommendationId();
	int getReleaseYear();
	String getSearchableDescription();
	int getSeasonNumber();
	String getSeriesID();
	int getStarRating();
	EProgrammingType getType();
	String getTmsid();
	
	void setDescription(String description);
	void setEpisodeNumber(String episodeNumber);
	void setTitle(String title);
	void setEpisodeTitle(String title);
	void setOriginalAirDate(Calendar originalAirDate);
	void setSeasonNumber(int seasonNumber);
	void setReleaseYear(int releaseYear);
	
	Calendar getOriginalAirDate();
	
	boolean isEpisode();
	boolean matchCategory(String category) ;
	
	int compareTitle(IProgramBase programToCompare);
	int compareEpisodeTitle(IProgramBase programToCompare);
	
	String upsertDB(ISQLiteManager manager);
}
