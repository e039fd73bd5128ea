/*
 * Star rating filter that uses its name as its short name too.
 */
package com.brivivik.whs.model.guide.filters;

public class ProgramStarRatingFilter extends GuideFilter{

    public ProgramStarRatingFilter(String name, int iconId, int color){
        super(name, name, iconId, color);
    }
}
