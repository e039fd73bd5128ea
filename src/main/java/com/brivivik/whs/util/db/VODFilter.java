/*
 * Builds a WHERE clause for the vod_asset table from the genre, TV rating and MPAA rating of a
 * ShowingFilter. The constructor copies those three values once, so later changes to the
 * ShowingFilter are not seen, and its source and star rating are not used. where runs
 * tvRatingWhere, mpaaRatingWhere and genreWhere in turn, each appending an AND-joined term to the
 * previous text. It returns an empty string when only the bare WHERE remains.
 */
package com.brivivik.whs.util.db;

import com.brivivik.whs.model.vod.model.VODAsset;

public class VODFilter {

	// =========================================
	// Fields
	// =========================================

	private String _genre = null;
	private int _tvRating = 0;
	private int _mpaaRating = 0;
	
	// =========================================
	// Constructors
	// =========================================
	
	public VODFilter(ShowingFilter showingFilter) {
		// Dereferences showingFilter directly, so a null argument throws NullPointerException.
		_genre = showingFilter.getGenre();
		_tvRating = showingFilter.getTvRating();
		_mpaaRating = showingFilter.getMpaaRating();
	}

	// =========================================
	// Methods
	// =========================================

	public String where(String where) {
		// Process showing filters
		String currentWhere = tvRatingWhere(where == null ? " WHERE " : where);
		currentWhere = mpaaRatingWhere(currentWhere);
		currentWhere = genreWhere(currentWhere);
		
		// With no active filter and a null start, the text is " WHERE ", which is returned as an
		// empty string instead.
		return currentWhere.trim().equalsIgnoreCase("WHERE") ? "" : currentWhere;
	}

	public String tvRatingWhere(String where) {
		StringBuilder newWhere = new StringBuilder(where == null ? " WHERE " : where);
		// Add tv_rating to where clause:
		if (_tvRating > 0) {
			if (newWhere.length() > 0 && !newWhere.toString().trim().equalsIgnoreCase("WHERE")) {
				newWhere.append(" AND ");
			}
			// Rating 0 is excluded with > 0: rating 4 gives (vod_asset.tv_rating > 0 AND
			// vod_asset.tv_rating <= 4).
			newWhere.append("(");
			newWhere.append("vod_asset");
			newWhere.append(".");
			newWhere.append("tv_rating");
			newWhere.append(" > 0");
			newWhere.append(" AND ");
			newWhere.append("vod_asset");
			newWhere.append(".");
			newWhere.append("tv_rating");
			newWhere.append(" <= ");
			newWhere.append(_tvRating);
			newWhere.append(")");
		}
		
		
		return newWhere.toString();
	}
	
	public String mpaaRatingWhere(String where) {
		StringBuilder newWhere = new StringBuilder(where == null ? " WHERE " : where);
		// Add mpaa_rating to where clause:
		if (_mpaaRating > 0) {
			if (newWhere.length() > 0 && !newWhere.toString().trim().equalsIgnoreCase("WHERE")) {
				newWhere.append(" AND ");
			}
			// Sets only an upper bound on movie_rating, so rows whose rating is NULL fail the <=
			// comparison in SQL and are dropped.
			newWhere.append("(");
			newWhere.append("vod_asset");
			newWhere.append(".");
			newWhere.append("movie_rating");
			newWhere.append(" <= ");
			newWhere.append(_mpaaRating);
			newWhere.append(")");
		}
		
		return newWhere.toString();
	}
	
	public String genreWhere(String where) {
		StringBuilder newWhere = new StringBuilder(where == null ? " WHERE " : where);
		// Add genre to where clause:
		if (_genre != null) {
			// When VODAsset gives no id for the genre, the clause is left unchanged.
			String genreId = VODAsset.getGenreIdForGenre(_genre);
			if (genreId!=null) {
				if (newWhere.length() > 0 && !newWhere.toString().trim().equalsIgnoreCase("WHERE")) {
					newWhere.append(" AND ");
				}
				// Matches the genre id at the middle, start or end of the comma separated list
				String searchTerm = "%";
				newWhere.append("(");
				newWhere.append("vod_asset");
				newWhere.append(".");
				newWhere.append("genres");
				newWhere.append(" LIKE ");
				newWhere.append("'");
				newWhere.append(searchTerm);
				newWhere.append(",");
				newWhere.append(genreId);
				newWhere.append(",");
				newWhere.append(searchTerm);
				newWhere.append("'");
				newWhere.append(" OR ");
				newWhere.append("vod_asset");
				newWhere.append(".");
				newWhere.append("genres");
				newWhere.append(" LIKE ");
				newWhere.append("'");
				newWhere.append(genreId);
				newWhere.append(",");
				newWhere.append(searchTerm);
				newWhere.append("'");
				newWhere.append(" OR ");
				newWhere.append("vod_asset");
				newWhere.append(".");
				newWhere.append("genres");
				newWhere.append(" LIKE ");
				newWhere.append("'");
				newWhere.append(searchTerm);
				newWhere.append(",");
				newWhere.append(genreId);
				newWhere.append("'");
				newWhere.append(")");
			}			
		}
		
		return newWhere.toString();
	}
}
