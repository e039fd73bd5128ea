/*
 * Builds an UPDATE that clears the parent of each named category, with one placeholder per name: a
 * count of 3 gives "(?, ?, ?)", and 0 still gives "(?)".
 */
package com.brivivik.whs.util.db.query;

public class CategoryQuery
{
	public static final String DB_UPDATE_ROOT_CATEGORIES = "UPDATE category SET category_parent_id = NULL WHERE category_description IN ";

	public static String getUpdateRootCategoryQuery( int rootCategoryCount)
	{
		String qMarks = "?";

		for( int i=0; i<rootCategoryCount; i++)
		{
			if( i > 0)
			{
				qMarks += ", ?";
			}
		}
		return DB_UPDATE_ROOT_CATEGORIES + "(" + qMarks + ")";
	}
}
