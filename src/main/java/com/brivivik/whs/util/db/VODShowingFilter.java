/*
 * Implements IVODFilter as a filter that reports it filters neither assets nor categories, either
 * in memory or by SQL. The constructor ignores its ShowingFilter argument, both SQL methods return
 * null, and both accept methods return false.
 */
package com.brivivik.whs.util.db;

import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODCategory;

public class VODShowingFilter implements IVODFilter {

	
	@SuppressWarnings("unused")
	public VODShowingFilter(ShowingFilter filter) {
	}

	@Override
	public String getName() {
		// A fixed name that does not depend on any filter values.
		return "VODShowingFilter";
	}

	@Override
	public boolean filtersAssets() {
		return false;
	}

	@Override
	public boolean filtersCategories() {
		return false;
	}

	@Override
	public boolean filtersAssetsSql() {
		return false;
	}

	@Override
	public boolean filtersCategoriesSql() {
		return false;
	}

	@Override
	public String addFilterAssetSql(String sql) {
		return null;
	}

	@Override
	public String addFilterCategorySql(String sql) {
		return null;
	}

	@Override
	@SuppressWarnings("unused")
	public boolean acceptsAsset(VODAsset asset) {
		return false;
	}

	@Override
	@SuppressWarnings("unused")
	public boolean acceptsCategory(VODCategory category) {
		return false;
	}

}
