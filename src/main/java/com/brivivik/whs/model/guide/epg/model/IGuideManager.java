/*
 * Declares no members; the full guide manager interface is in the epg package.
 */
package com.brivivik.whs.model.guide.epg.model;

public interface IGuideManager {
}
