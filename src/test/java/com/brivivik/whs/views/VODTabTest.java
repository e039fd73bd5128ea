/*
 * Drives the signed-in on-demand tab through its real views. Helpers open the tab, tap drawer rows
 * by their text, read titles from the content grid, open a title's details overlay and accept the
 * rental warning. The tests chain these to browse, filter, rent, play, resume and watch rentals
 * expire. They steer the app by changing state on the inherited servers.rentals object, such as
 * its paid flag or rentals made before the tab opens.
 */
package com.brivivik.whs.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.app.PlayerActivity;
import com.brivivik.whs.model.vod.model.IVODAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The on-demand tab against the stand-in catalogue and rental services. */
@RunWith(RobolectricTestRunner.class)
public class VODTabTest extends SignedInTestBase {
	/** Opens the tab and waits for the drawer to list the catalogue's categories. */
	private void openTab() throws Exception {
		main.findViewById(R.id.vod_menu_item_id).performClick();
		// Waits until the list exists and has more than two rows; the root list checked in
		// browsesCategoriesAndTitles has four: All, My Rentals, Movies, Kids.
		waitFor(() -> main.findViewById(R.id.vod_category_list) != null && ((ListView) main.findViewById(R.id.vod_category_list)).getCount() > 2);
	}

	/** Taps the drawer row with this name. */
	private void tapCategory(String name) {
		ListView list = main.findViewById(R.id.vod_category_list);
		for (int i = 0; i < list.getCount(); i++) {
			// Builds each row fresh from the adapter and clicks it directly, so the tap depends on
			// a listener the adapter puts on the row, not on the list's item-click handling.
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.category_text)).getText().toString().equals(name)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no category " + name);
	}

	private void toRoot() {
		while (main.findViewById(R.id.vod_category_back).getVisibility() == View.VISIBLE) main.findViewById(R.id.vod_category_label_layout).performClick();
	}

	private List<String> titles(AdapterView<?> grid) {
		List<String> titles = new ArrayList<>();
		// Reads the adapter's items rather than views, so titles scrolled out of sight are
		// included.
		for (int i = 0; i < grid.getCount(); i++) titles.add(((IVODAsset) grid.getItemAtPosition(i)).getTitle());
		return titles;
	}

	private List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.category_text)).getText().toString());
		return names;
	}

	/** Opens the tab, Movies and the category, and taps the title; returns the details screen. */
	private Activity openDetails(String category, String title) throws Exception {
		openTab();
		tapCategory("Movies");
		tapCategory(category);
		GridView grid = main.findViewById(R.id.content_grid);
		int i = titles(grid).indexOf(title);
		// The built item view is passed with i as both position and id.
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		waitFor(() -> startedActivity(main) != null);
		// Robolectric only records the intent the grid tap started, so the details overlay is
		// built from that intent here.
		return Robolectric.buildActivity(OverlayActivity.class, startedActivity(main)).setup().get();
	}

	private static boolean shows(View v, String text) {
		// Depth-first search for a visible text view whose text contains the string; isShown also
		// requires every ancestor to be visible.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** Taps Rent on the warning that the title cannot be streamed here, when it is shown. */
	private static void confirmRent() {
		// Lets the dialog the click posted appear. If no showing alert with a positive button is
		// found, nothing is tapped, so callers work whether or not the warning shows.
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) != null) ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void opensTitleDetails() throws Exception {
		View details = openDetails("Drama", "The Long Road").getWindow().getDecorView();
		waitFor(() -> shows(details, "Two brothers cross the country"));
		details.findViewById(R.id.btn_overlay_cast_and_crew_tab).performClick();
		assertTrue(shows(details, "Sam Carter"));
	}

	@Test
	public void rentIsRefusedUnpaidAndAppearsInMyRentalsWhenPaid() throws Exception {
		Activity details = openDetails("Drama", "The Long Road");
		details.findViewById(R.id.btn_ppv_purchase).performClick();
		confirmRent();
		waitFor(() -> alertShown("The rental could not be completed."));
		// The first attempt fails while paid is false; flipping it makes the same button succeed.
		servers.rentals.paid = true;
		details.findViewById(R.id.btn_ppv_purchase).performClick();
		confirmRent();
		toRoot();
		GridView grid = main.findViewById(R.id.content_grid);
		// Tapping the category on each poll reloads the grid until the new rental shows.
		waitFor(() -> { tapCategory("My Rentals"); return titles(grid).equals(List.of("The Long Road")); });
		// The 60000 ms stops truncation from losing an hour: an expiry 48 h minus 2 s away gives
		// 172,798,000 + 60,000 = 172,858,000, and dividing by 3,600,000 gives 48; without the
		// minute it gives 47.
		long hours = (((IVODAsset) grid.getItemAtPosition(0)).getRentalExpiry().getTimeInMillis() - System.currentTimeMillis() + 60000) / 3600000;
		assertEquals(48, hours);
	}

	@Test
	public void watchOnAFreeTitleRentsItWithoutPayAndPlays() throws Exception {
		Activity details = openDetails("Comedy", "A Very Good Dog");
		MoxiSharedPreferences.getInstance().putBoolean("player_watch_over_wwan", true);
		View watch = details.findViewById(R.id.btn_showing_media_player).findViewById(R.id.drop_down_main_button);
		waitFor(watch::isShown);
		watch.performClick();
		List<String> started = new ArrayList<>();
		waitFor(() -> {
			// Drains every intent started so far on each poll and keeps their class names, so the
			// player is found even if other activities start first.
			for (Intent i; (i = Shadows.shadowOf(details).getNextStartedActivity()) != null; ) started.add(i.getComponent().getClassName());
			return started.contains(PlayerActivity.class.getName());
		});
	}

	@Test
	public void resumesFromStoredBookmark() throws Exception {
		// The rental exists before the details open and expires an hour from now; the last
		// argument is in epoch seconds.
		servers.rentals.rent("viewer", "1002", 1200, System.currentTimeMillis() / 1000 + 3600);
		View details = openDetails("Drama", "The Long Road").getWindow().getDecorView();
		waitFor(() -> shows(details, "Resume"));
	}

	@Test
	public void filtersToHDTitles() throws Exception {
		openTab();
		tapCategory("Movies");
		tapCategory("Drama");
		switchOnInOptions(R.id.hd_only_switch);
		// Matched against the three Drama titles in browsesCategoriesAndTitles, the HD switch
		// drops Harbour Lights.
		assertEquals(List.of("Café Noir", "The Long Road"), titles(main.findViewById(R.id.content_grid)));
	}

	@Test
	public void expiredRentalsLeaveMyRentals() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// One rental expired a minute ago and one ends in three seconds; the first poll expects
		// only the live one, and the second polls until it has expired too.
		servers.rentals.rent("viewer", "1001", 0, now - 60);
		servers.rentals.rent("viewer", "1004", 0, now + 3);
		openTab();
		GridView grid = main.findViewById(R.id.content_grid);
		waitFor(() -> { tapCategory("My Rentals"); return titles(grid).equals(List.of("Office Party")); });
		waitFor(() -> { tapCategory("My Rentals"); return titles(grid).isEmpty(); });
	}

	@Test
	public void kidsLeafAndComingSoonTitleIsNotForRent() throws Exception {
		openTab();
		tapCategory("Kids");
		// Kids has no subcategories, so one tap fills the grid directly.
		assertEquals(List.of("Robot Friends"), titles(main.findViewById(R.id.content_grid)));
		toRoot();
		View details = openDetails("Comedy", "Next Summer").getWindow().getDecorView();
		waitFor(() -> shows(details, "summer camp"));
		// A coming-soon title keeps its rent button hidden even after its description has loaded.
		assertEquals(View.GONE, details.findViewById(R.id.btn_ppv_purchase).getVisibility());
	}

	@Test
	public void browsesCategoriesAndTitles() throws Exception {
		openTab();
		ListView list = main.findViewById(R.id.vod_category_list);
		assertEquals(List.of("All", "My Rentals", "Movies", "Kids"), names(list));
		tapCategory("Movies");
		assertEquals(List.of("All", "Drama", "Comedy"), names(list));
		tapCategory("Drama");
		AdapterView<?> grid = main.findViewById(R.id.content_grid);
		assertEquals(List.of("Café Noir", "Harbour Lights", "The Long Road"), titles(grid));
	}
}
