/*
 * These Robolectric tests pin down how MoxiSharedPreferences looks up keys, how it expands
 * registered key prefixes, and how displayAlert reports a button press. Each test uses the shared
 * getInstance object, and the values it stores persist between steps within a test.
 */
package com.brivivik.whs.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brivivik.whs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoxiSharedPreferencesTest {

	@Test
	public void lookupTakesStoredValueThenSameNamedResourceThenDefault() {
		// The expected lookup order is a stored value first, then a string resource of the same
		// name, then the caller's default.
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		String resource = BaseApplication.getAppContext().getString(R.string.default_environment);
		// Nothing has been stored under this key yet, so the resource text is expected.
		assertEquals(resource, prefs.getString("default_environment", "fallback"));
		assertEquals("fallback", prefs.getString("no_such_key_anywhere", "fallback"));
		// resources are named in lower case with underscores
		assertEquals(BaseApplication.getAppContext().getString(R.string.alert_moxi_request_error), prefs.getString("alert.moxi.request.error", null));
		// Converting to lower case alone yields the resource name.
		assertEquals(BaseApplication.getAppContext().getString(R.string.cfbundledisplayname), prefs.getString("CFBundleDisplayName", null));
		prefs.putString("default_environment", "stored");
		assertEquals("stored", prefs.getString("default_environment", "fallback"));
		// values stored as text by the account settings are read by the typed getters
		prefs.putString("guide_grid_dp_per_hour", "120");
		// The typed getter parses the stored text, so "120" reads back as the number 120.
		assertEquals(120, prefs.getInt("guide_grid_dp_per_hour", 0));
		// An unstored key with an array resource of the same name returns that array.
		assertArrayEquals(BaseApplication.getAppContext().getResources().getStringArray(R.array.environments), prefs.getStringArray("environments", null));
	}

	@Test
	public void keysCarryTheRegisteredPrefix() {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		// The placeholder is replaced by the registered prefix in every key passed in.
		prefs.registerCustomPrefix("%%prefix:account%%", "local_alice_");
		String key = prefs.keyForKey("%%prefix:account%%parental_controls_pin");
		assertEquals("local_alice_parental_controls_pin", key);
		// A key that is already expanded is returned unchanged.
		assertEquals(key, prefs.keyForKey(key));
		prefs.putString("%%prefix:account%%parental_controls_pin", "1234");
		assertEquals("1234", prefs.getString("local_alice_parental_controls_pin", null));
		prefs.registerCustomPrefix("%%prefix:account%%", "local_bob_");
		// After re-registering, the placeholder expands to the second prefix, under which nothing
		// is stored.
		assertFalse(prefs.contains("%%prefix:account%%parental_controls_pin"));
	}

	@Test
	public void alertShowsItsDialogAndReportsThePressedButton() {
		// An activity is set up first so the dialog has a window to show in.
		Robolectric.buildActivity(TermsOfUseActivity.class).setup();
		final List<Integer> pressed = new ArrayList<Integer>();
		MoxiSharedPreferences.displayAlert("alert_logout_confirmation", new MoxiSharedPreferences.OnAlertButtonListener() {
			@Override
			public void onClick(int alertId, int buttonId) {
				pressed.add(buttonId);
			}
		});
		// The dialog is shown from posted work, so the main looper must run before the dialog is
		// looked up.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, pressed.size());
		// The listener receives the dialog's own button constant, and it is called only once for
		// one press.
		assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) pressed.get(0));
	}
}
