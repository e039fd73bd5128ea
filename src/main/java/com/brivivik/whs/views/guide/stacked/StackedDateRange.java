/*
 * Holds the start and end Calendars of a stacked guide range.
 */
package com.brivivik.whs.views.guide.stacked;

import java.util.Calendar;

public class StackedDateRange
{
	Calendar start;
	Calendar end;
}
