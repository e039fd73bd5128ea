/*
 * Drives the guide tab on screen: before each test it opens the tab, waits until it is the content
 * fragment and until the grid shows a known title, so every test starts from a loaded grid. shown
 * walks the view tree collecting the texts of visible TextViews and, given a list, the
 * ShowingViews that hold a title; the tests and the web-page guide test use it to read the screen
 * and find what to tap. The tests cover the station count, the time bar after a time-format
 * change, hiding a station in the lineup editor and syncing it to the box, opening a showing's
 * details and the stacked list under a genre filter.
 */
package com.brivivik.whs.views.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.views.SignedInTestBase;
import com.brivivik.whs.views.guide.grid.ShowingView;
import com.brivivik.whs.views.tabs.GuideTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuideTabTest extends SignedInTestBase {
	/**
	 * Set in openGuide before every test.
	 */
	private GuideTab tab;

	@Before
	public void openGuide() throws Exception {
		main.openGuideTab(); // the account also entitles the dashboard, the first tab
		// Only after this wait is the cast below sure to succeed; before it the content fragment
		// may still be another tab.
		waitFor(() -> main.getContentFragment() instanceof GuideTab);
		tab = (GuideTab) main.getContentFragment();
		// Waits until the grid has loaded its data, shown by a known title appearing.
		waitFor(() -> shown(tab.getView(), null).contains("Café Society"));
	}

	/** The texts on screen under the view; with a title, the view that shows it is added to found. */
	public static List<String> shown(View v, String title, List<View>... found) {
		// Depth-first walk: a node's own text comes before its children's, in child order.
		List<String> texts = new ArrayList<>();
		// isShown is false when the view or any ancestor is hidden, so texts in hidden parts of
		// the tree are left out.
		if (v instanceof TextView && v.isShown()) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = ((ViewGroup) v).getChildAt(i);
				List<String> inner = shown(c, title, found);
				// Only when a list is passed: a ShowingView whose subtree shows the title is added
				// after its children are walked, so a matching ShowingView nested inside another
				// would be added before the outer one; a null title never matches a text.
				if (found.length > 0 && c instanceof ShowingView && inner.contains(title)) found[0].add(c);
				texts.addAll(inner);
			}
		return texts;
	}

	@Test
	public void gridShowsTheStationsAndWhatIsOnNow() {
		// and the setup has seen the film on now (two hours from within the last hour, whatever the clock)
		assertEquals(6, tab.getChannelListCursorAdapter().getCount());
	}

	@Test
	public void aTimeFormatChangeLeavesOneRowOfSlotTimes() {
		// The bar is looked up before the notification so the same view is checked after it.
		ViewGroup bar = tab.getView().findViewById(R.id.TimeBarGrid);
		BaseApplication.sendNotification(new Intent("time_format_changed"));
		// Runs the handlers the notification queued on the main looper, so the time bar has been
		// rebuilt before the count is read.
		ShadowLooper.idleMainLooper();
		// The rebuilt bar holds one row of slot times, not a second row added to the first.
		assertEquals(1, bar.getChildCount());
	}

	@Test
	public void hidingAStationInTheLineupRemovesItAndTheSyncTellsTheBox() throws Exception {
		// The visibility toggle exists only in edit mode, hence the wait for it.
		tab.onEditLineup(true);
		waitFor(() -> tab.getView().findViewById(R.id.btn_grid_visible) != null);
		((CompoundButton) tab.getView().findViewById(R.id.btn_grid_visible)).setChecked(false);
		// Leaving edit mode applies the change: the station count drops from six to five.
		tab.onEditLineup(false);
		waitFor(() -> tab.getChannelListCursorAdapter().getCount() == 5);
		// the settings' sync of the channel list, "get.for.set": the box's lineup, then the changes
		Moxi.activeMoxi().synchronize(1, 4, true);
		// Passes once the box's lineup records station 10001 as hidden.
		waitFor(() -> servers.lineup.hidden.contains("10001"));
	}

	@Test
	public void aTapOnAShowingOpensItsDetails() throws Exception {
		List<View> found = new ArrayList<>();
		// Fills found with the ShowingViews showing the title; if none does, get(0) throws and the
		// test fails.
		shown(tab.getView(), "Café Society", found);
		found.get(0).performClick();
		// Under Robolectric the click only records the started intent; building OverlayActivity
		// from it is what shows the details.
		Intent intent = startedActivity(main);
		OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class, intent).setup().get();
		// The details are in only when the programme's description appears in the overlay's
		// window.
		waitFor(() -> shown(overlay.getWindow().getDecorView(), null).contains("A young man leaves home for the glamour of the city and falls for the wrong woman."));
	}

	@Test
	public void aGenreFilterShowsOnlyMatchingShowingsInTheStackedList() throws Exception {
		ShowingFilter children = new ShowingFilter();
		children.setGenre("Children");
		// The filter goes to the tab, which refreshes its lists asynchronously, hence the waits
		// below.
		tab.onFilter(children);
		View stacked = tab.getView().findViewById(R.id.StackedGuideRoot);
		// the kids' channel airs children's programmes only, so every hour has some, whatever the clock
		waitFor(() -> shown(stacked, null).stream().anyMatch(t -> t.matches("A Day at the Farm|Space Cadets|An Afternoon with Nana")));
		// Each text on the stacked list is checked against the titles of programmes outside the
		// Children genre; the failure message is the text found.
		for (String t : shown(stacked, null))
			assertFalse(t, t.matches("Café Society|The Evening Report|The Harbour Detectives|World News Tonight|Football Live|The Basketball Hour|An Ocean Apart|The Last Voyage"));
	}
}
