/*
 * Reports whether an item is user hidden and its cursor row position.
 */
package com.brivivik.whs.model.guide.epg.model;

public interface ICursorData {

	boolean isUserHidden();

	int getCursorPosition();

}
