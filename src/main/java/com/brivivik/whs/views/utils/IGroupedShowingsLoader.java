package com.brivivik.whs.views.utils;

import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;

/**
 * A screen of grouped showings that builds the query for one group's children.
 */
public interface IGroupedShowingsLoader {
    public ShowingsQueryInfo getChildrenQuery(String groupId);
}
