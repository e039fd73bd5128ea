/*
 * Plays guide showings, recordings and on-demand titles in PlayerActivity against the test
 * servers, checking both the screen and the StubStreamingService that StreamingServiceManager
 * picks for each showing. play builds the activity from an intent with an action and a numeric id
 * after allowing playback over mobile data; onAir and recorded wait until guide or recording data
 * is ready before a test uses it. Every controller a test builds goes into _players so
 * closePlayers ends it afterwards, and a test that ends a player itself removes it from the list.
 * A test that changes an engine's audio language stores that engine in _chose so the language is
 * put back.
 */
package com.brivivik.whs.views.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.app.PlayerActivity;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.player.ShowingHelper;
import com.brivivik.whs.player.StubStreamingService;
import com.brivivik.whs.util.TimeExtensions;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.views.SignedInTestBase;
import com.brivivik.whs.views.conflicts.TuneConflictResolutionFragment;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;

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
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Watching on the device: the player screen plays through the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends SignedInTestBase {

	/**
	 * Controllers to end after the test; overlay and play add to it, tests that end a player
	 * themselves remove it.
	 */
	private final List<ActivityController<? extends Activity>> _players = new ArrayList<>();
	/**
	 * The engine whose language a test changed, or null if no test did.
	 */
	private StubStreamingService _chose;

	@After
	public void closePlayers() {
		// Each controller is taken through pause, stop and destroy in lifecycle order.
		for (ActivityController<? extends Activity> player : _players) player.pause().stop().destroy();
		if (_chose != null) _chose.setPreferredLanguage(_chose.getAvailableLanguages().get(0)); // the engine outlives the test
		// A static flag, so without this reset a conflict dialog marked visible in one test would
		// carry over to the next test run in the same process.
		TuneConflictResolutionFragment.isVisible = false;
	}

	private Activity overlay(Activity from) {
		// Builds the overlay from the intent the given activity last started and registers it for
		// teardown.
		ActivityController<OverlayActivity> overlay = Robolectric.buildActivity(OverlayActivity.class, startedActivity(from)).setup();
		_players.add(overlay);
		return overlay.get();
	}

	/** The showing on air now on the n-th station of the guide. */
	private IShowingBase onAir(int station) throws Exception {
		// The current time is passed in whole seconds; the wait ends once the guide has a showing
		// with an identity at that time on the station.
		waitFor(() -> GuideManager.getInstance().getCurrentShowingWithChannelId(station, (int) (System.currentTimeMillis() / 1000)).getIdentity() != null);
		return GuideManager.getInstance().getCurrentShowingWithChannelId(station, (int) (System.currentTimeMillis() / 1000));
	}

	/** A recording of EP0002 on Brivivik One that the box has made, once the app has stored it with its station's stream (one still pending has none); returns its id. */
	private String recorded(long start, long end) throws Exception {
		// The recording is added on the DVR server first; the app only learns of it through the
		// refresh below.
		String id = servers.dvr.addRecorded("EP0002", "10001", "2", start, end);
		DVRManager.getInstance().refresh();
		// A recording still pending has no streaming service, so this wait ends only once the app
		// holds it as recorded with its stream.
		waitFor(() -> StreamingServiceManager.getInstance().serviceForShowing(DVRManager.getInstance().recordingForIdentity(id)) != null);
		return id;
	}

	private ActivityController<PlayerActivity> play(String action, String id) {
		// Stored before the activity is built so the player may play over mobile data.
		MoxiSharedPreferences.getInstance().putBoolean("player_watch_over_wwan", true);
		// The id is parsed as an int, so only numeric ids can be played this way.
		Intent intent = new Intent(main, PlayerActivity.class).setAction(action).putExtra("id_stremeable_object", Integer.parseInt(id));
		// setup runs create, start and resume, so the player is on screen and playing when this
		// returns.
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		_players.add(player);
		return player;
	}

	private static StubStreamingService engine(IShowingBase showing) {
		// The cast holds for the engines the test setup provides; a null from the manager passes
		// through.
		return (StubStreamingService) StreamingServiceManager.getInstance().serviceForShowing(showing);
	}

	@Test
	public void aChannelPlaysItsStationsStreamAndPauseHoldsIt() throws Exception {
		IShowingBase showing = onAir(1);
		ActivityController<PlayerActivity> controller = play(PlayerActivity.ACTION_VIEW_SHOWING, showing.getIdentity());
		PlayerActivity player = controller.get();
		StubStreamingService engine = engine(showing);
		// The engine streams the station's own stream, addressed by its station id 10001.
		assertEquals("http://127.0.0.1:8089/portal/stream/10001", engine.getStreamAddress());
		assertTrue(engine.isPlaying());
		assertEquals(View.GONE, player.findViewById(R.id.loadingSpinner).getVisibility()); // "Loading…" goes once the engine streams
		long at = engine.getCurrentOffset();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Idling the main looper three seconds moves Robolectric's clock on, and a playing
		// engine's offset, in milliseconds, moves at least 3000 with it.
		assertTrue(engine.getCurrentOffset() >= at + 3000);

		player.findViewById(R.id.btnPausePlay).performClick();
		long paused = engine.getCurrentOffset();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// While paused the offset stays exactly where it was.
		assertEquals(paused, engine.getCurrentOffset());
		player.findViewById(R.id.btnPausePlay).performClick();
		assertTrue(engine.isPlaying());

		// Stopping ends the viewing, which sends the report checked below; the controller is
		// removed so teardown does not end it again.
		controller.pause().stop();
		_players.remove(controller);
		waitFor(() -> !servers.linearViewing.reports.isEmpty());
		assertEquals("10001", servers.linearViewing.reports.get(0).get("channelId"));
		// The first report names the station and marks the stream as live.
		assertEquals("live", servers.linearViewing.reports.get(0).get("streamtype"));
	}

	/** Plays the showing and taps the channel's row in the player's mini guide. */
	private PlayerActivity tuneFromTheMiniGuide(IShowingBase showing, int channel) throws Exception {
		PlayerActivity player = play(PlayerActivity.ACTION_VIEW_SHOWING, showing.getIdentity()).get();
		HorizontalListViewTwo row = player.findViewById(R.id.listviewHorizontalPlayer);
		// The mini guide fills after the player opens; waiting for more than one row gives the
		// search below rows to scan.
		waitFor(() -> row.getAdapter().getCount() > 1);
		int position = 0;
		while (((MiniGuideAdapter) row.getAdapter()).getData().get(position).getMajorChannelNumber() != channel) position++;
		// Tapping the row tunes to it; the row's view is not needed.
		row.performItemClick(null, position, 0);
		return player;
	}

	@Test
	public void theMiniGuideChangesChannel() throws Exception {
		IShowingBase showing = onAir(1), news = onAir(2);
		PlayerActivity player = tuneFromTheMiniGuide(showing, 5);
		// Channel 5 carries station 10002, so the news showing's engine now streams that station.
		assertEquals("http://127.0.0.1:8089/portal/stream/10002", engine(news).getStreamAddress());
		// The title label shows the showing's title with a " : " separator, removed before
		// comparing.
		assertEquals(news.getTitle(), ((TextView) player.findViewById(R.id.titleChannel)).getText().toString().replace(" : ", ""));
	}

	@Test
	public void theMiniGuideClosesThePlayerOnABlockedChannel() throws Exception {
		IShowingBase showing = onAir(1), news = onAir(2);
		// Station 10002 on channel 5 is the channel being locked.
		StationChannel five = (StationChannel) GuideManager.getInstance().getChannelDetails(10002, 5);
		five.setBlocked(true); // Brivivik News locked, as the settings' channel locks save it
		GuideManager.getInstance().updatePCStatusStations(new ArrayList<>(List.of(five)), new ArrayList<>(List.of("10002")), new ArrayList<>());
		PlayerActivity player = tuneFromTheMiniGuide(showing, 5);
		// Tapping a blocked channel closes the player rather than tuning, so the news engine never
		// starts.
		assertTrue(player.isFinishing());
		assertFalse(engine(news).isPlaying());
	}

	@Test
	public void parentalControlsRelockingStopsALockedFilm() throws Exception {
		// A PIN is stored and the rating limit set, so the film on now counts as locked.
		MoxiSharedPreferences.getInstance().putString(ParentalControls.PC_PIN_KEY, "1234");
		MoxiSharedPreferences.getInstance().putInt(ParentalControls.PC_MPAA_RATING_KEY, 3); // the film on Brivivik One now is rated 3
		// Parental controls are shut down after the new settings are stored, then given a
		// two-second relock timer.
		ParentalControls.getInstance().shutdown();
		ParentalControls.getInstance().resetRelockTimer(2); // unlocked with the PIN for two seconds
		IShowingBase film = onAir(1);
		PlayerActivity player = play(PlayerActivity.ACTION_VIEW_SHOWING, film.getIdentity()).get();
		// The film plays at first because the controls are unlocked.
		assertTrue(engine(film).isPlaying());
		// Once the relock timer runs out the player closes and the engine stops.
		waitFor(player::isFinishing);
		assertFalse(engine(film).isPlaying());
	}

	@Test
	public void watchOnTheBoxTunesTheBoxAndClosesThePlayer() throws Exception {
		ActivityController<PlayerActivity> controller = play(PlayerActivity.ACTION_VIEW_SHOWING, onAir(1).getIdentity());
		PlayerActivity player = controller.get();
		waitFor(() -> Moxi.activeMoxi() != null);
		((PlayerFragment) player.getFragmentManager().findFragmentById(R.id.content_fragment)).onMoxiPicked(Moxi.activeMoxi());
		// Passes once the box has been tuned to the showing's channel.
		waitFor(() -> servers.watch.tuned.contains("2.0"));
		assertTrue(player.isFinishing());
		// destroy returns the same controller, so the one that was just ended is removed from
		// teardown's list.
		_players.remove(controller.pause().stop().destroy());
		View screen = play(PlayerActivity.ACTION_VIEW_SHOWING, onAir(2).getIdentity()).get().getWindow().getDecorView();
		// The swipe runs from 60% to 20% of the screen's height down its centre line.
		drag(screen, screen.getWidth() / 2f, screen.getHeight() * 0.6f, screen.getWidth() / 2f, screen.getHeight() * 0.2f); // a swipe up watches on the active box
		// The second player's showing is tuned on the box too, this time by the swipe.
		waitFor(() -> servers.watch.tuned.contains("5.0"));
	}

	@Test
	public void aRecordingsEndAsksKeepOrDeleteAndDeleteRemovesIt() throws Exception {
		// A ten-second recording that started an hour ago, so it has fully ended.
		long start = System.currentTimeMillis() - 3600_000;
		String id = recorded(start, start + 10_000);
		PlayerActivity player = play(PlayerActivity.ACTION_VIEW_RECORDING, id).get();
		// Eleven seconds of idling plays past the recording's ten seconds, reaching its end.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		waitFor(() -> alertShown("The recording has ended. Keep it or delete it?"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !servers.dvr.recordings.containsKey(id));
		assertTrue(player.isFinishing());
	}

	@Test
	public void anOnDemandTitleResumesAtItsBookmark() throws Exception {
		// A rental of title 1002 with a 1,200,000 ms bookmark, expiring an hour from now in
		// seconds.
		servers.rentals.rent("viewer", "1002", 1_200_000, System.currentTimeMillis() / 1000 + 3600);
		main.findViewById(R.id.vod_menu_item_id).performClick(); // loads the catalogue and the rentals
		// The click on the on-demand menu loads the rentals; the wait ends when this one is
		// listed.
		waitFor(() -> VODManager.getInstance().getMyRentalCategoryAssets(Calendar.getInstance()).size() == 1);
		main.addOverlayFragment(ShowingDetailsOverlay.newAssetInstance("1002"), true, false, 0, 0, 0, 0, false);
		// Robolectric only records the overlay's intent; the details screen is built from it here.
		Activity details = Robolectric.buildActivity(OverlayActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
		TextView resume = details.findViewById(R.id.btn_showing_media_player).findViewById(R.id.drop_down_main_button);
		// The button reads Resume once the details know of the rental's bookmark.
		waitFor(() -> resume.getText().toString().equals("Resume"));
		// Set again because this path starts the player without play.
		MoxiSharedPreferences.getInstance().putBoolean("player_watch_over_wwan", true);
		resume.performClick();
		waitFor(() -> startedActivity(details).getComponent().getClassName().equals(PlayerActivity.class.getName()));
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, startedActivity(details)).setup();
		_players.add(controller);
		StubStreamingService engine = engine(ShowingHelper.getShowing("1002", IStreamingService.VideoContentType.VOD));
		waitFor(engine::isPlaying);
		assertEquals("http://127.0.0.1:8089/stream/vod/1002", engine.getStreamAddress());
		// Playback starts at the 1,200,000 ms bookmark, allowing up to ten seconds of play.
		assertTrue(engine.getCurrentOffset() >= 1200_000 && engine.getCurrentOffset() < 1210_000);
		controller.get().findViewById(R.id.btnPausePlay).performClick(); // pausing bookmarks the rental with the portal
		long paused = engine.getCurrentOffset();
		// The rental's stored position is set to the exact paused offset.
		waitFor(() -> VODManager.getInstance().getMyRentalCategoryAssets(Calendar.getInstance()).get(0).getRentalPosition() == paused);
	}

	@Test
	public void awayFromHomeOnlyStationsWithTheWanRightStream() throws Exception {
		// The network server reports the device as away from home, and the update makes
		// Reachability ask again.
		servers.onNetwork.inHome = false;
		Reachability.getInstance().updateOnNetwork();
		// Both conditions are needed: the away state is settled only once a country is known.
		waitFor(() -> Reachability.getInstance().getCountry() != null && !Reachability.getInstance().isInHome());
		assertFalse(onAir(1).hasStreamingService()); // the details screens then refuse with alert_not_streamable
		IShowingBase news = onAir(2);
		assertFalse(play(PlayerActivity.ACTION_VIEW_SHOWING, news.getIdentity()).get().isFinishing());
		// The news station can be streamed away from home, so its player stays open and plays.
		assertTrue(engine(news).isPlaying());
	}

	@Test
	public void theOptionsChooseAudioLanguageAndCaptionsOnTheEngine() throws Exception {
		IShowingBase showing = onAir(1);
		PlayerActivity player = play(PlayerActivity.ACTION_VIEW_SHOWING, showing.getIdentity()).get();
		player.findViewById(R.id.btnPlayerOptions).performClick(); // on a phone the options open over the player
		Activity options = overlay(player);
		// The engine is recorded in _chose before its language changes, so teardown restores it.
		StubStreamingService engine = _chose = engine(showing);
		choose(options, R.id.ll_languages, 1); // eng, spa
		choose(options, R.id.ll_closed_captioning, 1); // none, CC1 (English), CC2..CC4
		assertEquals("spa", engine.getStreamLanguage());
		assertEquals("CC1 (English)", engine.getStreamClosedCaption());
		// The first caption choice is the player's own "none" string.
		assertEquals(options.getString(R.string.player_options_cc_none), engine.getAvailableClosedCaptions().get(0));
	}

	/**
	 * Opens the option row's list, lets it show, taps the item, then idles a second so the choice
	 * reaches the engine.
	 */
	private static void choose(Activity options, int row, int item) {
		options.findViewById(row).performClick();
		ShadowLooper.idleMainLooper();
		((ListView) options.findViewById(R.id.options_list)).performItemClick(null, item, 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void anEmergencyAlertFromTheStreamShowsOnThePlayer() throws Exception {
		IShowingBase showing = onAir(1);
		View banner = play(PlayerActivity.ACTION_VIEW_SHOWING, showing.getIdentity()).get().findViewById(R.id.textViewEASMessage);
		// The message arrives URL-encoded.
		engine(showing).emergencyAlert(IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE, 7, "Flood%20warning", 15, 60);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner shows the message decoded, with %20 turned into a space.
		assertEquals("Flood warning", ((TextView) banner.findViewById(R.id.textViewText)).getText().toString());
	}

	@Test
	public void recordFromThePlayerThenATunerConflictOffersToCancelItAndRetunes() throws Exception {
		IShowingBase showing = onAir(1);
		PlayerActivity player = play(PlayerActivity.ACTION_VIEW_SHOWING, showing.getIdentity()).get();
		player.findViewById(R.id.btnRecord).performClick();
		// The record tap shows up as one recording in progress, named after the showing on the DVR
		// server.
		waitFor(() -> DVRManager.getInstance().getInProgressRecordings().size() == 1);
		assertEquals(showing.getTitle(), servers.dvr.recordings.values().iterator().next().get("title"));
		StubStreamingService engine = engine(showing);
		// The engine reports a tuner conflict, and the player starts the overlay that shows the
		// conflict dialog.
		engine.tunerConflict();
		Activity dialogs = overlay(player);
		ListView choices = ((DialogFragment) dialogs.getFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.lv_conflict_showings);
		// One conflicting showing is listed: the recording just started.
		assertEquals(1, choices.getAdapter().getCount());
		// The list item's view is built directly from the adapter to reach its cancel button.
		choices.getAdapter().getView(0, null, choices).findViewById(R.id.btn_conflict_cancel).performClick();
		// Cancelling leaves no recording with the status "recording" on the server.
		waitFor(() -> servers.dvr.recordings.values().stream().noneMatch(r -> "recording".equals(r.get("status"))));
		waitFor(engine::isPlaying);
		// The conflict overlay closes while the player stays open.
		assertTrue(dialogs.isFinishing() && !player.isFinishing());
	}

	/** Live: past its showing's end the engine asks the guide what is on the same station then. */
	@Test
	public void liveTheShowingFollowsTheStationsGuide() throws Exception {
		IShowingBase showing = onAir(1);
		play(PlayerActivity.ACTION_VIEW_SHOWING, showing.getIdentity());
		StubStreamingService engine = engine(showing);
		// A time 1000 past the showing's end makes the engine look up the next showing.
		engine.updateShowing(showing.getEndTimeInterval() + 1000);
		assertEquals(showing.getStation().getStationChannelId(), engine.getCurrentShowing().getStation().getStationChannelId());
		// The new showing is on the same station and starts where the old one ended.
		assertEquals(showing.getEndTimeInterval(), engine.getCurrentShowing().getStartTimeInterval());
	}

	/** Dragging the scrubber's thumb in a recording seeks the engine there and the time shown follows; the volume bar sets the volume. */
	@Test
	public void theScrubberSeeksARecordingAndTheVolumeBarSetsTheVolume() throws Exception {
		long start = System.currentTimeMillis() - 3600_000;
		// A recording of 1,000,000 ms, i.e. 1000 s, so each step of the 0..1000 seek bar is one
		// second.
		String id = recorded(start, start + 1000_000);
		PlayerActivity player = play(PlayerActivity.ACTION_VIEW_RECORDING, id).get();
		StubStreamingService engine = engine(DVRManager.getInstance().recordingForIdentity(id));
		ChromeView chrome = player.findViewById(R.id.player_chrome);
		// A scrubber position above zero shows that playback has started.
		waitFor(() -> chrome.getScrubberPosition() > 0);
		assertEquals(View.GONE, player.findViewById(R.id.loadingSpinner).getVisibility());
		CustomSeekBar bar = player.findViewById(R.id.seekBar);
		// Dragging the thumb to the bar's middle lands near 500 s; the check below allows for the
		// bar's padding.
		drag(bar, bar.getThumb().getBounds().centerX(), bar.getWidth() / 2f);
		long to = bar.getProgress() * 1000L; // the bar runs 0..1000 over the recording's 1000 s
		// The engine sits at the bar's time, allowing up to two seconds of play.
		assertTrue(to > 400_000 && engine.getCurrentOffset() >= to && engine.getCurrentOffset() < to + 2000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		long shown = chrome.getScrubberPosition();
		// After a second more the scrubber shows the new time, within three seconds of it.
		assertTrue(shown >= to && shown < to + 3000);
		// The progress label is the scrubber position formatted by TimeExtensions.getTime.
		assertEquals(TimeExtensions.getTime(shown), ((TextView) player.findViewById(R.id.textViewProgress)).getText().toString());
		assertEquals(View.GONE, player.findViewById(R.id.loadingSpinner).getVisibility()); // the engine streams again after the seek

		player.findViewById(R.id.btnVolumeControl).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // lays the shown bar out
		SeekBar volume = (SeekBar) ((ViewGroup) player.findViewById(R.id.containerVolumeControl)).getChildAt(0);
		if (!volume.isEnabled()) player.findViewById(R.id.container_media_player).performClick(); // the controls hid: a tap brings them back
		// Dragging from the left padding to the full width moves the volume bar to its top.
		drag(volume, volume.getPaddingLeft(), volume.getWidth());
		AudioManager audio = player.getSystemService(AudioManager.class);
		// The top of the bar gives the music stream's maximum volume.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** Drags across the middle of the view, from x to x. */
	private static void drag(View view, float from, float to) {
		// Both ends sit at half the view's height, so only x changes.
		drag(view, from, view.getHeight() / 2f, to, view.getHeight() / 2f);
	}

	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		// All three events share this one time, so the drag is a single step with no time between
		// events.
		long t = SystemClock.uptimeMillis();
		// The second number in each step picks the point: 0 means the start point (DOWN), 1 the
		// end point (MOVE and UP), so the move jumps straight to the end.
		for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}})
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], step[1] == 0 ? fromX : toX, step[1] == 0 ? fromY : toY, 0));
	}
}
