package com.brivivik.whs.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.brivivik.whs.util.logging.LoggerService;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app's BaseApplication as Robolectric hosts it (robolectric.properties): on a device the
 * system gives an ANDROID_ID and binds the app's own LoggerService for the activities; Robolectric's
 * host does both only when told to.
 */
public class TestBaseApplication extends BaseApplication implements TestLifecycleApplication {
	@Override
	public void onCreate() {
		// a device has an id of its own
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e7b0a11d4c3b2a1");
		super.onCreate();
		Intent intent = new Intent(this, LoggerService.class);
		LoggerService service = Robolectric.buildService(LoggerService.class, intent).create().get();
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, LoggerService.class), service.onBind(intent));
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
	}
}
