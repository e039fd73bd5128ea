/*
 * Keeps VOD assets that list a given genre, comparing without regard to case after turning
 * underscores in the genre into spaces.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;

public class VODGenreFilter extends VODFilterBase
{
    String _genre;
    
    protected VODGenreFilter(String genre) {
        super("VODGenreFilter");
        // E.g. "science_fiction" becomes "science fiction"; a null genre throws
        // NullPointerException here.
        String upGenre = genre;
        upGenre = upGenre.replace("_", " ");
        _genre = upGenre;
    }
    
    @Override
    public boolean filtersAssets()
    {
        return ((_genre != null) && (_genre.length() > 0));
    }
    
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean acceptsAsset(VODAsset asset)
    {
        // Assets with no genres are rejected.
        boolean result = false;
        for (String assetGenre : asset.getGenres()) 
        {
            if (assetGenre.equalsIgnoreCase(_genre))
            {
                result = true;
                break;
            }
        }
        return result;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean filtersAssetsSql()
    {
        return filtersAssets();
    }
}
