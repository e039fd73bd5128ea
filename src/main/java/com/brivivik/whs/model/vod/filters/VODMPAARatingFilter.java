/*
 * Keeps VOD assets whose MPAA rating is positive and no higher than a given ceiling, both in
 * memory and as an SQL range on asset_movie_rating. A ceiling of 0 turns the filter off.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;

import java.util.Locale;

public class VODMPAARatingFilter extends VODFilterBase
{
    private int _rating;
    
    public VODMPAARatingFilter(int rating) {
        super("VODMPAARatingFilter");
        _rating = rating;
    }
    
    @Override
    public boolean filtersAssets()
    {
        return _rating != 0;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean acceptsAsset(VODAsset asset)
    {
        int rating = asset.getMpaaRating();
        // Unrated assets, with a rating of 0 or less, are always rejected; with a ceiling of 4,
        // ratings 1 through 4 pass.
        return ((rating > 0) && (rating <= _rating));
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
            // For a ceiling of 4 this gives "(asset_movie_rating>0 AND asset_movie_rating<=4)";
            // Locale.US keeps the digits in ASCII.
            String filter = String.format(Locale.US, "(%s>%d AND %s<=%d)", 
                    "asset_movie_rating", 0,
                    "asset_movie_rating", _rating);
            sql = addFilterSql(sql, filter);
        }
        return sql;
    }
}
