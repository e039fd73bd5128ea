/*
 * Rating filter that passes its title, short name, icon and color unchanged to GuideFilter.
 */
package com.brivivik.whs.model.guide.filters;

public class ShowingTVRatingFilter extends GuideFilter {


    public ShowingTVRatingFilter(String titleIcon, String shortName, int iconId, int color){
        super(titleIcon, shortName, iconId, color);
    }
}
