/*
 * Category filter whose short name repeats its name and whose color is 0.
 */
package com.brivivik.whs.model.guide.filters;

public class ProgramCategoryFilter extends GuideFilter {

    public ProgramCategoryFilter(String name, int iconId){
        super(name, name, iconId, 0);
    }
}
