/*
 * Rating filter that passes all four values unchanged to GuideFilter.
 */
package com.brivivik.whs.model.guide.filters;

public class ProgramMPAARatingFilter extends GuideFilter {

    public ProgramMPAARatingFilter(String name, String shortName, int iconId, int color){

        super(name, shortName, iconId, color);
    }
}
