/*
 * Checks four text helpers, each test on its own input and with no shared state, so they can run
 * in any order. LIKE escaping runs against a real in-memory SQLite table under Robolectric. The
 * article-blind title comparator runs on programs bound from one-row cursors. The last two cover
 * named-placeholder filling and XML entity encoding and decoding.
 */
package com.brivivik.whs.util;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivivik.whs.model.guide.epg.model.Program;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.ProgramBase;
import com.brivivik.whs.util.db.QueryEscapeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

	@Test
	public void escapedLikePatternMatchesWildcardsLiterally() {
		// A null path gives an in-memory database, so the table is gone when the test ends.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE t (title TEXT)");
		// Each needle has a look-alike row: "50 pct off" would match if % stayed a wildcard, "axb"
		// if _ did, and the Java literals give the rows c\d and c\\d.
		for (String title : new String[] {"50% off", "50 pct off", "a_b", "axb", "c\\d", "c\\\\d"}) {
			db.execSQL("INSERT INTO t VALUES (?)", new Object[] {title});
		}
		for (String needle : new String[] {"50%", "a_b", "c\\d"}) {
			// The needle is wrapped in % for a substring search, and the test relies on escapeLIKE
			// escaping with the backslash that the ESCAPE clause names.
			android.database.Cursor c = db.rawQuery("SELECT title FROM t WHERE title LIKE ? ESCAPE '\\'",
					new String[] {"%" + QueryEscapeUtil.escapeLIKE(needle) + "%"});
			// The needle doubles as the failure message, and a count of exactly one shows the
			// look-alike row was not matched.
			assertEquals(needle, 1, c.getCount());
			c.close();
		}
	}

	@Test
	public void titlesSortWithoutALeadingWholeWordArticle() {
		List<IProgramBase> programs = new ArrayList<>();
		for (String title : new String[] {"A Zebra", "The Cat", "Banana", "Anthem", "an Apple"}) {
			// Each program is bound from a one-row cursor holding only program_title, moved onto
			// that row first because a new cursor sits before its first row.
			MatrixCursor row = new MatrixCursor(new String[] {"program_title"});
			row.addRow(new Object[] {title});
			row.moveToFirst();
			Program program = new Program();
			program.bind(row);
			programs.add(program);
		}
		Collections.sort(programs, ProgramBase.TitleSort);
		List<String> titles = new ArrayList<>();
		for (IProgramBase program : programs) {
			titles.add(program.getTitle());
		}
		// "A Zebra" sorts as Zebra, "The Cat" as Cat and "an Apple" as Apple, whatever the
		// article's case, while "Anthem" keeps its An because only a whole-word article is
		// skipped: Anthem < Apple < Banana < Cat < Zebra.
		assertEquals(Arrays.asList("Anthem", "an Apple", "Banana", "The Cat", "A Zebra"), titles);
	}

	@Test
	public void namedFormatterFillsKnownNamesAndKeepsUnknownOnes() {
		Map<String, String> values = new HashMap<>();
		values.put("asc_desc", "DESC");
		values.put("v", "$1\\");
		// ${other} has no value and stays as written, and the value "$1\" is inserted literally,
		// so $ and backslash in a value are not read as group references.
		assertEquals("ORDER BY t DESC, ${other} $1\\", NamedFormatter.format("ORDER BY t ${asc_desc}, ${other} ${v}", values));
	}

	@Test
	public void xmlEncodeAndDecodeRoundTrip() {
		String s = "<a href=\"x\">Tom & Jerry's</a>";
		assertEquals(s, StringFormatters.xmlDecode(StringFormatters.xmlEncode(s)));
		// &#39; and &#x27; both decode to an apostrophe, and &amp;lt; is decoded only once, to the
		// text &lt; and not to <.
		assertEquals("''&lt;", StringFormatters.xmlDecode("&#39;&#x27;&amp;lt;"));
	}
}
