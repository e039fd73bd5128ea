/*
 * Checks the terms-of-use flow under Robolectric. On a first run the login screen shows the terms
 * fragment with the bundled EULA in its web view; accepting stores a preference flag and moves to
 * the provider screen, and a later login screen goes straight there. Separately, the standalone
 * terms activity loads whatever URL its intent extra names and finishes when its button is tapped.
 */
package com.brivivik.whs.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.TermsOfUseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TermsOfUseTest {

	@Test
	public void firstRunShowsTheTermsAndAcceptMovesOnForGood() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(activity.getContentFragment() instanceof TermsOfUseFragment);
		WebView terms = (WebView) activity.findViewById(R.id.terms_of_use);
		assertEquals("file:///android_asset/raw/eula.html", shadowOf(terms).getLastLoadedUrl());

		activity.findViewById(R.id.terms_accept).performClick();
		// Runs the main-thread work the click posted, so the fragment swap and the stored flag
		// exist before the asserts.
		ShadowLooper.idleMainLooper();
		assertTrue(MoxiSharedPreferences.getInstance().getBoolean(TermsOfUseFragment.TERMS_OF_USE_KEY, false));
		assertTrue(activity.getContentFragment() instanceof ProviderScreen);

		// A second login screen in the same test sees the same preferences, so it shows that
		// acceptance is remembered rather than asked again.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(again.getContentFragment() instanceof ProviderScreen);
	}

	@Test
	public void termsActivityShowsTheGivenTermsAndItsButtonClosesIt() {
		Intent intent = new Intent(BaseApplication.getAppContext(), TermsOfUseActivity.class)
			.putExtra(TermsOfUseActivity.EXTRA_KEY_EULA_PATH, "file:///android_asset/raw/eula.html#operator");
		ActivityController<TermsOfUseActivity> controller = Robolectric.buildActivity(TermsOfUseActivity.class, intent).setup();
		TermsOfUseActivity activity = controller.get();
		WebView terms = (WebView) activity.findViewById(R.id.terms_of_use);
		assertEquals("file:///android_asset/raw/eula.html#operator", shadowOf(terms).getLastLoadedUrl());
		activity.findViewById(R.id.terms_accept).performClick();
		// The button only finishes the activity and the controller is not driven further, so
		// isFinishing is what can be checked.
		assertTrue(activity.isFinishing());
	}
}
