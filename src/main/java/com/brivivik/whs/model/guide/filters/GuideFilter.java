/*
 * Base for guide filters that stores a display name, a short name, an icon resource id and a
 * color. The constructor sets them once, and the IGuideFilter getters return them unchanged.
 */
package com.brivivik.whs.model.guide.filters;

public abstract class GuideFilter implements IGuideFilter {

    private String _name;
    private String _shortName;
    private int _iconId;
    private int _color;

    public GuideFilter(String name, String shortName, int iconId, int color){
        _name = name;
        _shortName = shortName;
        _iconId = iconId;
        _color = color;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getShortName() {
        return _shortName;
    }

    @Override
    public int getIconResourceId() {
        return _iconId;
    }

    @Override
    public int getColor() {
        return _color;
    }
}
