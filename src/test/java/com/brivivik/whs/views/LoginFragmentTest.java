/*
 * Drives the username and password sign-in form against the servers started by the base class.
 * signIn opens LoginActivity on the "sso" sign-on type, waits for the version check, fills both
 * fields and clicks sign in; each test then waits for its own outcome. Good credentials must start
 * MainActivity with an active account, and a later start must sign in from storage. Wrong
 * credentials must raise the invalid-account alert and keep the form. An empty password must be
 * refused before any account is pending.
 */
package com.brivivik.whs.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.brivivik.whs.R;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.model.account.MoxiAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest extends LoginTestBase {

	/**
	 * Returns right after the click, without waiting for a reply, so each caller can wait for the
	 * outcome it expects.
	 */
	private LoginActivity signIn(String username, String password) throws Exception {
		LoginActivity activity = startWithSignon("sso");
		assertTrue(activity.getContentFragment() instanceof LoginFragment);
		// the version check has answered once the form replaces the progress
		waitFor(() -> activity.findViewById(R.id.ll_login_progress).getVisibility() != android.view.View.VISIBLE);
		((EditText) activity.findViewById(R.id.txt_username)).setText(username);
		((EditText) activity.findViewById(R.id.txt_password)).setText(password);
		activity.findViewById(R.id.btn_sign_in).performClick();
		return activity;
	}

	@Test
	public void goodCredentialsActivateTheAccountAndOpenTheMainScreenAndALaterStartSignsInAlone() throws Exception {
		// "viewer"/"letmein" are the credentials the servers accept here; the wrong-credentials
		// test below changes only the password.
		LoginActivity activity = signIn("viewer", "letmein");
		waitFor(() -> startedActivity(activity) != null);
		assertEquals(MainActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
		assertNotNull(MoxiAccount.activeAccount());
		assertEquals("viewer", MoxiAccount.activeAccount().getUsername());

		// automatic sign-in: the stored account is signed in again on the next start
		((com.brivivik.whs.app.BaseApplication) com.brivivik.whs.app.BaseApplication.getAppContext())._activeAccount = null;
		// A new activity with an empty form can reach MainActivity only by signing in with the
		// stored account.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> startedActivity(again) != null);
		assertEquals(MainActivity.class.getName(), startedActivity(again).getComponent().getClassName());
		waitFor(() -> MoxiAccount.activeAccount() != null); // its account.get answered: none is left to retry in the next test
	}

	@Test
	public void wrongCredentialsShowTheInvalidAccountAlertAndStay() throws Exception {
		LoginActivity activity = signIn("viewer", "guess");
		// The expected text comes from resources, so the check holds under any translation.
		String expected = activity.getString(R.string.alert_invalid_account);
		waitFor(() -> alertShown(expected));
		// No activity has been started, and the next line shows no account became active.
		assertNull(startedActivity(activity));
		assertNull(MoxiAccount.activeAccount());
		assertTrue(activity.getContentFragment() instanceof LoginFragment);
	}

	@Test
	public void anEmptyFieldIsRefusedBeforeAnythingIsSent() throws Exception {
		LoginActivity activity = signIn("viewer", "");
		String expected = activity.getString(R.string.alert_login_length);
		waitFor(() -> alertShown(expected));
		// No pending account means no sign-in attempt was begun for the empty password.
		assertNull(MoxiAccount.pendingAccount());
	}
}
