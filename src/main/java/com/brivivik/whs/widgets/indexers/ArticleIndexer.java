/*
 * Builds fast-scroll sections for a cursor sorted on a text column, with one section per space,
 * digit or letter, listed in reverse for a descending sort. AlphabetIndexer calls compare to match
 * a row's value against a section letter, after the value is lower-cased and stripped of a leading
 * article.
 */
package com.brivivik.whs.widgets.indexers;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.text.Collator;
import java.util.Locale;

public class ArticleIndexer extends AlphabetIndexer {

	private final static String ALPHABET = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private final static String REVERSE_ALPHABET = " ZYXWVUTSRQPONMLKJIHGFEDCBA9876543210";
	
	private boolean _isAscendingOrder;
	private Collator _collator;
	
	public ArticleIndexer(Cursor cursor,  int sortedColumnIndex, boolean ascendingOrder) {
		super(cursor, sortedColumnIndex, ascendingOrder ? ALPHABET : REVERSE_ALPHABET);

		_collator = Collator.getInstance();
		// PRIMARY strength ignores case and accent differences, so "b" and "B" compare equal.
		_collator.setStrength(Collator.PRIMARY);
		_isAscendingOrder = ascendingOrder;
	}

	@Override
    protected int compare(String word, String letter) {
    	word = keyFor(word);
    	letter = keyFor(letter);
    	// An empty key falls into the space section.
    	String firstLetter = word.length() == 0 ? " " : word.substring(0,1);    	
    	int result = _collator.compare(firstLetter, letter);
    	
    	// Negating keeps the result in step with the reversed alphabet in a descending sort.
    	return !_isAscendingOrder ? -result : result;
    }
	
	// Lower-cases the value and strips a leading English article.
	private String keyFor(String key) {
		if (key != null) {
			key = key.trim().toLowerCase(Locale.US);
			
			// The checks run in sequence, so "the a band" becomes "band".
			if (key.startsWith("the "))
				key = key.substring(4);
			
			if (key.startsWith("an "))
				key = key.substring(3);
			
			if (key.startsWith("a "))
				key = key.substring(2);
		}
		
		return key;
	}
}
