/*
 * Robolectric tests that check the remote-control screens turn button presses, typed text,
 * trackpad swipes and speech into the key and goto requests recorded by servers.box.remote. Setup
 * makes Wi-Fi the active network and waits until the active Moxi is local with local MWS enabled.
 * Most tests open RemoteActivity from the main menu through openRemote, pick a page in its action
 * bar, act on it, and then poll the recorded lists with waitFor. keysAfter hands back the server's
 * live list, so every assertion compares the whole sequence. Two tests call KeyCommand and
 * VoiceRulesController directly, without the screens.
 */
package com.brivivik.whs.views.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.RemoteActivity;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.util.commands.KeyCommand;
import com.brivivik.whs.util.voice.VoiceRule;
import com.brivivik.whs.util.voice.VoiceRulesController;
import com.brivivik.whs.views.SignedInTestBase;
import com.brivivik.whs.widgets.RemoteButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The remote drives the box stand-in's local web service; the phone is at home, on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTabTest extends SignedInTestBase {
	@Before
	@Override
	public void signIn() throws Exception {
		// Wi-Fi has to be the active network before super.signIn runs, so the sign-in sees the
		// phone on Wi-Fi and not on Robolectric's default network state.
		ConnectivityManager cm = (ConnectivityManager) BaseApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		super.signIn();
		// Setup blocks until the active Moxi is marked local with local MWS enabled, because every
		// test below relies on that state.
		waitFor(() -> Moxi.activeMoxi() != null && Moxi.activeMoxi().isLocal() && Moxi.activeMoxi().isLocalMWSEnabled());
	}

	/** Opens the remote from the main screen's menu and picks one of its kinds in the navigation bar. */
	private Activity openRemote(int kind) {
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.remote).isVisible()); // the operator offers the remote
		// Under Robolectric, selecting the item only records an intent. The next line builds
		// RemoteActivity by hand from that intent, so the activity gets the extras the menu put
		// there.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.remote));
		Activity remote = Robolectric.buildActivity(RemoteActivity.class, startedActivity(main)).setup().get();
		// The navigation bar is the action bar's custom view, and kind is one of its view ids,
		// such as R.id.remote_nav_keyboard_rbc. Clicking it switches the remote to that page
		// before the activity is returned.
		remote.getActionBar().getCustomView().findViewById(kind).performClick();
		return remote;
	}

	/**
	 * Searches the view tree depth first for the RemoteButton with the given identity. The first
	 * match in child order wins, and null is returned when none is found, which lets pressRecord
	 * poll for it.
	 */
	private static RemoteButton button(View v, String identity) {
		if (v instanceof RemoteButton && identity.equals(((RemoteButton) v).getIdentity())) return (RemoteButton) v;
		// The instanceof test sits in the loop condition, so a leaf view skips the loop and falls
		// through to null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			RemoteButton b = button(((ViewGroup) v).getChildAt(i), identity);
			if (b != null) return b;
		}
		return null;
	}

	private void pressRecord() throws Exception {
		View root = openRemote(R.id.remote_nav_remote_rbc).getWindow().getDecorView();
		// The lookup is polled instead of done once, so the click waits until the page holds a
		// button whose identity is "record".
		waitFor(() -> button(root, "record") != null);
		button(root, "record").performClick();
	}

	private List<String> keysAfter(int count) throws Exception {
		// Returns the server's live list once it holds at least count keys. Callers compare it
		// whole, so a key beyond the expected ones fails the test instead of being ignored.
		waitFor(() -> servers.box.remote.keys.size() >= count);
		return servers.box.remote.keys;
	}

	private void type(String text) {
		EditText input = openRemote(R.id.remote_nav_keyboard_rbc).findViewById(R.id.remote_keyboard_editText);
		input.setText(text);
		// IME_ACTION_SEND is the editor action that makes the keyboard page send the field's text.
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
	}

	/**
	 * Builds an expected sequence from a copy of the cleared prefix followed by the given keys.
	 * The copy is needed because CLEAR is an immutable nCopies list, and addAll on it would throw.
	 */
	private static List<String> keys(List<String> cleared, String... keys) {
		List<String> l = new ArrayList<>(cleared);
		l.addAll(Arrays.asList(keys));
		return l;
	}

	/**
	 * The 25 backspace presses that the keyboard page sends ahead of any typed text, as the tests
	 * expect.
	 */
	private static final List<String> CLEAR = Collections.nCopies(25, "backspace");

	@Test
	public void aButtonPressReachesTheBox() throws Exception {
		pressRecord();
		assertEquals(Arrays.asList("record"), keysAfter(1));
	}

	@Test
	public void typedTextClearsTheFieldThenSendsItsKeys() throws Exception {
		// Worked count: 25 backspaces plus "H", "I", "space" and "7" give the 29 keys waited for.
		// Letters arrive upper-case and the blank arrives as "space".
		type("hi 7");
		assertEquals(keys(CLEAR, "H", "I", "space", "7"), keysAfter(29));
	}

	@Test
	public void aSwipeDownSendsDown() throws Exception {
		View pad = openRemote(R.id.remote_nav_gesture_rbc).findViewById(R.id.trackpad_layout);
		long t = SystemClock.uptimeMillis();
		// A down at y=100 and an up at y=300 on the same x make a 200-pixel downward drag within
		// 100 ms, which must come out as a single "down" key.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals(Arrays.asList("down"), keysAfter(1));
	}

	@Test
	public void aSpokenChannelGoesThere() throws Exception {
		Activity remote = openRemote(R.id.remote_nav_voice_rbc);
		remote.findViewById(R.id.btnSpeak).performClick();
		// The speak button must start speech recognition for a result. The intent it started is
		// answered below with a recognised phrase.
		Intent asked = Shadows.shadowOf(remote).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("go to channel seven")));
		// The result comes back on the same intent with RESULT_OK, and the spoken "seven" must
		// reach the server as the goto value "7".
		Shadows.shadowOf(remote).receiveResult(asked, Activity.RESULT_OK, heard);
		waitFor(() -> !servers.box.remote.gotos.isEmpty());
		assertEquals(Arrays.asList("7"), servers.box.remote.gotos);
	}

	@Test
	public void aBoxThatRefusesThePhoneBringsTheAlert() throws Exception {
		servers.box.remote.authorized = false;
		pressRecord();
		// The expected text is the string resource formatted with "15", so alertShown matches only
		// that exact formatting.
		String expected = main.getString(R.string.alert_moxi_not_authorized_error, "15");
		waitFor(() -> alertShown(expected));
	}

	/** Blank is "space"; without extended keys single characters go upper-case and others are dropped. */
	@Test
	public void keyNamesAreNormalised() throws Exception {
		KeyCommand command = new KeyCommand(Moxi.activeMoxi());
		// Each key is sent as its own request. " " becomes "space", "a" becomes "A", "!" is
		// dropped and "channel_up" passes unchanged, so three keys come from four calls.
		for (String key : new String[] { " ", "a", "!", "channel_up" }) command.sendRemoteControlKey(key);
		// Converting a whole string keeps the upper-case letters, the digit and the blank, but
		// drops the lower-case "c" and the "!". So "AB c1!" becomes "AB 1".
		assertEquals("AB 1", KeyCommand.convertRemoteControlKeys("AB c1!"));
		// With extended keys switched on, the next "a" is sent unchanged, so the fourth recorded
		// key is lower-case.
		MoxiSharedPreferences.getInstance().putBoolean("remotecontrol.extendedkeys", true);
		command.sendRemoteControlKey("a");
		assertEquals(Arrays.asList("space", "A", "channel_up", "a"), keysAfter(4));
	}

	/** A box older than UseSingleRemoteKeyVersion takes digits as multi-tap presses closed by enter. */
	@Test
	public void anOlderBoxGetsDigitsAsRepeatedPresses() throws Exception {
		IMoxi box = Moxi.activeMoxi();
		// The server now reports an older software version. After the address is cleared and set
		// again, the test waits until the box counts as not single-key, so typing starts only once
		// the app uses that mode.
		servers.box.swVersion = "1.9";
		box.setIpAddress(null);
		box.setIpAddress("127.0.0.1:80");
		waitFor(() -> !box.isSingleRemoteKey() && box.isLocalMWSEnabled());
		type("70");
		// Worked count: 25 backspaces, then five presses of "7" and "enter", then two presses of
		// "0" and "enter". That is 25 + 6 + 3 = 34 keys.
		assertEquals(keys(CLEAR, "7", "7", "7", "7", "7", "enter", "0", "0", "enter"), keysAfter(34));
	}

	@Test
	public void spokenNumbersAndPatternsPickTheRule() {
		VoiceRulesController voice = new VoiceRulesController();
		// match picks the rule from the words. wordToNumeric turns "four two" into digits, so the
		// GOTO rule's value yields "42".
		VoiceRule channel = voice.match("tune to channel four two");
		assertEquals(VoiceRule.Action.GOTO, channel.getAction());
		assertEquals("42", channel.value(voice.wordToNumeric("tune to channel four two")));
		assertEquals("guide", voice.match("show the guide").value("show the guide"));
		// A phrase that fits no rule gives null, not a default rule.
		assertNull(voice.match("hello"));
	}
}
