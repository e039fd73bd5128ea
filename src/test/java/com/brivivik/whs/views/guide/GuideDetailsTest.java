package com.brivivik.whs.views.guide;

import static com.brivivik.whs.views.guide.GuideTabTest.shown;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.SignedInTestBase;
import com.brivivik.whs.views.tabs.GuideTab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

/** The guide's details beyond a showing, its date/time picker, options and parental lock, through the app's views. */
@RunWith(RobolectricTestRunner.class)
public class GuideDetailsTest extends SignedInTestBase {
	private GuideTab tab;
	private final List<ActivityController<OverlayActivity>> opened = new ArrayList<>();

	@After
	public void resetStatics() {
		for (ActivityController<OverlayActivity> c : opened) c.pause().stop().destroy(); // their receivers are process-wide
		MoxiSharedPreferences.getInstance().putBoolean(GuideTab.KEY_HD, false);
		MoxiSharedPreferences.getInstance().putBoolean(GuideTab.KEY_STREAMING_ONLY, false);
		BaseApplication.sendNotification(new Intent("OnCreateBroadcast")); // the one-overlay-at-a-time gate opens again
		ShadowLooper.idleMainLooper();
	}

	private void openGuide(String showing) throws Exception {
		main.openGuideTab();
		waitFor(() -> main.getContentFragment() instanceof GuideTab);
		tab = (GuideTab) main.getContentFragment();
		waitFor(() -> shown(tab.getView(), null).contains(showing));
		BaseApplication.sendNotification(new Intent("OnCreateBroadcast")); // an overlay an earlier test left open blocks a new one
		ShadowLooper.idleMainLooper();
	}

	/** Taps Café Society in the guide and returns the details overlay it opens. */
	private OverlayActivity detailsOfCafeSociety() throws Exception {
		openGuide("Café Society");
		List<View> found = new ArrayList<>();
		shown(tab.getView(), "Café Society", found);
		found.get(0).performClick();
		return overlay();
	}

	/** The overlay activity the main screen started next, built as Android would. */
	private OverlayActivity overlay() {
		Intent i;
		while ((i = Shadows.shadowOf(main).getNextStartedActivity()) != null && !i.getComponent().getClassName().equals(OverlayActivity.class.getName()));
		opened.add(Robolectric.buildActivity(OverlayActivity.class, i).setup());
		return opened.get(opened.size() - 1).get();
	}

	@Test
	public void detailsShowOtherAiringsAndACastMembersShowings() throws Exception {
		View details = detailsOfCafeSociety().getWindow().getDecorView();
		waitFor(() -> shown(details, null).contains("A young man leaves home for the glamour of the city and falls for the wrong woman."));
		details.findViewById(R.id.btn_overlay_more_airings_tab).performClick();
		// the film airs on Brivivik One and Cinema Plus: the header and at least two airings
		waitFor(() -> Collections.frequency(shown(details, null), "Café Society") >= 3);
		details.findViewById(R.id.btn_overlay_cast_and_crew_tab).performClick();
		View first = ((ViewGroup) details.findViewById(R.id.ll_showing_cast)).getChildAt(0);
		waitFor(() -> shown(first, null).contains("Jesse Palmer"));
		first.performClick();
		waitFor(() -> shown(details, null).containsAll(List.of("Programs with Jesse Palmer", "The Harbour Detectives")));
	}

	@Test
	public void watchOnTheTvFromTheDetailsTunesTheChosenBox() throws Exception {
		View more = detailsOfCafeSociety().findViewById(R.id.btn_showing_media_player).findViewById(R.id.drop_down_more_button);
		waitFor(more::isShown);
		more.performClick();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // the one box
		waitFor(() -> servers.watch.tuned.contains("2.0"));
	}

	@Test
	public void aTapOnAStationOpensItsShowings() throws Exception {
		openGuide("Café Society");
		find(tab.getView(), v -> v.getId() == R.id.ll_grid_channel && ((IStationBase) v.getTag()).getMajorChannelNumber() == 2).performClick();
		View station = overlay().getWindow().getDecorView();
		// the film is on now on Brivivik One, whatever the clock
		waitFor(() -> shown(station, null).containsAll(List.of("Brivivik One", "Café Society")));
	}

	@Test
	public void theDateTimePickerMovesTheGridToThatDayAndTime() throws Exception {
		openGuide("Café Society");
		tab.getView().findViewById(R.id.btn_guide_now).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		Calendar later = new GregorianCalendar();
		later.add(Calendar.DAY_OF_MONTH, 2);
		((DatePicker) picker.findViewById(R.id.dp_guide_date)).updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
		((TimePicker) picker.findViewById(R.id.tp_guide_time)).setHour(20);
		((TimePicker) picker.findViewById(R.id.tp_guide_time)).setMinute(0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// in the evening the grid shows 8:00 PM today before it moves, so wait for the day too
		waitFor(() -> shown(tab.getView(), null).containsAll(List.of("8:00 PM", "8:30 PM")) && !shown(tab.getView(), null).contains("Today"));
	}

	@Test
	public void hdOnlyAndStreamingOnlyFromTheOptionsLeaveTheirStations() throws Exception {
		openGuide("Café Society");
		opened.add(switchOnInOptions(R.id.hd_only_switch));
		// the kids' channel and local access are SD
		waitFor(() -> tab.getChannelListCursorAdapter().getCount() == 4);
		opened.add(switchOnInOptions(R.id.streaming_only_switch));
		// the guide data's stations with a stream: Brivivik One and Brivivik News
		waitFor(() -> tab.getChannelListCursorAdapter().getCount() == 2);
	}

	@Test
	public void aLockedRatingHidesTheTitleInTheGrid() throws Exception {
		MoxiSharedPreferences.getInstance().putString(ParentalControls.PC_PIN_KEY, "1234");
		MoxiSharedPreferences.getInstance().putInt(ParentalControls.PC_MPAA_RATING_KEY, 3); // the film on channel 2 now is rated 3
		ParentalControls.getInstance().shutdown();
		ParentalControls.getInstance().setStatus(ParentalControls.EPCStatus.PCSTATUS_ON);
		openGuide("World News Tonight"); // the news channel alternates it with the report every half hour
		waitFor(() -> find(tab.getView(), v -> v.getId() == R.id.ProgramLock && v.isShown()) != null);
		assertFalse(shown(tab.getView(), null).contains("Café Society"));
	}

	/** The first view under v that matches, or null. */
	private static View find(View v, Predicate<View> match) {
		if (match.test(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), match);
			if (f != null) return f;
		}
		return null;
	}
}
