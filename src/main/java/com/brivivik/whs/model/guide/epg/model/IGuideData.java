/*
 * Gives the guide's time span: earliest air start and latest end.
 */
package com.brivivik.whs.model.guide.epg.model;

import java.util.Calendar;

public interface IGuideData {
	Calendar getMinAirDate();
	Calendar getMaxEndDate();
}
