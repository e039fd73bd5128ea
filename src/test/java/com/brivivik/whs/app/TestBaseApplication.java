package com.brivivik.whs.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.brivivik.whs.util.logging.LoggerService;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;

/**
 * The app's BaseApplication as Robolectric hosts it (robolectric.properties): on a device the
 * system gives an ANDROID_ID and the process's id and binds the app's own LoggerService for the
 * activities, and the service goes with the process; Robolectric's host does these only when told to.
 */
public class TestBaseApplication extends BaseApplication implements TestLifecycleApplication {
	private ServiceController<LoggerService> _logger;

	@Override
	public void onCreate() {
		// a device has an id of its own
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e7b0a11d4c3b2a1");
		// the process the app runs in: the device log (the logcat stand-in) names it in each line
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		super.onCreate();
		Intent intent = new Intent(this, LoggerService.class);
		_logger = Robolectric.buildService(LoggerService.class, intent).create();
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, LoggerService.class), _logger.get().onBind(intent));
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	/** The process ends: its LoggerService is destroyed (its log settings receiver goes, as the next test's process makes its own). */
	@Override
	public void afterTest(Method method) {
		_logger.destroy();
	}
}
