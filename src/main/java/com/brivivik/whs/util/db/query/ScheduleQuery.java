/*
 * Selects the ids of schedule attributes whose text is HD; LIKE without wildcards matches the
 * whole text.
 */
package com.brivivik.whs.util.db.query;

public class ScheduleQuery
{
	public static final String DB_SELECT_SCHEDULE_HD_MASK =
		"SELECT attribute_id FROM program_attribute " +
			"WHERE attribute_type LIKE 'SCHEDULE_ATTRIBUTE' AND attribute_text LIKE 'HD'";
}
