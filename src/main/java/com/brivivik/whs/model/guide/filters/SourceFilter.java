/*
 * Guide filter tied to a SearchQuery.SearchSource. Its name doubles as its short name, its color
 * is 0, and getSourceType returns the source given at construction.
 */
package com.brivivik.whs.model.guide.filters;

import com.brivivik.whs.util.db.query.SearchQuery;

public class SourceFilter extends GuideFilter {


    private SearchQuery.SearchSource _sourceType;

    public SourceFilter(String titleIcon, int iconId, SearchQuery.SearchSource filterType){
        super(titleIcon, titleIcon, iconId, 0);
        _sourceType = filterType;
    }

    public SearchQuery.SearchSource getSourceType(){
        return _sourceType;
    }
}
