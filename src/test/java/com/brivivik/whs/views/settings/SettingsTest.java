/*
 * Robolectric tests of the settings panes and of the account, parental-control, log, sync, guide,
 * DVR, caption and device flows behind them. open() starts SettingsActivity on one pane and keeps
 * its controller. click() finds a preference row by key suffix and clicks it, and answer() presses
 * a button on the newest dialog, with the main looper idled after each so pending handlers run.
 * Outcomes are checked on the singletons and on the servers' recorded state, mostly through
 * waitFor. Parental controls are shut down before each test, and after each test open dialogs are
 * dismissed before every opened pane is destroyed.
 */
package com.brivivik.whs.views.settings;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.SettingsActivity;
import com.brivivik.whs.app.TermsOfUseActivity;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.settings.StreamingDevice;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.message.IMessageManager;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.preferences.ClosedCaption;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.stubs.StandInServers;
import com.brivivik.whs.views.SignedInTestBase;
import com.brivivik.whs.views.guide.grid.ChannelListCursorAdapter;
import com.brivivik.whs.views.tabs.GuideTab;
import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SignedInTestBase {
	/**
	 * The fragment of the pane opened last. click(String) and the findPreference calls act on it.
	 */
	private PreferenceFragment pane;
	/**
	 * Every controller that open() created, kept so closePanes can destroy each one.
	 */
	private final List<ActivityController<SettingsActivity>> opened = new ArrayList<>();

	@Before
	public void freshParentalControls() {
		// Shutting the shared ParentalControls down before each test keeps the PIN and status left
		// by an earlier test out of this one.
		ParentalControls.getInstance().shutdown();
	}

	/** The panes opened go at the end: their receivers sit in a process-wide broadcast manager. */
	@After
	public void closePanes() {
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss(); // a preference's dialog drops its receiver as it closes
		// Idling lets the dismissals finish before the panes are paused, stopped and destroyed, in
		// that order.
		ShadowLooper.idleMainLooper();
		for (ActivityController<SettingsActivity> c : opened) c.pause().stop().destroy();
	}

	private SettingsActivity open(String pane) {
		// EXTRA_SHOW_FRAGMENT takes the fragment's full class name, so a pane name such as
		// "AccountSettings" is prefixed with this package.
		Intent i = new Intent(main, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.brivivik.whs.views.settings." + pane);
		opened.add(Robolectric.buildActivity(SettingsActivity.class, i).setup());
		SettingsActivity s = opened.get(opened.size() - 1).get();
		// Idling commits the fragment transaction. Without it, getFragments could still be empty.
		ShadowLooper.idleMainLooper();
		// Precondition: the first fragment is the requested PreferenceFragment. pane is replaced
		// on every open.
		this.pane = (PreferenceFragment) s.getFragmentManager().getFragments().get(0);
		return s;
	}

	/** Clicks the row of the preference whose key ends so; returns the row view. */
	private View click(String key) {
		return click(pane.getListView(), key);
	}

	private static View click(ListView list, String key) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Preference p = (Preference) a.getItem(i);
			// Rows with no key are skipped. Because the match is on the suffix, the first row
			// whose key ends with the text wins, even if its key carries a prefix.
			if (p.getKey() != null && p.getKey().endsWith(key)) {
				// getView with no convert view builds a fresh row. That row is the one clicked and
				// returned, and callers send further touch events to it.
				View row = a.getView(i, null, list);
				list.performItemClick(row, i, a.getItemId(i));
				ShadowLooper.idleMainLooper();
				return row;
			}
		}
		// A missing key fails the test at once instead of returning null.
		throw new AssertionError("no row " + key);
	}

	/**
	 * Precondition: the newest dialog is an AlertDialog that has the given button, for example
	 * DialogInterface.BUTTON_NEGATIVE.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The started intent for this activity class, if any (Robolectric keeps one list for the app). */
	private static Intent started(Activity a, Class<?> c) {
		// Drains the started-activity queue until an intent for class c turns up. Intents for
		// other classes are consumed on the way, and null means the queue ran out.
		for (Intent i; (i = Shadows.shadowOf(a).getNextStartedActivity()) != null; )
			if (c.getName().equals(i.getComponent().getClassName())) return i;
		return null;
	}

	@Test
	public void signOutAsksThenReturnsToLogin() {
		SettingsActivity s = open("AccountSettings");
		View logout = click("account_logout");
		// After the click, the row also gets an ACTION_UP touch event, and the looper is idled so
		// the confirmation dialog is showing before answer runs.
		logout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ShadowLooper.idleMainLooper();
		// The negative button goes ahead with signing out here, as the null account checked next
		// shows.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(MoxiAccount.activeAccount());
		assertTrue(s.isFinishing());
		assertNotNull(started(main, LoginActivity.class));
	}

	@Test
	public void usageTrackingOffReachesTheAnalytics() throws Exception {
		open("AccountSettings");
		click("account_usage");
		// Answering with the negative button turns usage tracking off, and that must reach the
		// analytics opt-out flag.
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> GoogleAnalytics.getInstance(main).getAppOptOut());
	}

	@Test
	public void pinIsSetThenAskedToLiftTheLockAndWrongPinsAreCounted() throws Exception {
		SettingsActivity s = open("ParentalControlsSettings");
		click("change_pin");
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_new_pin)).setText("1234");
		((EditText) d.findViewById(R.id.edit_new_pin_verify)).setText("1234");
		// Both fields hold "1234", and the positive button saves it as the PIN.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1234", ParentalControls.getInstance().getPIN());
		// With a PIN set, the first click on the status row turns the controls on. The second
		// click asks for the PIN before lifting the lock.
		click("parental_controls_status");
		assertEquals(ParentalControls.EPCStatus.PCSTATUS_ON, ParentalControls.getInstance().getStatus());
		click("parental_controls_status");
		Dialog pin = ShadowDialog.getLatestDialog();
		((EditText) pin.findViewById(R.id.edit_pin)).setText("0000");
		pin.findViewById(R.id.btn_ok).performClick();
		ShadowLooper.idleMainLooper();
		// A wrong PIN shows the invalid-PIN alert and leaves the status ON. The same dialog then
		// takes the right PIN, which suspends the controls.
		assertTrue(alertShown(s.getString(R.string.alert_parental_controls_invalid_pin_alert_message)));
		assertEquals(ParentalControls.EPCStatus.PCSTATUS_ON, ParentalControls.getInstance().getStatus());
		((EditText) pin.findViewById(R.id.edit_pin)).setText("1234");
		pin.findViewById(R.id.btn_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(ParentalControls.EPCStatus.PCSTATUS_SUSPENDED, ParentalControls.getInstance().getStatus());
	}

	@Test
	public void newOperatorTermsOpenOnceAfterSignIn() throws Exception {
		// The account server now serves changed terms, so the next start of MainActivity has to
		// show them.
		servers.accountServices.updateTerms("<html><body>New terms</body></html>");
		// A second MainActivity built from the same intent acts as the next app start, and the
		// activity it starts must be TermsOfUseActivity.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		waitFor(() -> TermsOfUseActivity.class.getName().equals(startedActivity(again).getComponent().getClassName()));
		Intent terms = started(again, TermsOfUseActivity.class);
		assertTrue(terms.getStringExtra("EULA_PATH").endsWith("eulaMso.html"));
		// A third start finds the terms unchanged, and the server records exactly one not-modified
		// answer.
		Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
		waitFor(() -> servers.accountServices.termsNotModified == 1);
	}

	@Test
	public void deviceLimitIsRefusedWithItsAlert() throws Exception {
		// With a limit of one device, the entitlement request is refused with the max-devices
		// alert. Setting the operation count to its maximum then brings the max-operations alert
		// instead.
		servers.accountServices.maxDevices = 1;
		MoxiAccount.activeAccount().entitleStreamingDevice();
		waitFor(() -> alertShown(main.getString(R.string.alert_settings_mobiledevice_error_entitlement_max_devices_alert_message)));
		servers.accountServices.operations = servers.accountServices.maxOperations;
		MoxiAccount.activeAccount().entitleStreamingDevice();
		waitFor(() -> alertShown(main.getString(R.string.alert_settings_mobiledevice_error_entitlement_max_operations_alert_message)));
	}

	@Test
	public void theChosenLogLevelCopiesTheDeviceLogAndItIsSentByEmailThroughTheLogProvider() throws Exception {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "mail";
		mail.activityInfo.name = "Mail";
		// A mail activity is registered for ACTION_SEND_MULTIPLE with "text/html", so sending the
		// logs has an app to resolve to.
		Shadows.shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/html"), mail);
		Shadows.shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		SettingsActivity s = open("LogsSettings");
		for (int item : new int[] {4, 3}) { // Verbose, then Info: the logger runs logcat again at each level chosen
			click("logs_level");
			Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
			ShadowLooper.idleMainLooper();
		}
		String line = android.os.Process.myPid() + "): restart"; // the logger's own line, as the device log names the app's process
		// True once any current log file contains the text. A file that cannot be read counts as
		// not containing it, so waitFor keeps polling instead of failing.
		Predicate<String> logged = text -> LogManager.getInstance().getLogFileManager().getLogFiles().stream().anyMatch(f -> {
			try {
				return new String(Files.readAllBytes(f.toPath())).contains(text);
			} catch (IOException e) {
				return false;
			}
		});
		waitFor(() -> logged.test(line));
		click("logs_level");
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Error: from now on only errors reach the files
		ShadowLooper.idleMainLooper();
		// System.nanoTime makes both lines unique, so lines from earlier runs cannot match them.
		String info = "info " + System.nanoTime(), error = "error " + System.nanoTime();
		Log.i("SettingsTest", info);
		Log.e("SettingsTest", error);
		// Only the error line is awaited. The info line is checked further down as missing from
		// the attachments.
		waitFor(() -> logged.test(error));
		click("send_logs").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The started intent carries the email intent in its EXTRA_INTENT.
		Intent email = startedActivity(s).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(s.getString(R.string.cfbundledisplayname)));
		StringBuilder attached = new StringBuilder();
		// left open: closing a descriptor needs java.io opened to Robolectric on this JDK
		for (Uri log : email.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) attached.append(new String(s.getContentResolver().openInputStream(log).readAllBytes()));
		// The logger's restart line must be in the attached files, which are read back through the
		// URIs the email lists.
		assertTrue(attached.toString().contains(line));
		assertFalse(attached.toString().contains(info)); // nothing below the level chosen: no logger left running at Info
	}

	@Test
	public void ratingChoiceLocksAtOrAboveItAndWrongPinsLockOut() {
		open("ParentalControlsSettings");
		click("mpaa_rating");
		// Item 3 of the rating list is chosen, so rating 3 locks and rating 2 stays unlocked.
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		ShadowLooper.idleMainLooper();
		ParentalControls pc = ParentalControls.getInstance();
		// A PIN is stored directly and the status forced ON, so the lock checks below apply
		// without going through the PIN dialog.
		MoxiSharedPreferences.getInstance().putString(ParentalControls.PC_PIN_KEY, "1234");
		pc.setStatus(ParentalControls.EPCStatus.PCSTATUS_ON);
		assertEquals(ParentalControls.EPCLockType.PCLOCK_LOCKED, pc.lockTypeForMPAARating(3));
		assertEquals(ParentalControls.EPCLockType.PCLOCK_UNLOCKED, pc.lockTypeForMPAARating(2));
		// Five wrong PINs are tried, and no lockout is in effect before any of them. After the
		// fifth, suspending shows the locked-out alert and the status stays ON.
		for (int i = 0; i < 5; i++) {
			assertFalse(pc.entryLockoutInEffect());
			assertFalse(pc.validatePIN("0000"));
		}
		pc.suspend(null);
		ShadowLooper.idleMainLooper();
		assertTrue(alertShown(main.getString(R.string.alert_parental_controls_locked_out_alert_message)));
		assertEquals(ParentalControls.EPCStatus.PCSTATUS_ON, pc.getStatus());
	}

	@Test
	public void headersFollowEntitlementsAndASavedPaneBeyondThemFallsBack() {
		MoxiSharedPreferences.getInstance().putBoolean("mobile_dvr_supported", false);
		// The saved pane index 5 lies past the five headers listed (indices 0 to 4), so the
		// initial header falls back to AccountSettings.
		MoxiSharedPreferences.getInstance().putInt("settings_active_screen", 5);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(5, s.getListView().getCount()); // Logs too: the operator turns log upload on
		assertEquals(AccountSettings.class.getName(), s.onGetInitialHeader().fragment);
	}

	@Test
	public void mobileDevicesAreEntitledRenamedAndRemoved() throws Exception {
		// A network operator is set on the telephony service before the account pane opens, and
		// the pane is then expected to hold "player_watch_over_wwan".
		Shadows.shadowOf(main.getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
		open("AccountSettings");
		assertNotNull(pane.findPreference("player_watch_over_wwan"));
		click("account_mobile_devices");
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.mobile_devices_list);
		ShadowLooper.idleMainLooper();
		// The phone's own device is marked not entitled on the server, so the enable-playback
		// button has something to change.
		String uuid = MoxiAccount.activeAccount().getCurrentStreamingDevice().getUUID();
		Map<String, Boolean> devices = servers.accountServices.entitled.get("viewer");
		devices.put(uuid, false);
		d.findViewById(R.id.enable_playback_button).performClick();
		waitFor(() -> devices.get(uuid));
		// A long press on the first row opens the rename dialog, whose view is the text field.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(rename).getView()).setText("Kitchen");
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "Kitchen".equals(servers.accountServices.nicknames.get(uuid)));
		View row = list.getChildAt(0);
		// getLocationOnScreen fills at with the list's screen x and y. Each event is built in
		// screen coordinates and offsetLocation shifts it back to list coordinates: x is 250 and
		// then 20 from the list's left edge, at half a row's height.
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 250}, {MotionEvent.ACTION_UP, 20}}) { // swiped right to left
			MotionEvent m = MotionEvent.obtain(0, 0, e[0], at[0] + e[1], at[1] + row.getHeight() / 2, 0);
			m.offsetLocation(-at[0], -at[1]);
			list.dispatchTouchEvent(m);
		}
		// The swipe reveals the row's delete button, and clicking it removes the phone from the
		// account.
		row.findViewById(R.id.deleteButton).performClick();
		// the refresh lists the account's other devices, not the removed phone (listed first while it was there)
		waitFor(() -> {
			List<StreamingDevice> listed = new ArrayList<>(MoxiAccount.activeAccount().getStreamingDevices());
			return listed.size() == 2 && listed.stream().noneMatch(StreamingDevice::isCurrentDevice);
		});
		// The devices dialog is closed here so it drops its receiver, as closePanes expects of any
		// open dialog.
		d.dismiss();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Turns on all three sync options, picks Copy as the sync type and starts the sync with a
	 * touch-up on its row. Callers then wait for the servers to show the copied data.
	 */
	private void syncWithTheBox() {
		for (String k : new String[] {"sync_favorites", "sync_channel_list", "sync_recording_default"}) MoxiSharedPreferences.getInstance().putBoolean(k, true);
		open("SyncSettings");
		click("sync_type");
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Copy
		ShadowLooper.idleMainLooper();
		click("sync_type_do").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void syncCopiesFavouritesHiddenChannelsAndDvrDefaultsToTheBox() throws Exception {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		Iterator<IStationBase> stations = GuideManager.getInstance().getStations().values().iterator();
		// Needs at least two stations. The first becomes a favourite and the second is hidden,
		// each change set both in GuideManager and on the station object.
		IStationBase first = stations.next(), second = stations.next();
		GuideManager.getInstance().setStationFavorite(first.getStationChannelId(), true);
		first.setFavorite(true);
		GuideManager.getInstance().setStationUserHidden(second.getStationChannelId(), true);
		second.setUserHidden(true);
		servers.lineup.favourites.add(second.getTmsidString()); // a favourite there, removed on the phone
		syncWithTheBox();
		// Copy must add the phone's favourite, remove the favourite only the lineup server had,
		// and add the hidden channel.
		waitFor(() -> servers.lineup.favourites.contains(first.getTmsidString()) && !servers.lineup.favourites.contains(second.getTmsidString())
				&& servers.lineup.hidden.contains(second.getTmsidString()));
		// The DVR default keep value must reach the box settings in its string form.
		waitFor(() -> String.valueOf(prefs.getDefaultOptions().getKeep().getValue()).equals(servers.boxSettings.values.get("dvr.default.keep")));
	}
	@Test
	public void aPairedAccountUnpairsThroughThePortal() throws Exception {
		// The current account is deauthorized and Wi-Fi is made active before the pairing sign-on
		// starts.
		MoxiAccount.activeAccount().deauthorize(true);
		Shadows.shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		LoginActivity login = startWithSignon("pairing");
		waitFor(() -> login.findViewById(R.id.login_paired_status_ll).getVisibility() == View.GONE);
		for (int i = 0; i < 8; i++) // the eight code fields login_paired_code_input_<i>_et
			((EditText) login.findViewById(login.getResources().getIdentifier("login_paired_code_input_" + i + "_et", "id", login.getPackageName()))).setText(servers.box.shownCode.substring(i, i + 1));
		// With the eight fields filled from the box's shown code, one character each, the pair
		// button sends the code. shownCode must have at least eight characters.
		login.findViewById(R.id.login_paired_pair_btn).performClick();
		waitFor(() -> MoxiAccount.activeAccount() != null && MoxiAccount.activeAccount().paired()
				&& MoxiSharedPreferences.getInstance().getBoolean("account_paired", false)); // the pane reads the stored flag, written as the account activates
		open("AccountSettings");
		click("account_unpair").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ShadowLooper.idleMainLooper();
		// The negative button confirms the unpair. Success shows as the server marking the account
		// unpaired and no account left active.
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> servers.accountServices.unpaired && MoxiAccount.activeAccount() == null);
	}

	@Test
	public void guideHidesUncheckedChannelTypesAndSortsByName() throws Exception {
		main.openGuideTab();
		// The guide starts with six channels, and switching local access off below leaves five.
		waitFor(() -> main.getContentFragment() instanceof GuideTab && ((GuideTab) main.getContentFragment()).getChannelListCursorAdapter().getCount() == 6);
		ChannelListCursorAdapter channels = ((GuideTab) main.getContentFragment()).getChannelListCursorAdapter();
		open("GuideSettings");
		click("guide_settings");
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // local access off
		// The negative button closes the multi-choice dialog, and the channel count then drops as
		// the change applies.
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> channels.getCount() == 5);
		List<IStationBase> st = new ArrayList<>(GuideManager.getInstance().getStations().values());
		// Under compareWithSetting, the news station is not first before sorting by name. After
		// choosing sort by name, both the guide cursor and this list put it first.
		st.sort(IStationBase::compareWithSetting);
		assertNotEquals("Brivivik News", st.get(0).getName());
		click("station_sort");
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // by name
		ShadowLooper.idleMainLooper();
		waitFor(() -> "Brivivik News".equals(((Cursor) channels.getItem(0)).getString(((Cursor) channels.getItem(0)).getColumnIndex("sc_channel_name"))));
		st.sort(IStationBase::compareWithSetting); // and the lists sorted like the guide
		assertEquals("Brivivik News", st.get(0).getName());
	}

	@Test
	public void dvrDefaultsReachTheBoxAndActivityListsPendingRequests() throws Exception {
		IMessageManager queue = DVRManager.getInstance().getMoxi().getMessageQueue();
		// The message queue is first drained and then suspended, so the refresh's request stays
		// pending and the DVR pane lists it by its "get" title. Resuming the queue empties the
		// list down to "none".
		waitFor(() -> queue.getQueue().isEmpty());
		queue.setSuspended(true);
		DVRManager.getInstance().refresh();
		open("DVRSettings");
		PreferenceCategory requests = (PreferenceCategory) pane.findPreference("dvr_activity_requests");
		String get = main.getString(R.string.message_dvr_get);
		assertTrue(IntStream.range(0, requests.getPreferenceCount()).anyMatch(i -> get.contentEquals(requests.getPreference(i).getTitle())));
		queue.setSuspended(false);
		waitFor(() -> main.getString(R.string.message_none).contentEquals(requests.getPreference(0).getTitle()));
		click("dvr_defaults");
		// The defaults are a nested PreferenceScreen whose rows live in the list of its own
		// dialog, so click is given that list.
		click(((PreferenceScreen) pane.findPreference("dvr_defaults")).getDialog().findViewById(android.R.id.list), "dvr_default_keep");
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3); // three days
		ShadowLooper.idleMainLooper();
		syncWithTheBox();
		// The chosen keep value reaches the box only through the sync, as "3".
		waitFor(() -> "3".equals(servers.boxSettings.values.get("dvr.default.keep")));
	}

	@Test
	public void captionsBeforeKitKatAreChosenInTheirPaneAndReadWhereThePlayerReads() throws Exception {
		SettingsActivity s = open("ClosedCaptionSetting");
		// The shared ClosedCaption instance and the real SDK level are saved so the finally block
		// can put both back for later tests.
		Object modern = ReflectionHelpers.getStaticField(ClosedCaption.class, "s_instance");
		int sdk = Build.VERSION.SDK_INT;
		List<PreferenceActivity.Header> headers = new ArrayList<>();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18); // the code shows the pane below API 19 only
		try {
			s.onBuildHeaders(headers);
			// With the instance cleared and SDK 18 still set, getInstance creates the caption
			// settings as it would on an older device. The SDK level is restored right after.
			ReflectionHelpers.setStaticField(ClosedCaption.class, "s_instance", null);
			ClosedCaption cc = ClosedCaption.getInstance(); // as the app starts there
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
			assertTrue(headers.stream().anyMatch(h -> h.fragment.endsWith("ClosedCaptionSetting")));
			click("closed_caption_text_size");
			Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3); // extra large
			ShadowLooper.idleMainLooper();
			assertTrue(cc.isStyleChanged());
			// Extra large gives a text size of 2.0. Only the size changes, and the highlight
			// opacity and colour stay at their defaults.
			assertEquals(2.0f, cc.getCustomStatus().getTextSize(), 0);
			assertEquals(cc.getDefaultStatus().getTextHighlightOpacity(), cc.getCustomStatus().getTextHighlightOpacity(), 0); // the rest as they were
			assertEquals(cc.getDefaultStatus().getTextHighlightColor(), cc.getCustomStatus().getTextHighlightColor());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
			// The instance created for this test is shut down before the saved one is put back.
			ClosedCaption.getInstance().shutdown();
			ReflectionHelpers.setStaticField(ClosedCaption.class, "s_instance", modern);
		}
	}

	@Test
	public void aBoxIsRenamedOnTheBox() throws Exception {
		open("AccountSettings");
		// The box's nickname row is keyed by its id, and its editor starts with the name the box
		// server reports.
		click("pref_moxi_nickname_" + StandInServers.BOX_ID);
		EditTextPreference name = (EditTextPreference) pane.findPreference("pref_moxi_nickname_" + StandInServers.BOX_ID);
		assertEquals("Living room", name.getEditText().getText().toString());
		name.getEditText().setText("Den");
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "Den".equals(servers.boxSettings.nickname));
		// Once the box has the new name, the preference title shows it too.
		assertEquals("Den", pane.findPreference("pref_moxi_nickname_" + StandInServers.BOX_ID).getTitle());
	}

	@Test
	public void debuggableBuildsShowTheDevelopmentPane() throws Exception {
		// The debuggable flag is set before the pane opens, and the development header is checked
		// for below.
		Shadows.shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		SettingsActivity s = open("DevelopmentSettings");
		List<PreferenceActivity.Header> headers = new ArrayList<>();
		s.onBuildHeaders(headers);
		assertTrue(headers.stream().anyMatch(h -> h.fragment.endsWith("DevelopmentSettings")));
		assertEquals(MoxiSharedPreferences.getInstance().buildVersionText(), pane.findPreference("buildVersionText").getTitle());
		click("alerts_test");
		ListView alerts = ((PreferenceScreen) pane.findPreference("alerts_test")).getDialog().findViewById(android.R.id.list);
		// A null view is enough for performItemClick here, and position 3 picks the "Not
		// streamable" alert.
		alerts.performItemClick(null, 3, 3); // "Not streamable"
		waitFor(() -> alertShown(s.getString(R.string.alert_not_streamable_alert_message)));
	}

	@Test
	public void aTappedDeviceStopsStreamingOnceTheAlertIsAnswered() throws Exception {
		String uuid = MoxiAccount.activeAccount().getCurrentStreamingDevice().getUUID();
		// The phone must be entitled before the tap, because tapping the device asks to stop its
		// streaming.
		waitFor(() -> MoxiAccount.activeAccount().getCurrentStreamingDevice().isEntitled());
		open("AccountSettings");
		click("account_mobile_devices");
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mobile_devices_list);
		list.performItemClick(null, 0, 0);
		String ask = main.getString(R.string.alert_disentitle_device_alert_message);
		waitFor(() -> alertShown(ask));
		for (Dialog d : ShadowDialog.getShownDialogs()) // the alert with that text, whichever screen shows it
			if (d instanceof AlertDialog && d.isShowing() && ask.contentEquals(Shadows.shadowOf((AlertDialog) d).getMessage()))
				((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Answering negative goes ahead, and the server then records the phone as not entitled.
		waitFor(() -> !servers.accountServices.entitled.get("viewer").get(uuid));
	}
}
