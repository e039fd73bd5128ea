/*
 * Holds a program's title and episode title read from a cursor row, with searchable copies and
 * article-stripped sortable forms. bind sets the titles and their searchable copies and clears the
 * sortable caches; the sortable getters refill those caches on first call through
 * StringFormatters.stripArticles. The class is abstract, so only subclasses are created.
 */
package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;

import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.db.ColumnHelper;

/**
 * An implementation of {@link IEpisodicBase} that provides common behavior for Program and Production details.
 *
 */
public abstract class EpisodicBase implements IEpisodicBase {

	public static final String DB_COLUMN_PROGRAM_TITLE = "program_title";
	public static final String DB_COLUMN_EPISODE_TITLE = "ep_title";
	
	protected String _title = null;
	protected String _episodeTitle = null;
	protected String _sortableTitle = null;
	protected String _sortableEpisodeTitle = null;
	protected String _searchableTitle = null;
	protected String _searchableEpisodeTitle = null;
	
	
	protected EpisodicBase() {
	}
	
	@Override
	public String getTitle() {
		return _title;
	}

	@Override
	public String getSearchableTitle() {
		return _searchableTitle;
	}


	@Override
	public String getSortableTitle() {
		// Computed lazily and cached; bind clears the cache, so the value follows the latest row.
		if (_sortableTitle == null)
			_sortableTitle = StringFormatters.stripArticles(_title);
		return _sortableTitle;
	}

	@Override
	public String getEpisodeTitle() {
		return _episodeTitle;
	}

	@Override
	public String getSearchableEpisodeTitle() {
		return _searchableEpisodeTitle;
	}


	@Override
	public String getSortableEpisodeTitle() {
		if (_sortableEpisodeTitle == null)
			_sortableEpisodeTitle = StringFormatters.stripArticles(_episodeTitle);
		return _sortableEpisodeTitle;
	}
	
	
	@Override
	public void bind(Cursor row) {
		_title = ColumnHelper.getCursorString(row, EpisodicBase.DB_COLUMN_PROGRAM_TITLE, null);
		_episodeTitle = ColumnHelper.getCursorString(row, EpisodicBase.DB_COLUMN_EPISODE_TITLE, null);
		// Without this reset the sortable getters would keep returning forms built from the
		// previous row's titles.
		_sortableTitle = _sortableEpisodeTitle = null; //reset to trigger new sort values.
		_searchableTitle = _title;
		_searchableEpisodeTitle = _episodeTitle;
	}

}
