/*
 * Checks guide rules on the signed-in test data by turning guide queries into plain strings that
 * one assertEquals can compare. stations joins the call signs the station query returns for a sort
 * and a set of filters; titles collects the distinct programme titles the stacked list's query
 * finds in the first eight hours of guide data under a ShowingFilter. One test checks that the
 * stacked hours and the grid's time slots line up with the timeline. The other runs station sorts
 * and filters, then showing filters, in order, so the favourite and the sort preference it sets
 * stay in force for the rest of that test.
 */
package com.brivivik.whs.views.guide;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.protocols.IStationBase.EFilterTypes;
import com.brivivik.whs.model.guide.protocols.IStationBase.EStationSort;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.views.SignedInTestBase;
import com.brivivik.whs.views.guide.grid.TimeBarListAdapter;
import com.brivivik.whs.views.guide.stacked.StackedQueryHelper;
import com.brivivik.whs.views.guide.stacked.StackedTimeAdapter;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;

/** Rules the guide rests on, on the stand-in's guide data. */
@RunWith(RobolectricTestRunner.class)
public class GuideRulesTest extends SignedInTestBase {
	/**
	 * Every station query and the favourite change below go through this one instance from the
	 * guide's singleton.
	 */
	private final IGuideManager guide = GuideManager.getInstance();

	/**
	 * Reads the named column of every remaining row as a string, in cursor order, and closes the
	 * cursor so callers need not; an empty cursor gives an empty list.
	 */
	private static List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<>();
		while (c.moveToNext()) values.add(c.getString(c.getColumnIndex(name)));
		c.close();
		return values;
	}

	private String stations(EStationSort sort, EFilterTypes... filters) {
		// Call signs are joined with single spaces in the order the query returns them, so the
		// expected strings check the sort as well as the filter; the channel types come from
		// GuideHelper's current settings.
		return String.join(" ", column(guide.getAllStations(Arrays.asList(filters), GuideHelper.getChannelTypes(), sort), "sc_call_sign"));
	}

	/** The titles of the showings the stacked list gets with this filter in the first 8 hours of data (every programme airs). */
	private TreeSet<String> titles(ShowingFilter f) {
		// The end is a clone because Calendar is mutable: adding eight hours to start itself would
		// move the window's start too.
		Calendar start = guide.getFirstDateTime(), end = (Calendar) start.clone();
		end.add(Calendar.HOUR, 8);
		// The where clauses are built with an empty prefix and false, and the genre join is asked
		// for only when the filter has a genre; the TreeSet drops repeated airings and sorts
		// titles alphabetically, so the result does not depend on the query's order.
		return new TreeSet<>(column(StackedQueryHelper.getShowings(start, end, f.scheduleWhere("", false), f.programWhere("", false), "",
				f.genreWhere("", false), f.getGenre() != null, StackedQueryHelper.calcOrderBy(null), false), "program_title"));
	}

	@Test
	public void theStackedHoursAndTheGridSlotsLineUpWithTheTimeline() {
		// data from half past: x = 0 is that time, and the timeline gives an hour 300 / 2 px
		StackedTimeAdapter hours = new StackedTimeAdapter(300, new GregorianCalendar(2026, 0, 1, 4, 30));
		assertEquals(0, hours.getPosition(0));
		// The hour is 300 / 2 = 150 px wide and the data starts at 4:30, so the next hour (5:00)
		// begins half an hour in: 150 / 2 = 75 px.
		assertEquals(75, hours.getLeft(1));
		// data from a quarter past: the grid's slots read 4:30, 5:00, each half hour once
		TimeBarListAdapter slots = new TimeBarListAdapter(300, new GregorianCalendar(2026, 0, 1, 4, 15));
		// Data starting at 4:15 gives a first slot of 4:30, the next half hour, not 4:15.
		assertEquals(30, slots.getDateAtPosition(0).get(Calendar.MINUTE));
		// The second slot is 5:00, half an hour after the first, so no half hour appears twice.
		assertEquals(5, slots.getDateAtPosition(1).get(Calendar.HOUR_OF_DAY));
		assertEquals(0, slots.getDateAtPosition(1).get(Calendar.MINUTE));
	}

	@Test
	public void stationAndShowingFiltersAndSorts() {
		// Sorted by channel number with only the visible filter, all six stations appear.
		assertEquals("BRV1 BNEWS BSPT KIDS CINE LOCL", stations(EStationSort.SORT_STATIONS_BY_NUMBER, EFilterTypes.FILTER_VISIBLE));
		// The stored preference is read by GuideHelper.getStationSort below; with "1" the same six
		// stations come back in call-sign order.
		MoxiSharedPreferences.getInstance().putString("station_sort", "1");
		assertEquals("BNEWS BRV1 BSPT CINE KIDS LOCL", stations(GuideHelper.getStationSort(main), EFilterTypes.FILTER_VISIBLE));
		// Filters combine: with HD added, only the four visible HD stations remain, still in
		// number order.
		assertEquals("BRV1 BNEWS BSPT CINE", stations(EStationSort.SORT_STATIONS_BY_NUMBER, EFilterTypes.FILTER_HIGH_DEFINITION, EFilterTypes.FILTER_VISIBLE));
		guide.setStationFavorite(4, true);
		// After station 4 is marked a favourite, KIDS is the only visible favourite.
		assertEquals("KIDS", stations(EStationSort.SORT_STATIONS_BY_NUMBER, EFilterTypes.FILTER_FAVORITE, EFilterTypes.FILTER_VISIBLE));

		// Three separate filters, so each assertion tests one criterion on its own.
		ShowingFilter children = new ShowingFilter(), tv = new ShowingFilter(), stars = new ShowingFilter();
		children.setGenre("Children");
		assertEquals("[A Day at the Farm, An Afternoon with Nana, Midnight Garden, Space Cadets]", titles(children).toString());
		// This filter has no genre, only a TV rating of 2, and it keeps three of the titles.
		tv.setTvRating(2);
		assertEquals("[A Day at the Farm, An Afternoon with Nana, Space Cadets]", titles(tv).toString());
		// A star rating of 6 alone keeps two titles, one of them also a children's programme.
		stars.setStarRating(6);
		assertEquals("[An Ocean Apart, Midnight Garden]", titles(stars).toString());
	}
}
