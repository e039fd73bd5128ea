/*
 * Keeps only VOD assets that have an HD version, checked in memory through hasHd and in SQL
 * through an asset_has_hd condition; the filter is always active.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;

public class VODHDFilter extends VODFilterBase
{
    protected VODHDFilter() {
        super("VODHDFilter");
    }
    
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean acceptsAsset(VODAsset asset)
    {
        return asset.hasHd();
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean filtersAssetsSql()
    {
        return filtersAssets();
    }
    
    @Override
    public String addFilterAssetSql(String origSql)
    {
        String sql = origSql;
        if (filtersAssets())
        {
            // Produces "(asset_has_hd=1)" and adds it through addFilterSql.
            sql = addFilterSql(sql, String.format("(%s=1)", "asset_has_hd"));
        }
        return sql;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean filtersAssets()
    {
        return true;
    }

}
