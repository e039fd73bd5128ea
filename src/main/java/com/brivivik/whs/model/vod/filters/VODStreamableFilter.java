/*
 * Accepts only assets that report themselves streamable and always claims to filter, but the check
 * runs per asset through acceptsAsset rather than in the query.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;

public class VODStreamableFilter extends VODFilterBase {

	public VODStreamableFilter() {
		super("SVODStreamableFilter");
	}
	
	@Override
	public boolean acceptsAsset(VODAsset asset) {
		return asset.isStreamable();
	}
	
	@Override
	public boolean filtersAssetsSql() {
		return filtersAssets();
	}
	
	@Override
	public String addFilterAssetSql(String sql) {
		// No SQL clause is added for streamability
		filtersAssets();
		
		return sql;
	}
	
	@Override
	public boolean filtersAssets() {
		return true;
	}
}
