/*
 * Checks the portal's version gate. A stored account that would sign in alone is set up, and this
 * build's version is put on the portal's blocked list. LoginActivity must then stop at
 * InvalidVersionFragment with no pending account and no started activity. Once the list is
 * cleared, a new LoginActivity signs in and starts MainActivity.
 */
package com.brivivik.whs.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginVersionGateTest extends LoginTestBase {

	@Test
	public void aBlockedVersionStopsAtTheInvalidVersionScreenAndAnAllowedOneGoesOn() throws Exception {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		// a stored account that would otherwise sign in by itself
		prefs.putString("account_portal_id", "id");
		prefs.putString("account_username", "viewer");
		prefs.putString("account_password", "letmein");
		prefs.putString("account_environment", "local");
		// The entry is versionName + "_" + versionCode (name 2.1 with code 21 gives "2.1_21"), so
		// only this build is blocked.
		servers.portal.blockedVersions.add(prefs.versionName() + "_" + prefs.versionCode());

		LoginActivity blocked = startWithSignon("sso");
		waitFor(() -> blocked.getContentFragment() instanceof InvalidVersionFragment);
		assertNull(MoxiAccount.pendingAccount());
		assertNull(startedActivity(blocked));

		// The same process starts again with the list empty, so the version check is made anew on
		// each start.
		servers.portal.blockedVersions.clear();
		LoginActivity allowed = startWithSignon("sso");
		waitFor(() -> startedActivity(allowed) != null);
		assertEquals(MainActivity.class.getName(), startedActivity(allowed).getComponent().getClassName());
		// The launcher still holds the sign-in form fragment while MainActivity is being started.
		assertTrue(allowed.getContentFragment() instanceof LoginFragment);
	}
}
