/*
 * Wraps another SectionIndexer and hides its sections that hold no rows. getSections rebuilds both
 * the kept titles and their start positions. The two lookups only read that list, so they return 0
 * until getSections has run.
 */
package com.brivivik.whs.widgets.indexers;

import android.database.Cursor;
import android.widget.SectionIndexer;

import java.util.ArrayList;

public class NoEmptySectionsIndexer implements SectionIndexer {

	private SectionIndexer _indexer;
	
	private Cursor _cursor;
	
	private ArrayList<Integer> _positionsForSections;
	
	public NoEmptySectionsIndexer(SectionIndexer indexer, Cursor cursor) {
		_indexer = indexer;
		_cursor = cursor;
	}
	
	@Override
	public int getPositionForSection(int section) {
		if (_positionsForSections == null || _positionsForSections.size() == 0)
			return 0;
		
		// Out-of-range section indexes are clamped to the first or last kept section.
		if (section >= _positionsForSections.size())
			section = _positionsForSections.size()-1;
		
		if (section < 0)
			section = 0;
		
		return _positionsForSections.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		if (_positionsForSections == null)
			return 0;
		
		// The loop checks consecutive pairs of start positions. A position at or past the last
		// start falls through to the last index.
		for (int i=0; i < _positionsForSections.size()-1; i++) {
			if (_positionsForSections.get(i) <= position && _positionsForSections.get(i+1) > position)
				return i;
		}
		
		return _positionsForSections.size()-1;
	}

	@Override
	public Object[] getSections() {
		Object[] sections = _indexer.getSections();
		ArrayList<Object> usedSections = new ArrayList<Object>();
		_positionsForSections = new ArrayList<Integer>();
		
		if (sections == null || sections.length == 0)
			return usedSections.toArray();
		
		for (int i=0; i < sections.length-1; i++) {
			// A section is kept only when the next one starts later. For example, starts A=0, B=0,
			// C=4 over 10 rows keep B at 0 and C at 4.
			if (_indexer.getPositionForSection(i) < _indexer.getPositionForSection(i+1)) {
				usedSections.add(sections[i]);
				_positionsForSections.add(_indexer.getPositionForSection(i));
			}
		}
		
		// need to deal with the last group
		if (_indexer.getPositionForSection(sections.length-1) < _cursor.getCount()){
			usedSections.add(sections[sections.length-1]);
			_positionsForSections.add(_indexer.getPositionForSection(sections.length-1));
		}
		
		return usedSections.toArray();
	}
}
