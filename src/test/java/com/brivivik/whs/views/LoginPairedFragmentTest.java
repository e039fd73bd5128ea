/*
 * Covers sign-in by pairing code. pair marks the active network as connected Wi-Fi, opens
 * LoginActivity on the "pairing" sign-on type, and waits until a box is found and the status area
 * is gone. type then fills the eight code fields and presses pair. The code the box server exposes
 * as shownCode must sign in as a paired account. A different code must raise the pairing-failed
 * alert without signing in, and the same screen must then accept the right code without searching
 * again.
 */
package com.brivivik.whs.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.model.account.MoxiAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LoginPairedFragmentTest extends LoginTestBase {
	/**
	 * One field per code character, in order; type puts character i into field i, so a code
	 * shorter than eight characters would make substring throw.
	 */
	private static final int[] CODE_FIELDS = { R.id.login_paired_code_input_0_et, R.id.login_paired_code_input_1_et,
		R.id.login_paired_code_input_2_et, R.id.login_paired_code_input_3_et, R.id.login_paired_code_input_4_et,
		R.id.login_paired_code_input_5_et, R.id.login_paired_code_input_6_et, R.id.login_paired_code_input_7_et };

	/** On home Wi-Fi the screen finds the box over SSDP (on loopback), probes it, then the code is typed and sent. */
	private LoginActivity pair(String code) throws Exception {
		// The Wi-Fi connection is set on the shadow ConnectivityManager before the activity
		// starts, so the screen sees it when it checks the network.
		ConnectivityManager cm = (ConnectivityManager) BaseApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		LoginActivity activity = startWithSignon("pairing");
		assertTrue(activity.getContentFragment() instanceof LoginPairedFragment);
		// the progress gives way to the code entry once a box that supports pairing is found
		waitFor(() -> activity.findViewById(R.id.login_paired_status_ll).getVisibility() == View.GONE);
		type(activity, code);
		return activity;
	}

	/**
	 * Presses pair right after filling the fields and does not wait for any answer.
	 */
	private static void type(LoginActivity activity, String code) {
		for (int i = 0; i < CODE_FIELDS.length; i++)
			((EditText) activity.findViewById(CODE_FIELDS[i])).setText(code.substring(i, i + 1));
		activity.findViewById(R.id.login_paired_pair_btn).performClick();
	}

	@Test
	public void theCodeTheBoxShowsSignsIn() throws Exception {
		// The right code is read from the box server rather than written here.
		LoginActivity activity = pair(servers.box.shownCode);
		waitFor(() -> startedActivity(activity) != null);
		assertEquals(MainActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
		assertTrue(MoxiAccount.activeAccount().paired());
	}

	@Test
	public void aWrongCodeIsRefusedAndTheRightOneTypedNextPairs() throws Exception {
		// The test relies on this code differing from the box's shownCode.
		LoginActivity activity = pair("87654321");
		String expected = activity.getString(R.string.alert_pairing_failed);
		waitFor(() -> alertShown(expected));
		assertNull(MoxiAccount.activeAccount());
		assertNull(startedActivity(activity));
		// the box stays found: the right code pairs at once
		type(activity, servers.box.shownCode);
		waitFor(() -> startedActivity(activity) != null);
		// The account that becomes active after the retry is a paired one.
		assertTrue(MoxiAccount.activeAccount().paired());
	}
}
