/*
 * Keeps assets whose TV rating is positive and no higher than a configured ceiling, either per
 * asset or as a SQL condition appended through VODFilterBase.addFilterSql; a ceiling of 0 turns
 * the filter off.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;

import java.util.Locale;

public class VODTVRatingFilter extends VODFilterBase {
	
	private int _rating;
	
	public VODTVRatingFilter(int rating) {
		super("VODTVRating");
		
		_rating = rating;
	}
	
	@Override
	public boolean filtersAssets() {
		return _rating != 0;
	}
	
	@Override
	public boolean acceptsAsset(VODAsset asset) {
		int rating = asset.getTvRating();
		
		// Unrated assets (0 or below) always fail; with ceiling 4, ratings 1 to 4 pass and 5
		// fails.
		return rating > 0 && (rating <= _rating);
	}
	
	@Override
	public boolean filtersAssetsSql() {
		return filtersAssets();
	}
	
	@Override
	public String addFilterAssetSql(String sql) {
		if (filtersAssets()) {
			// Builds the same test as acceptsAsset, e.g. ceiling 4 gives (asset_tv_rating>0 AND
			// asset_tv_rating<=4).
			sql = VODFilterBase.addFilterSql(sql,
					String.format(Locale.US, "(%s>%d AND %s<=%d)", 
							"asset_tv_rating",
							0,
							"asset_tv_rating",
							_rating));
		}
		
		return sql;
	}
}
