/*
 * Checks the provider screen on a start with no provider chosen. LoginActivity opens
 * ProviderScreen and loads the portal's providers into the carousel. Continue on a chosen provider
 * stores its sign-on type, contact name and web login address, then opens its sign-in form. With
 * development features on, an environment spinner appears, and choosing another environment stores
 * it and reloads the carousel with that environment's providers.
 */
package com.brivivik.whs.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.brivivik.whs.R;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.Provider;
import com.brivivik.whs.views.utils.HorizontalListViewSnap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderScreenTest extends LoginTestBase {

	@Test
	public void thePortalsProvidersShowAndContinueOpensTheChosenProvidersSignIn() throws Exception {
		// No provider or sign-on type is preset here, so the launcher opens ProviderScreen.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(activity.getContentFragment() instanceof ProviderScreen);
		HorizontalListViewSnap list = (HorizontalListViewSnap) activity.findViewById(R.id.providerList);
		// the carousel holds a lead item, the portal's three providers and a "not in list" item
		waitFor(() -> list.getAdapter().getCount() == 5);
		// Index 0 is the lead item, so index 2 is the portal's second provider.
		assertEquals("demoweb", ((Provider) list.getAdapter().getItem(2)).getId());

		list.setSelection(2);
		// The test waits for the selection to take effect before pressing Continue instead of
		// assuming it has.
		waitFor(() -> list.getSelectedItemPosition() == 2);
		activity.findViewById(R.id.providerContinueButton).performClick();
		waitFor(() -> activity.getContentFragment() instanceof LoginWebFragment);
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		// Continue stored the chosen provider's sign-on type, which is why LoginWebFragment
		// opened.
		assertEquals("web", prefs.getString("signon_type", null));
		assertEquals("demoweb", prefs.getString("mso_contact_name", null));
		assertTrue(prefs.getString("web_login_url", "").startsWith("http://127.0.0.1:8089/portal/weblogin"));
	}

	@Test
	public void aDevelopmentBuildCanSwitchToAnotherEnvironmentAndGetsItsProviders() throws Exception {
		MoxiSharedPreferences.getInstance().putBoolean("show_development_features", true);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Spinner environments = (Spinner) activity.findViewById(R.id.spinner_environ);
		// The environment spinner starts on "local", the environment the servers serve.
		assertEquals("local", environments.getSelectedItem());
		HorizontalListViewSnap list = (HorizontalListViewSnap) activity.findViewById(R.id.providerList);
		// the spinner fades out while an environment's providers load, and back in once they are in
		waitFor(() -> list.getAdapter().getCount() == 5 && environments.getVisibility() == View.VISIBLE);

		// Index 1 is the next environment, "staging" per the checks below.
		environments.setSelection(1);
		// Three items are the lead item, one provider and the "not in list" item, so "staging" is
		// the only provider.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("staging", MoxiSharedPreferences.getInstance().getString("account_environment", null));
		assertEquals("staging", ((Provider) list.getAdapter().getItem(1)).getId());
	}
}
