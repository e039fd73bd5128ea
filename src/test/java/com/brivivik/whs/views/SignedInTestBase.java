package com.brivivik.whs.views;

import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.brivivik.whs.R;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.guide.GuideLoaderManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Tests of the signed-in app: the user signs in with the stand-in portal's account, then the main screen opens. */
public abstract class SignedInTestBase extends LoginTestBase {
	protected MainActivity main;
	private ActivityController<MainActivity> _mainController;

	@Before
	public void signIn() throws Exception {
		LoginActivity login = startWithSignon("sso");
		waitFor(() -> login.findViewById(R.id.ll_login_progress).getVisibility() != android.view.View.VISIBLE);
		((EditText) login.findViewById(R.id.txt_username)).setText("viewer");
		((EditText) login.findViewById(R.id.txt_password)).setText("letmein");
		login.findViewById(R.id.btn_sign_in).performClick();
		waitFor(() -> startedActivity(login) != null);
		// the guide's data settled (its indexed copy epg.sqliteN attached): grids built earlier read detached tables
		File dbs = login.getDatabasePath("epg.sqlite").getParentFile();
		waitFor(() -> dbs.list((d, n) -> n.matches("epg\\.sqlite\\d+")).length > 0 && !SQLiteManagerFactory.getSQLiteManager().isLoadingEPG());
		_mainController = Robolectric.buildActivity(MainActivity.class, startedActivity(login)).setup();
		main = _mainController.get();
	}

	/** The main screen's action-bar menu, as the app fills it for the section shown. */
	protected Menu optionsMenu() {
		Menu menu = new PopupMenu(main, null).getMenu();
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Opens the section's options overlay from the menu, switches one option on and hands the overlay's result back, as its Back does. */
	protected ActivityController<OverlayActivity> switchOnInOptions(int switchId) {
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(R.id.options));
		Intent started = startedActivity(main);
		ActivityController<OverlayActivity> controller = Robolectric.buildActivity(OverlayActivity.class, started).setup();
		OverlayActivity options = controller.get();
		((Switch) options.findViewById(switchId)).setChecked(true);
		Shadows.shadowOf(options).clickMenuItem(android.R.id.home);
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(main).receiveResult(started, Shadows.shadowOf(options).getResultCode(), Shadows.shadowOf(options).getResultIntent());
		return controller;
	}

	@After
	public void resetParentalControls() {
		MoxiSharedPreferences.getInstance().putString(ParentalControls.PC_PIN_KEY, null);
		MoxiSharedPreferences.getInstance().putString(ParentalControls.PC_MPAA_RATING_KEY, null);
		MoxiSharedPreferences.getInstance().putBoolean(ParentalControls.PC_VOD_REQUIRE_PIN_KEY, false);
		ParentalControls.getInstance().shutdown();
	}

	/** The guide's loaders (in a process-wide manager) go and the main screen closes: the next test starts as a new process would. */
	@After
	public void dropGuideLoaders() {
		GuideLoaderManager.getInstance().handleAccountDeautorize();
		if (_mainController != null && !main.isDestroyed()) _mainController.pause().stop().destroy();
	}
}
