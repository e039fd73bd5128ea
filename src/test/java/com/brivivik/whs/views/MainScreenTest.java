/*
 * Exercises MainActivity after sign-in, using the main activity that SignedInTestBase provides.
 * Helpers read the bottom bar (bar), tap its items by title (tap), find the visible fragment
 * (shown), drain started intents (started), read dashboard rows (row) and count visible menu items
 * (shownItems). The tests check how width and entitlements shape the bar, that the chosen section
 * survives a new activity, and the More list, web tab, app launch, help, double back, dashboard,
 * header logo and parental-controls prompt. Some state carries over between tests in one process,
 * such as started intents, the open details overlay and the preferences written here.
 */
package com.brivivik.whs.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.app.SettingsActivity;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.stubs.MainScreenStandIn;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.tabs.AppsTab;
import com.brivivik.whs.views.tabs.GuideTab;
import com.brivivik.whs.views.tabs.WebTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The main screen after sign-in: bottom bar, More, web tab, partner apps, help, leaving, dashboard. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends SignedInTestBase {
	/** The bar's items as "title+" (shown) or "title-" (in More). */
	private static String bar(MainActivity a) {
		// Each bar child is a ViewGroup whose second child is the label; a visible item adds "+ "
		// and a hidden one "- ", and trim drops the last space.
		ViewGroup bar = a.findViewById(R.id.linearLayout1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bar.getChildCount(); i++)
			sb.append(((TextView) ((ViewGroup) bar.getChildAt(i)).getChildAt(1)).getText()).append(bar.getChildAt(i).getVisibility() == View.VISIBLE ? "+ " : "- ");
		return sb.toString().trim();
	}

	private static void tap(MainActivity a, String title) {
		ViewGroup bar = a.findViewById(R.id.linearLayout1);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (title.contentEquals(((TextView) ((ViewGroup) bar.getChildAt(i)).getChildAt(1)).getText())) bar.getChildAt(i).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Whether an activity was started for this address or class (earlier tests' sign-in screens may start others). */
	private static boolean started(MainActivity a, String dataOrClass) {
		// getNextStartedActivity removes each intent it returns, so a search also drains the
		// intents before the match, and a later search finds the same start again only if it
		// happened twice.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			if (dataOrClass.equals(i.getDataString()) || i.getComponent() != null && dataOrClass.equals(i.getComponent().getClassName())) return true;
		return false;
	}

	private static Fragment shown(MainActivity a) {
		// The first visible fragment in the manager's order, or null if none is visible.
		for (Fragment f : a.getFragmentManager().getFragments()) if (f.isVisible()) return f;
		return null;
	}

	@Test
	public void sectionsSwitchKeepTheSelectionAndMoreShowsTheOverflow() {
		// On the default narrow screen four sections and More fit; On Demand, News and Settings go
		// into More.
		assertEquals("Home+ Guide+ Apps+ Recordings+ On Demand- News- Settings- More+", bar(main));
		tap(main, "Apps");
		assertTrue(shown(main) instanceof AppsTab);
		// A second MainActivity opened after Apps was chosen also shows Apps, so the choice
		// outlives the activity; it is destroyed so it does not stay alive for later steps.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(shown(again.get()) instanceof AppsTab);
		again.destroy();
		tap(main, "More");
		ViewGroup more = (ViewGroup) shown(main).getView();
		// More lists the three hidden sections in bar order.
		assertEquals(3, more.getChildCount());
		assertEquals("On Demand", ((TextView) more.getChildAt(0).findViewById(R.id.tv_more_item)).getText().toString());
	}

	@Test
	public void theOperatorsHeaderLogoIsDrawn() throws Exception {
		// The action bar is a framework view, looked up by its resource name.
		Toolbar bar = main.findViewById(main.getResources().getIdentifier("android:id/action_bar", null, null));
		// First the cache must hold the operator's logo, then the toolbar must show that very
		// bitmap, so a placeholder drawable cannot pass.
		waitFor(() -> ImageCache.getInstance().getBitmap(MoxiAccount.activeAccount().getMso(), ImageCache.ImageType.HEADER_LOGO) != null);
		waitFor(() -> bar.getLogo() instanceof BitmapDrawable && ((BitmapDrawable) bar.getLogo()).getBitmap() == ImageCache.getInstance().getBitmap(MoxiAccount.activeAccount().getMso(), ImageCache.ImageType.HEADER_LOGO));
	}

	@Test
	public void webTabInMoreLoadsItsAddress() {
		tap(main, "More");
		((ViewGroup) shown(main).getView()).getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		WebView web = shown(main).getView().findViewById(R.id.content_layout);
		assertEquals(MainScreenStandIn.WEB_TAB_URL, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void appTileAsksThenLaunchesTheInstalledApp() throws Exception {
		ComponentName app = new ComponentName("com.example.movies", "com.example.movies.Main");
		// A launcher activity is registered for this package, so the shadow package manager
		// reports the partner app as installed.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, launcher);
		tap(main, "Apps");
		AdapterView<?> grid = main.findViewById(R.id.grid_view);
		// The grid is ready once it has two tiles, and the first one is tapped.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(started(main, app.getClassName()));
	}

	/** How many items with this id the action bar's menu shows. */
	private int shownItems(int id) {
		Menu menu = optionsMenu();
		// onPreparePanel runs first, so each item's visibility matches the current section before
		// counting.
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		int n = 0;
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getItemId() == id && menu.getItem(i).isVisible()) n++;
		return n;
	}

	@Test
	public void helpOpensTheHelpPageOnceAndBackTwiceLeaves() {
		tap(main, "Apps");
		assertEquals(1, shownItems(R.id.help));
		shadowOf(main).clickMenuItem(R.id.help);
		assertTrue(started(main, MainScreenStandIn.HELP_URL));
		// The first call consumed the help intent, so false here means help was opened only once.
		assertFalse(started(main, MainScreenStandIn.HELP_URL));
		main.onBackPressed();
		// The first back only warns with the toast; the second one finishes the activity.
		assertEquals(main.getString(R.string.back_twice_label), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** The titles of the dashboard row under this header. */
	private List<String> row(int header) {
		// Gathers the titles from every row whose header matches, and a row whose adapter is still
		// null adds nothing.
		ViewGroup rows = shown(main).getView().findViewById(R.id.content_layout);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			AdapterView<?> list = rows.getChildAt(i).findViewById(R.id.assets);
			if (main.getString(header).contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.asset_header)).getText()))
				for (int j = 0; list.getAdapter() != null && j < list.getAdapter().getCount(); j++) titles.add(((IShowingBase) list.getAdapter().getItem(j)).getTitle());
		}
		return titles;
	}

	@Test
	public void dashboardRowsFillFromTheGuideAndAnItemOpensItsDetails() throws Exception {
		AdapterView<?> mostPopular = main.findViewById(R.id.assets);
		// Waits until Most popular holds seven items and the Movies and Kids rows are filled.
		waitFor(() -> row(R.string.dashboard_tab_most_popular).size() == 7 && !row(R.string.dashboard_tab_movies).isEmpty() && !row(R.string.dashboard_tab_kids).isEmpty());
		assertEquals("The Harbour Detectives", row(R.string.dashboard_tab_most_popular).get(0)); // the series guide.json airs most a day
		// a details overlay an earlier test in this process left open blocks a new one
		BaseApplication.sendNotification(new Intent("OnCreateBroadcast"));
		ShadowLooper.idleMainLooper();
		// The field is private and static, so reflection opens it and sets it with a null target.
		Field open = ShowingDetailsOverlay.class.getDeclaredField("_currentShowingInstance");
		open.setAccessible(true);
		open.set(null, null);
		mostPopular.performItemClick(mostPopular.getAdapter().getView(0, null, mostPopular), 0, 0);
		ShadowLooper.idleMainLooper();
		// On a phone the details open in OverlayActivity, seen here as its start intent.
		assertTrue(started(main, OverlayActivity.class.getName()));
	}

	@Test
	public void entitlementsAndWidthDecideTheBar() {
		// A 512dp-wide configuration fits all seven sections, so More is hidden.
		RuntimeEnvironment.setQualifiers("w512dp");
		ActivityController<MainActivity> wide = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Home+ Guide+ Apps+ Recordings+ On Demand+ News+ Settings+ More-", bar(wide.get()));
		wide.destroy();
		// With these five entitlements off, only Guide and Settings remain, and Guide is the
		// section shown.
		for (String entitlement : new String[] {"mobile_dashboard_supported_dev", "mobile_applauncher_supported", "mobile_dvr_supported", "mobile_vod_supported_dev", "mobile_webtabs_supported"})
			MoxiSharedPreferences.getInstance().putBoolean(entitlement, false);
		ActivityController<MainActivity> guideOnly = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Guide+ Settings+ More-", bar(guideOnly.get()));
		assertTrue(shown(guideOnly.get()) instanceof GuideTab);
		guideOnly.destroy();

	}

	@Test
	public void parentalControlsPromptShowsOnceAndOpensSettings() {
		// the operator turns the prompt on: the main screen opened at sign-in shows it
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepting the prompt opens Settings and stores show_pc_view_on_settings as true.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(started(main, SettingsActivity.class.getName()));
		assertTrue(MoxiSharedPreferences.getInstance().getBoolean("show_pc_view_on_settings", false));
		// A new MainActivity leaves the same prompt as the latest dialog, so it is not shown a
		// second time.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}
}
