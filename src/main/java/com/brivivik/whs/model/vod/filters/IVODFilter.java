/*
 * Contract for VOD filters: for assets and for categories, a flag saying whether filtering
 * applies, an in-memory accept test, a flag for SQL support and an SQL rewrite, plus a name.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODCategory;

public interface IVODFilter
{
    public boolean filtersAssets();
    public boolean acceptsAsset(VODAsset asset);
    
    public boolean filtersAssetsSql();
    public String addFilterAssetSql(String sql);
    
    public boolean filtersCategories();
    public boolean acceptsCategory(VODCategory category);
    
    public boolean filtersCategoriesSql();
    public String addFilterCategorySql(String sql);
    
    public String getName();
}
