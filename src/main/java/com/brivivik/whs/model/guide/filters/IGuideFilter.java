/*
 * Read-only view of a guide filter's names, icon resource id and color.
 */
package com.brivivik.whs.model.guide.filters;

public interface IGuideFilter {

    String getName();
    String getShortName();
    int getIconResourceId();
    int getColor();
}
