package com.brivivik.whs.util.db.query;

import com.brivivik.whs.app.MoxiSharedPreferences;

public class QueryHelper {
	
	public static String stripArticles(String column) {
		// Get the query articles
		String queryArticles = MoxiSharedPreferences.getInstance().getString("query_articles", "");
		
		// Break out the individual articles
		String[] articles = queryArticles.split(",");
		
		StringBuilder builder = new StringBuilder();
		
		// Only apply articles if defined, otherwise just select the column
		if (queryArticles.length() > 0 && articles != null && articles.length > 0) {
			// Create a case statement that strips the correct number of chars from the string for each article
			builder.append("(CASE");
			for (String article : articles)
			{
				builder.append(" WHEN ");
				builder.append(column);
				builder.append(" LIKE '");
				// Quotes are doubled so the article stays inside the SQL literal
				builder.append(article.replace("'", "''"));
				builder.append(" %' THEN substr(");
				builder.append(column);
				builder.append(", ");
				builder.append(article.length() + 2);
				builder.append(")");
			}
			
			builder.append(" ELSE CAST(");
			builder.append(column);
			builder.append(" AS TEXT)");
			builder.append(" END) ");
		} else {
			builder.append("CAST(");
			builder.append(column);
			builder.append(" AS TEXT)");
		}
		return builder.toString();
	}

}
