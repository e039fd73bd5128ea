/*
 * Marker interface that extends IVODFilter and adds no members.
 */
package com.brivivik.whs.model.vod.filters;

public interface IVODFilterBase extends IVODFilter
{
}
