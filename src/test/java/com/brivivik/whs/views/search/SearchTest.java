/*
 * Robolectric tests of the search screen over the guide, the recordings and the on-demand
 * catalogue. Setup waits for both databases and then builds SearchActivity. Each test types a
 * query or changes a sort, source, rating or show-options filter. results() waits for the progress
 * view to hide and then reads titles from the result cursor. A clicked group opens its showings in
 * an OverlayActivity, which the test builds from the intent the search started. The search field
 * and result list below are shared by every helper.
 */
package com.brivivik.whs.views.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.app.SearchActivity;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery.SearchSource;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.SignedInTestBase;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.tabs.SearchTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search over the stand-ins' guide, recordings and catalogue. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends SignedInTestBase {
	/**
	 * Rebuilt before each test. find, results and openedOverlay all act on this activity and on
	 * its result list.
	 */
	private SearchActivity search;
	private ExpandableListView list;

	@Before
	public void openSearch() throws Exception {
		// Searches need both databases, so setup polls until the guide database exists and the
		// catalogue database is present before building the activity.
		waitFor(() -> SQLiteManagerFactory.getSQLiteManager().exists(ISQLiteManager.DatabaseSelector.DatabaseEPG) && VODManager.getInstance().hasVodDb());
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		list = search.findViewById(R.id.search_results_view);
	}

	/** Runs the search the user started (typed text, then the keyboard's search key or a button) and returns the rows' titles. */
	private List<String> results(Runnable start) throws Exception {
		start.run();
		// A hidden progress view marks the end of the run. Reading the cursor before that could
		// return the previous search's rows.
		waitFor(() -> search.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		List<String> titles = new ArrayList<>();
		// Rows come from the adapter's group cursor, one per group. A null cursor gives an empty
		// list.
		Cursor c = ((CursorTreeAdapter) list.getExpandableListAdapter()).getCursor();
		// getColumnIndex returns -1 for a missing column, so Math.max picks whichever of
		// "program_title" or "name" the cursor has. The loop stops when moveToPosition fails past
		// the last row.
		for (int i = 0; c != null && c.moveToPosition(i); i++) titles.add(c.getString(Math.max(c.getColumnIndex("program_title"), c.getColumnIndex("name"))));
		return titles;
	}

	private List<String> find(String text) throws Exception {
		TextView edit = search.getActionBar().getCustomView().findViewById(R.id.search_input_edit);
		// The text is set and the search action fired inside the Runnable, so results waits for
		// this search alone.
		return results(() -> { edit.setText(text); edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH); });
	}

	private OverlayActivity openedOverlay() {
		// Robolectric does not launch started activities, so the overlay is built from the intent
		// the search screen last started.
		return Robolectric.buildActivity(OverlayActivity.class, startedActivity(search)).setup().get();
	}

	@Test
	public void aTitleSearchFoldsAccentsGroupsByTitleAndAGroupOpensItsShowings() throws Exception {
		// Both accented titles match the plain query "cafe", and each title appears once as a
		// group.
		assertEquals(Arrays.asList("Café Noir", "Café Society"), find("cafe"));
		// Group 1 is "Café Society". Its count label is read before the click so it can be checked
		// against the overlay's list.
		View group = list.getExpandableListAdapter().getGroupView(1, false, null, list);
		String count = ((TextView) group.findViewById(R.id.result_count_tv)).getText().toString();
		list.performItemClick(group, 1, 1);
		ListView showings = openedOverlay().findViewById(R.id.fragment_search_showings_lv);
		waitFor(() -> showings.getAdapter() != null && showings.getAdapter().getCount() > 1);
		// The label starts with the number of showings and a space, for example "3 " when the
		// overlay lists three.
		assertTrue(count.startsWith(showings.getAdapter().getCount() + " "));
		assertTrue(find("night").contains("Midnight Garden")); // the airings of "World News Tonight" leave room for it
	}

	@Test
	public void aKeywordSearchMatchesDescriptionsAndEpisodeTitlesNotTitles() throws Exception {
		// This first search only puts "harbour" in the field. The keyword filter button then
		// reruns it against descriptions and episode titles.
		find("harbour");
		assertEquals(Arrays.asList("The Evening Report"), results(() -> search.findViewById(R.id.search_filter_by_keyword).performClick()));
	}

	@Test
	public void aCastAndCrewSearchListsPeopleAndOpensAPersonsShowings() throws Exception {
		find("lucia");
		// The cast and crew filter returns people: "lucia" finds the accented name, read from the
		// "name" column.
		assertEquals(Arrays.asList("Lucía Ortega"), results(() -> search.findViewById(R.id.search_filter_by_cast_and_crew).performClick()));
		// Clicking the person's group view starts the actor showings overlay built on the next
		// line.
		list.getExpandableListAdapter().getGroupView(0, false, null, list).performClick();
		ExpandableListView showings = openedOverlay().findViewById(R.id.fragment_actor_showings_elv);
		waitFor(() -> showings.getVisibility() == View.VISIBLE);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < showings.getExpandableListAdapter().getGroupCount(); i++)
			titles.add(((TextView) showings.getExpandableListAdapter().getGroupView(i, false, null, showings).findViewById(R.id.result_title_tv)).getText().toString());
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Café Society", "The Harbour Detectives")));
		// The field is cleared before the next query, and "amelie" then finds a person listed only
		// in the catalogue.
		search.getActionBar().getCustomView().findViewById(R.id.search_clear_input_btn).performClick();
		assertEquals(Arrays.asList("Amélie Roux"), find("amelie")); // from the catalogue
	}

	@Test
	public void theSourceTheSortAndTheFilterChangeTheResults() throws Exception {
		long now = System.currentTimeMillis();
		// Adds one recording on the DVR server that ran from three hours ago to two hours ago
		// (3600_000 ms is one hour).
		servers.dvr.addRecorded("EP0002", "10001", "2", now - 3 * 3600_000, now - 2 * 3600_000);
		// The DVR tab is opened and refreshed so DVRManager loads that recording, which the
		// recordings source below depends on.
		main.findViewById(R.id.dvr_menu_item_id).performClick();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(main).clickMenuItem(R.id.refresh);
		waitFor(() -> DVRManager.getInstance().getAllRecordings().size() == 1);
		assertEquals(Arrays.asList("The Harbour Detectives", "Harbour Lights"), find("harbour")); // "The" does not count in the sort
		// The alphabetical sort gives the opposite order to the default shown just above.
		assertEquals(Arrays.asList("Harbour Lights", "The Harbour Detectives"), results(() -> search.findViewById(R.id.search_sort_alpha_rb).performClick()));
		assertEquals(Arrays.asList("The Harbour Detectives", "Harbour Lights"), results(() -> search.findViewById(R.id.search_sort_time_rb).performClick())); // the other key keeps the direction, newest first
		SearchTab tab = (SearchTab) search.getContentFragment();
		// One filter object is reused. Each source takes effect when the filter is passed to
		// onFilter, which reruns the current query.
		ShowingFilter filter = new ShowingFilter();
		filter.setSource(SearchSource.ON_DEMAND);
		// The three source checks show that "Harbour Lights" comes only from the catalogue, while
		// "The Harbour Detectives" comes from the guide and from the new recording.
		assertEquals(Arrays.asList("Harbour Lights"), results(() -> tab.onFilter(filter)));
		filter.setSource(SearchSource.TV);
		assertEquals(Arrays.asList("The Harbour Detectives"), results(() -> tab.onFilter(filter)));
		filter.setSource(SearchSource.RECORDINGS);
		assertEquals(Arrays.asList("The Harbour Detectives"), results(() -> tab.onFilter(filter)));
		filter.setSource(SearchSource.ALL);
		// Returns to all sources before the genre is added.
		results(() -> tab.onFilter(filter));
		filter.setGenre("Movies"); // a root category of the guide, a genre of the catalogue
		assertTrue(find("the").contains("The Long Road"));
		// With the "Movies" genre, the "the" query keeps only "The Last Voyage" and drops "The
		// Long Road", which matched without the genre.
		assertEquals(Arrays.asList("The Last Voyage"), results(() -> tab.onFilter(filter)));
	}

	@Test
	public void streamingOnlyKeepsTheShowingsOfTheStationsThatStream() throws Exception {
		assertEquals(Arrays.asList("Football Live"), find("live")); // on the sports channel only
		SearchTab tab = (SearchTab) search.getContentFragment();
		// The show-options filter with only its last flag set removes "Football Live", leaving no
		// rows.
		assertEquals(Arrays.asList(), results(() -> tab.onShowOptionsFilter(new FilterOptionsOverlay.ShowOptionsFilter(false, false, true))));
		assertEquals(Arrays.asList("World News Tonight"), find("news")); // on the news channel too
	}

	@Test
	public void anEmptyQueryRunsNoSearch() throws Exception {
		assertEquals(2, find("cafe").size());
		search.getActionBar().getCustomView().findViewById(R.id.search_clear_input_btn).performClick();
		// An empty query must not start a search, so both the result list and the no-result
		// message stay hidden.
		find("");
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.search_no_result).getVisibility());
	}

	@Test
	public void typedWildcardsMatchLiterallyAndEachRatingFilterBoundsItsOwnColumn() throws Exception {
		// "%" and "_" are matched as plain characters, not as wildcards, so both queries find
		// nothing.
		assertEquals(Arrays.asList(), find("%"));
		assertEquals(Arrays.asList(), find("caf_"));
		find("harbour");
		SearchTab tab = (SearchTab) search.getContentFragment();
		ShowingFilter filter = new ShowingFilter();
		filter.setMpaaRating(1); // a ceiling that keeps the unrated series, not the catalogue's film
		assertEquals(Arrays.asList("The Harbour Detectives"), results(() -> tab.onFilter(filter)));
		filter.setMpaaRating(0);
		filter.setTvRating(5); // a ceiling that drops the unrated film too
		assertEquals(Arrays.asList(), results(() -> tab.onFilter(filter)));
		filter.setTvRating(0);
		filter.setStarRating(1); // a floor on the guide only
		assertEquals(Arrays.asList("Harbour Lights"), results(() -> tab.onFilter(filter)));
	}

	@Test
	public void thePinAskedBeforeRentingAFoundTitleIsAskedAgainWhenTheDetailsRotate() throws Exception {
		// The PIN and the require-PIN-for-on-demand flag are stored before the singleton is shut
		// down, so the controls pick them up when they start again.
		MoxiSharedPreferences.getInstance().putString(ParentalControls.PC_PIN_KEY, "1234");
		MoxiSharedPreferences.getInstance().putBoolean(ParentalControls.PC_VOD_REQUIRE_PIN_KEY, true);
		ParentalControls.getInstance().shutdown(); // controls come back on with the PIN set
		assertEquals(Arrays.asList("The Long Road"), find("long road"));
		// Group 0 is "The Long Road". The click starts its details overlay, which is built next
		// with a controller so it can be rotated.
		list.performItemClick(list.getExpandableListAdapter().getGroupView(0, false, null, list), 0, 0);
		ActivityController<OverlayActivity> details = Robolectric.buildActivity(OverlayActivity.class, startedActivity(search)).setup();
		details.get().findViewById(R.id.btn_ppv_purchase).performClick();
		ShadowLooper.idleMainLooper();
		// "+land" switches Robolectric to landscape. configurationChange then recreates the
		// details activity, and the PIN dialog must still be showing, found by its tag.
		RuntimeEnvironment.setQualifiers("+land");
		DialogFragment pin = (DialogFragment) details.configurationChange().get().getFragmentManager().findFragmentByTag("pin_entry_dialog");
		assertTrue(pin.getDialog().isShowing());
	}
}
