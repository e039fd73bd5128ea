/*
 * Scans every row of a cursor once in the constructor. It records each new tens bucket of an
 * integer column together with the position of the first row in that bucket. getSections returns
 * the buckets in the order first seen. The lookups treat each section as running from its recorded
 * position to the next one.
 */
package com.brivivik.whs.widgets.indexers;

import android.database.Cursor;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

public class NumberIndexer implements SectionIndexer {

	private Cursor _cursor;
	
	private int _columnIndex;
	
	private List<Integer> _sections;
	
	private List<Integer> _positions;
	
	
	
	public NumberIndexer(Cursor cursor, int sortedColumnIndex) {
		_cursor = cursor;
        _columnIndex = sortedColumnIndex;
        _sections = new ArrayList<Integer>();
        _positions = new ArrayList<Integer>();

        setupSections(_cursor);		
	}
	
	private void setupSections(Cursor cursor) {
		if (_cursor == null || _cursor.isClosed())
			return;
		
		// The scan moves the shared cursor and leaves it past the last row.
		if (_cursor.moveToFirst()) {
			do {
				addSection();
			} while(_cursor.moveToNext());
		}
	}
	
	
	@Override
	public int getPositionForSection(int section) {
		if (_positions == null)
			return 0;
		
		// With no sections this clamps to -1, and the next check then returns 0.
		if (section >= _positions.size())
			section = _positions.size()-1;
		
		if (section < 0)
			return 0;
		
		return _positions.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		
		for (int i=0; i < _positions.size(); i++) {
			// The last section covers every position from its start onward.
			if (i == _positions.size()-1)
				return i;
			
			if (_positions.get(i) <= position && _positions.get(i+1) > position)
				return i;
		}
		
		return 0;
	}

	@Override
	public Object[] getSections() {
		return _sections.toArray(new Object[_sections.size()]);
	}

	// Groups values into sections of ten; the lowest section is labelled 1.
	private void addSection() {
		int number = _cursor.getInt(_columnIndex);
		// Integer division truncates, so 47 becomes 40, while 5 and -7 become 0 and are labelled
		// 1.
		number = (number / 10) * 10;
		
		if (number == 0)
			number = 1;
						
		// A bucket that reappears later in the cursor keeps only its first position.
		if (!_sections.contains(number)) {
			_sections.add(number);
			_positions.add(_cursor.getPosition());
		}
		
	}
}
