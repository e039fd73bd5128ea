package com.brivivik.whs.views;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.stubs.StandInServers;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.UpnpDiscoveryManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Sign-in tests run the app against the stand-in portal and box on 127.0.0.1, terms accepted. */
public abstract class LoginTestBase {
	protected StandInServers servers;

	@Before
	public void startStandIns() throws Exception {
		servers = StandInServers.start();
		// discovery is a singleton that outlives each test: a new process starts with no search running
		UpnpDiscoveryManager.getSharedSingleton().stopSearch();
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		prefs.putBoolean(TermsOfUseFragment.TERMS_OF_USE_KEY, true);
	}

	@After
	public void stopStandIns() {
		// a new process has no request in flight or waiting to retry: none reaches the next test's stand-ins
		for (int i = 0; i < 3; i++) {
			for (IURLRequest request : new ArrayList<>(URLRequest.getRequests())) request.cancel();
			ShadowLooper.idleMainLooper();
		}
		servers.stop();
	}

	/** Starts the launcher with the provider already chosen, so it opens that provider's sign-in form. */
	protected LoginActivity startWithSignon(String signonType) {
		MoxiSharedPreferences.getInstance().putBoolean("provider_selection_key", true);
		MoxiSharedPreferences.getInstance().putString("signon_type", signonType);
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds (network replies arrive on other threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Whether an alert with this text has been shown (AlertHandler shows each alert as a dialog). */
	protected static boolean alertShown(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && text.contentEquals(Shadows.shadowOf((AlertDialog) dialog).getMessage())) return true;
		return false;
	}

	protected static Intent startedActivity(Activity activity) {
		return Shadows.shadowOf(activity).peekNextStartedActivity();
	}
}
