/*
 * Exercises recording features end to end against the box's DVR server, checking each result both
 * in its recordings and series maps and in DVRManager or the DVR tab. Programmes are found in the
 * EPG database by external identifier, and their details open in OverlayActivity. From there
 * recordings and series are created, changed, cancelled or deleted, or series are added on the box
 * and then reordered, swiped away or filtered. Helpers carry the shared steps: airing and
 * nextAiring query the schedule, details and record open and submit overlays, recordedTv opens a
 * DVR list, texts flattens view text, and confirm and swipeDelete answer prompts. Waits poll both
 * sides because the box answers on other threads.
 */
package com.brivivik.whs.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest extends SignedInTestBase {

	/** The schedule row, start and end (ms) of the next airing of a programme that starts later. */
	private static long[] nextAiring(String programme) {
		// strftime('%s','now') is the current Unix time in seconds, the unit air_date is compared
		// in.
		return airing(programme, "s.air_date > strftime('%s','now')");
	}

	private static long[] airing(String programme, String when) {
		// Times are multiplied by 1000 to get milliseconds, and ORDER BY air_date LIMIT 1 keeps
		// the earliest match. The programme must have a matching airing, or the cursor is empty
		// and reading it fails.
		Cursor c = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseEPG,
				"SELECT s.rowid, s.air_date * 1000, s.end_date * 1000 FROM schedule s JOIN program p ON p.program_id = s.program_id WHERE p.external_identifier = '" + programme
						+ "' AND " + when + " ORDER BY s.air_date LIMIT 1");
		c.moveToFirst();
		long[] airing = { c.getLong(0), c.getLong(1), c.getLong(2) };
		c.close();
		return airing;
	}

	/** Opens the details of an airing (in OverlayActivity, as on a phone). */
	private Activity details(long[] airing) {
		// The schedule rowid is cast to int for the overlay. Robolectric only records the start
		// intent, so OverlayActivity is built from that intent by hand.
		main.addOverlayFragment(ShowingDetailsOverlay.newShowingInstance((int) airing[0]), true, false, 0, 0, 0, 0, false);
		return Robolectric.buildActivity(OverlayActivity.class, startedActivity(main)).setup().get();
	}

	/** Opens the DVR tab on one of its lists. */
	private ExpandableListView recordedTv(int listButton) {
		// The looper is idled after opening the DVR tab so the list buttons exist before one is
		// clicked.
		main.findViewById(R.id.dvr_menu_item_id).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(listButton).performClick();
		return main.findViewById(R.id.display_results_elv);
	}

	private static String texts(View v) {
		// Depth first, each TextView adds its text and a newline, a ViewGroup adds its children's
		// text, and any other view adds nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Opens the details of an airing and records it (show or series button) with the options overlay's defaults. */
	private Activity record(long[] airing, int button) throws Exception {
		Activity overlay = details(airing);
		// The button must be both present and shown, since the overlay shows it only after the
		// details have loaded.
		waitFor(() -> overlay.findViewById(button) != null && overlay.findViewById(button).isShown());
		overlay.findViewById(button).performClick();
		waitFor(() -> overlay.findViewById(R.id.options_update_btn) != null);
		overlay.findViewById(R.id.options_update_btn).performClick();
		return overlay;
	}

	@Test
	public void aRecordingScheduledFromTheDetailsShowsInScheduledAndTheBoxHoldsIt() throws Exception {
		// Records the next future airing of EP0003 as a single showing.
		Activity overlay = record(nextAiring("EP0003"), R.id.btn_showing_record);
		waitFor(() -> !servers.dvr.recordings.isEmpty());
		waitFor(() -> DVRManager.getInstance().getAllRecordings().size() == 1);
		// The box holds the new recording with status "scheduled".
		assertEquals("scheduled", servers.dvr.recordings.values().iterator().next().get("status"));
		ExpandableListView list = recordedTv(R.id.recorded_tv_type_scheduled_button);
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);
		// The scheduled list has one group, titled with the programme's name.
		assertTrue(texts(list.getExpandableListAdapter().getGroupView(0, false, null, list)).contains("The Harbour Detectives"));
	}

	/** Clicks a details button and says yes (the alert's negative button) to its question. */
	private static void confirm(Activity overlay, int button) {
		overlay.findViewById(button).performClick();
		// Idles so the question dialog is up before getLatestDialog reads it.
		ShadowLooper.idleMainLooper();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void fromTheDetailsTheOptionsChangeAScheduledOneIsCancelledAndOneInProgressStops() throws Exception {
		record(nextAiring("EP0003"), R.id.btn_showing_record);
		waitFor(() -> DVRManager.getInstance().getAllRecordings().size() == 1);
		// The map is the box's live entry for this recording, so later polls see the box's
		// changes.
		java.util.Map<String, String> box = servers.dvr.recordings.values().iterator().next();
		Activity overlay = details(nextAiring("EP0003"));
		waitFor(() -> overlay.findViewById(R.id.btn_showing_options).isShown() && overlay.findViewById(R.id.btn_showing_delete).isShown());
		overlay.findViewById(R.id.btn_showing_options).performClick();
		waitFor(() -> overlay.findViewById(R.id.options_update_btn) != null);
		((android.widget.Spinner) overlay.findViewById(R.id.options_stop_spinner)).setSelection(2);
		overlay.findViewById(R.id.options_update_btn).performClick();
		waitFor(() -> !"0".equals(box.get("end_offset")));
		confirm(overlay, R.id.btn_showing_delete);
		waitFor(() -> servers.dvr.recordings.isEmpty() && DVRManager.getInstance().getAllRecordings().isEmpty());
		// An airing of SP0001 in progress: it started at or before now and ends after now.
		long[] now = airing("SP0001", "s.air_date <= strftime('%s','now') AND s.end_date > strftime('%s','now')");
		record(now, R.id.btn_showing_record);
		waitFor(() -> !servers.dvr.recordings.isEmpty() && DVRManager.getInstance().getAllRecordings().size() == 1);
		Activity live = details(now);
		waitFor(() -> live.findViewById(R.id.btn_showing_cancel).isShown());
		confirm(live, R.id.btn_showing_cancel);
		// Cancelling a recording in progress stops it, and the box keeps it with status
		// "recorded".
		waitFor(() -> "recorded".equals(servers.dvr.recordings.values().iterator().next().get("status")));
	}

	@Test
	public void draggingASeriesToTheEndSendsTheNewPrioritiesToTheBox() throws Exception {
		long now = System.currentTimeMillis();
		// Two series are added on the box directly, airing one to one and a half hours ahead and
		// two to three hours ahead; the returned ids key servers.dvr.series.
		String news = servers.dvr.addSeries("EP0001", "10002", "5", now + 3600_000, now + 5400_000);
		String detectives = servers.dvr.addSeries("EP0002", "10001", "2", now + 7200_000, now + 10800_000);
		recordedTv(R.id.recorded_tv_type_series_button);
		Shadows.shadowOf(main).clickMenuItem(R.id.refresh);
		Locale locale = Locale.getDefault();
		// Only the priorities load runs under this locale, and finally restores the process-wide
		// default even if the wait fails.
		Locale.setDefault(new Locale("ar")); // a phone that writes numbers in Arabic-Indic digits
		try {
			waitFor(() -> DVRManager.getInstance().getAllSeriesInPriorityOrder().size() == 2);
		} finally {
			Locale.setDefault(locale);
		}
		main.findViewById(R.id.recorded_tv_priorities_button).performClick();
		Activity overlay = Robolectric.buildActivity(OverlayActivity.class, startedActivity(main)).setup().get();
		ListView list = overlay.findViewById(R.id.fragment_series_priorities_lv);
		waitFor(() -> list.getChildCount() == 2);
		assertTrue(texts(list.getChildAt(0)).contains("The Evening Report"));
		View first = list.getChildAt(0), second = list.getChildAt(1);
		// DOWN on the first row, then a one-second idle so the long press starts a drag, then MOVE
		// and UP on the second row drop the first row last.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, first.getTop() + 5, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 20, second.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 20, second.getTop() + 5, 0));
		overlay.findViewById(R.id.btn_series_priorities_save).performClick();
		// Priorities count from 0 at the top: after the drag the Harbour series is first with "0"
		// and the Evening Report series gets "1".
		waitFor(() -> "0".equals(servers.dvr.series.get(detectives).get("priority")));
		assertEquals("1", servers.dvr.series.get(news).get("priority"));
	}

	@Test
	public void aClashOnTheOnlyTunerBringsTheConflictDialogAndCancellingTheOtherRecordingResolvesIt() throws Exception {
		long[] airing = nextAiring("EP0003");
		// With one tuner, a series set to the same start and end as the airing clashes with it.
		servers.dvr.tuners = 1;
		String series = servers.dvr.addSeries("EP0001", "10002", "5", airing[1], airing[2]);
		// The key of the one recording the box made for that series.
		String other = servers.dvr.recordings.keySet().iterator().next();
		record(airing, R.id.btn_showing_record);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lv_conflict_showings) != null);
		// The new recording is not added on the box while the conflict stands.
		assertEquals(1, servers.dvr.recordings.size());
		Button cancelOther = ShadowDialog.getLatestDialog().findViewById(R.id.lv_conflict_showings).findViewById(R.id.btn_conflict_cancel);
		cancelOther.performClick();
		// The double tap must cancel the other recording only once; the next wait checks that
		// exactly one recording, the new one, is left.
		cancelOther.performClick(); // a quick double tap
		waitFor(() -> servers.dvr.recordings.size() == 1 && !servers.dvr.recordings.containsKey(other));
		assertEquals("EP0003", servers.dvr.recordings.values().iterator().next().get("program"));
		waitFor(() -> DVRManager.getInstance().getAllRecordings().size() == 2);
	}

	@Test
	public void aSeriesFromTheDetailsGoesToTheBoxWithTheDefaultSeriesOptions() throws Exception {
		// Records the whole series of EP0003's airing, leaving the options overlay at its
		// defaults.
		record(nextAiring("EP0003"), R.id.btn_series_record);
		waitFor(() -> servers.dvr.series.size() == 1);
		java.util.Map<String, String> series = servers.dvr.series.values().iterator().next();
		// The values the box received for the series' default options.
		assertEquals("127", series.get("days"));
		assertEquals("SH0002", series.get("guide_series"));
		ExpandableListView list = recordedTv(R.id.recorded_tv_type_series_button);
		waitFor(() -> DVRManager.getInstance().getAllSeriesInPriorityOrder().size() == 1 && list.getChildCount() == 1);
	}

	/** Swipes a row right to left and presses the delete button it shows. */
	private static void swipeDelete(ListView list, View row) {
		// The row's screen position gives the touch height, and DOWN at x 300 then UP at x 50 is a
		// 250-pixel right-to-left swipe.
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		float y = at[1] + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, y, 0));
		row.findViewById(R.id.deleteButton).performClick();
	}

	@Test
	public void recordedListsSortByTimeOrTitleAndASwipedRowIsDeletedFromTheListAndTheBox() throws Exception {
		long now = System.currentTimeMillis();
		// The newer recording, EP0002, ended two hours ago and MV0001 seven, so time order puts
		// The Harbour Detectives first.
		String id = servers.dvr.addRecorded("MV0001", "10005", "12", now - 9 * 3600_000, now - 7 * 3600_000);
		servers.dvr.addRecorded("EP0002", "10001", "2", now - 3 * 3600_000, now - 2 * 3600_000);
		ExpandableListView list = recordedTv(R.id.recorded_tv_type_recorded_button);
		Shadows.shadowOf(main).clickMenuItem(R.id.refresh);
		waitFor(() -> list.getChildCount() == 2);
		assertTrue(texts(list.getChildAt(0)).contains("The Harbour Detectives"));
		// the title sort keeps the newest-first order (Z to A); a second tap turns it to A to Z
		main.findViewById(R.id.recorded_tv_sort_alpha_rb).performClick();
		main.findViewById(R.id.recorded_tv_sort_alpha_rb).performClick();
		// From A to Z, Café Society comes first, so it is the row swiped away.
		waitFor(() -> texts(list.getChildAt(0)).contains("Café Society"));
		swipeDelete(list, list.getChildAt(0));
		waitFor(() -> !servers.dvr.recordings.containsKey(id) && DVRManager.getInstance().getAllRecordings().size() == 1 && list.getChildCount() == 1);
	}

	@Test
	public void aFullDiskBringsTheSpaceDialogAndMakingRoomDropsTheOldestRecording() throws Exception {
		long now = System.currentTimeMillis();
		String old = servers.dvr.addRecorded("MV0001", "10005", "12", now - 9 * 3600_000, now - 7 * 3600_000);
		// The box reports almost no free space, so a new recording brings the space dialog.
		servers.dvr.space = 1;
		record(nextAiring("EP0003"), R.id.btn_showing_record);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_conflict_make_room) != null);
		// Making room deletes the old recording so the EP0003 one can be added.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_conflict_make_room).performClick();
		waitFor(() -> !servers.dvr.recordings.containsKey(old) && servers.dvr.recordings.size() == 1);
		waitFor(() -> DVRManager.getInstance().getAllRecordings().size() == 1
				&& "EP0003".equals(DVRManager.getInstance().getAllRecordings().get(0).getProgram().getTmsid()));
		// no alert but the first-run parental-controls prompt
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog).count());
	}

	@Test
	public void aRecordingTheBoxMadeAfterTheListWasShownAppearsAfterTheUsersRefresh() throws Exception {
		long now = System.currentTimeMillis();
		servers.dvr.addRecorded("EP0002", "10001", "2", now - 3 * 3600_000, now - 2 * 3600_000);
		ExpandableListView list = recordedTv(R.id.recorded_tv_type_recorded_button);
		Shadows.shadowOf(main).clickMenuItem(R.id.refresh);
		waitFor(() -> list.getChildCount() == 1);
		servers.dvr.addRecorded("MV0001", "10005", "12", now - 9 * 3600_000, now - 7 * 3600_000);
		// A second refresh is sent only after the first request has finished, so the box is asked
		// again and sees the new recording.
		waitFor(() -> !DVRManager.getInstance().hasRecordingsRequest());
		Shadows.shadowOf(main).clickMenuItem(R.id.refresh);
		waitFor(() -> list.getChildCount() == 2 && texts(list).contains("Café Society") && texts(list).contains("The Harbour Detectives"));
	}

	@Test
	public void aWholeSeriesIsDeletedBySwipeInTheSeriesListAnotherOnesOptionsChangeAndItIsCancelledFromItsOverlay() throws Exception {
		long now = System.currentTimeMillis();
		String news = servers.dvr.addSeries("EP0001", "10002", "5", now + 3600_000, now + 5400_000);
		servers.dvr.addSeries("EP0002", "10001", "2", now + 7200_000, now + 10800_000);
		ExpandableListView list = recordedTv(R.id.recorded_tv_type_series_button);
		Shadows.shadowOf(main).clickMenuItem(R.id.refresh);
		// After the refresh DVRManager lists four recordings for the two series.
		waitFor(() -> list.getChildCount() == 2 && DVRManager.getInstance().getAllRecordings().size() == 4);
		// Row order is not fixed here, so the test notes whether the swiped row was the news
		// series and checks that same series is the one gone.
		boolean first = texts(list.getChildAt(0)).contains("The Evening Report");
		swipeDelete(list, list.getChildAt(0));
		waitFor(() -> servers.dvr.series.size() == 1 && servers.dvr.recordings.size() == 1 && list.getChildCount() == 1
				&& DVRManager.getInstance().getAllSeriesInPriorityOrder().size() == 1 && DVRManager.getInstance().getAllRecordings().size() == 2);
		assertEquals(first, !servers.dvr.series.containsKey(news));
		// The one series left opens its overlay from the list.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity overlay = Robolectric.buildActivity(OverlayActivity.class, startedActivity(main)).setup().get();
		waitFor(() -> overlay.findViewById(R.id.btn_series_options) != null && overlay.findViewById(R.id.btn_series_options).isShown());
		overlay.findViewById(R.id.btn_series_options).performClick();
		waitFor(() -> overlay.findViewById(R.id.options_update_btn) != null);
		((android.widget.Spinner) overlay.findViewById(R.id.options_stop_spinner)).setSelection(2);
		overlay.findViewById(R.id.options_update_btn).performClick();
		java.util.Map<String, String> box = servers.dvr.series.values().iterator().next();
		waitFor(() -> box.get("end_offset") != null && !overlay.findViewById(R.id.showing_activity_layout).isShown()); // "Updating series..." goes with the box's answer
		waitFor(() -> overlay.findViewById(R.id.btn_showing_cancel).isShown());
		confirm(overlay, R.id.btn_showing_cancel);
		waitFor(() -> servers.dvr.series.isEmpty() && servers.dvr.recordings.isEmpty()
				&& DVRManager.getInstance().getAllRecordings().isEmpty());
	}

	@Test
	public void theStreamingOnlyFilterLeavesOnlyTheRecordingsThatStream() throws Exception {
		long now = System.currentTimeMillis();
		servers.dvr.addRecorded("MV0001", "10005", "12", now - 9 * 3600_000, now - 7 * 3600_000);
		servers.dvr.addRecorded("EP0002", "10001", "2", now - 3 * 3600_000, now - 2 * 3600_000);
		ExpandableListView list = recordedTv(R.id.recorded_tv_type_recorded_button);
		Shadows.shadowOf(main).clickMenuItem(R.id.refresh);
		// The streaming filter is switched on only after the account's DVR has a transcoder.
		waitFor(() -> list.getChildCount() == 2 && MoxiAccount.activeAccount().getMoxiWithDVR().getTranscoder() != null);
		// Only the Harbour Detectives recording streams, so it is the one row left.
		switchOnInOptions(R.id.streaming_only_switch);
		waitFor(() -> list.getChildCount() == 1 && texts(list.getChildAt(0)).contains("The Harbour Detectives"));
	}
}
