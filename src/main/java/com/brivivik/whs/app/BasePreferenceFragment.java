/*
 * Serves as the base for preference screens that hide entries by feature tokens and turn
 * preference keys into local broadcasts. When the view is created it removes every preference
 * whose "<key>_feature" token string, read from MoxiSharedPreferences, marks it unavailable,
 * descending into nested screens, then sets the background color and a transparent list selector.
 * Subclasses can give a nested screen's dialog an up button that closes it. They can also look up
 * a "<key>_notification" string resource and broadcast its value as an intent action through
 * BaseApplication.sendNotification.
 */
package com.brivivik.whs.app;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.util.logging.LogManager;

public class BasePreferenceFragment extends PreferenceFragment {
	private static final String TAG = BasePreferenceFragment.class.getSimpleName();

	public BasePreferenceFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup parent, Bundle bundle) {
		View v = super.onCreateView(inflator, parent, bundle);
		
		// Pruning runs on the screen as it stands when the view is built, so subclasses must have
		// added their preferences in onCreate.
		checkPreferenceSetup(getPreferenceScreen());
		
		v.setBackgroundColor(BaseApplication.getAppContext().getResources().getColor(R.color.setting_bg_color_fragment));
		
		// android.R.id.list is the ListView id in the standard PreferenceFragment layout; the null
		// check covers a layout without it.
		ListView listView = (ListView) v.findViewById(android.R.id.list);
		if (null != listView) {
			listView.setSelector(R.drawable.transparent_background_preference);
		}
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	/**
	 * Gives the sub preference screen's dialog an up button in its action bar
	 * that dismisses the dialog.
	 * 
	 * @param preferenceKey
	 */
	protected void addUpButtonSubPreferenceScreen(String preferenceKey) {
		// The key must name a PreferenceScreen, or the cast fails.
		final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(preferenceKey);
		preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// The nested screen shows as a dialog, which the screen's own click handling opens
				// before this listener runs; its action bar gets an up arrow, a title and the
				// header color.
				ActionBar actionBar = preferenceScreen.getDialog().getActionBar();
				if (actionBar != null) {
				    actionBar.setDisplayHomeAsUpEnabled(true);
				    actionBar.setDisplayShowHomeEnabled(false);
					actionBar.setTitle(getResources().getString(R.string.showing_overlay_back_button));
					actionBar.setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.header_footer_bar)));
			    }
      	
				final Dialog dialog = preferenceScreen.getDialog();
				View v = dialog.findViewById(android.R.id.home);
				if (v != null) {
					View.OnClickListener close = new View.OnClickListener() {
						@Override
						public void onClick(View clicked) {
							dialog.dismiss();
						}
					};
					
					// attach the listener to the LinearLayout around the home view if there is one
					ViewParent parent = v.getParent();
					if ((parent instanceof FrameLayout)) {	//The View parent is a FrameLayout
						ViewGroup vp = (ViewGroup) parent.getParent();
						if (vp instanceof LinearLayout) {
							((LinearLayout) vp).setOnClickListener(close);
						} else {
							((FrameLayout) parent).setOnClickListener(close);
						}
					} else  {
						v.setOnClickListener(close);
					}
				}

				// Returning true tells the preference the click was handled.
				return true;
			}
		});
	}

	/**
	 * Removes preferences whose feature tokens mark them as unavailable,
	 * descending into nested preference screens.
	 * 
	 * @param prefSettings
	 */
	private void checkPreferenceSetup(PreferenceScreen prefSettings) {

		// Example: with three preferences, removing index 0 shifts the old index 1 into 0, and c--
		// followed by c++ revisits index 0.
		for (int c = 0; c < prefSettings.getPreferenceCount(); c++) {
			Preference pref = prefSettings.getPreference(c);
			if (pref instanceof PreferenceScreen) {
			    // recursively locate feature-controlled preference under a preference screen
				checkPreferenceSetup((PreferenceScreen) pref);
			} else {
             // An unset feature string reads as "", which contains no token and so counts as
             // available.
             if(!isAvailable(MoxiSharedPreferences.getInstance().getString(pref.getKey() + "_feature", ""))) {
					// stay on the same index, the next preference moved into it
					if (prefSettings.removePreference(pref)) {
						c--;
					}
				}
			}
		}
	}
	
	/**
	 * Checks to see if the preference should be visible based on its feature tokens.
	 * 
	 * @param tokenStr
	 * @return
	 */
	private boolean isAvailable(String tokenStr) {
		if (LogManager.isDebug()) {
			Log.d(TAG, tokenStr);
		}
		// Tokens are matched as substrings anywhere in the string.
		boolean showDevFeature = tokenStr.contains("development_feature");
		boolean isDevelopmentBuild = tokenStr.contains("development_build");
		boolean isDevMode = MoxiSharedPreferences.getInstance().showDevelopmentFeatures();
		boolean isDevBuild = MoxiSharedPreferences.getInstance().isDevelopment();
		if (LogManager.isDebug() && isDevMode) {
			Log.d(TAG,"ShowDevFeature");
		}
		// "development_build" takes precedence and needs a development build;
		// "development_feature" alone needs both a development build and development features
		// shown; with neither token the preference stays. Example: "development_feature" on a
		// development build with development features off is removed.
		if (isDevelopmentBuild) {
			return isDevBuild ? true : false;
		} else if (!showDevFeature) {
			return true;
		} else {
			return isDevBuild && isDevMode ? true : false;
		}
	}
	
	/**
	 * Gets the notification string associated to the preference key.
	 * 
	 * @param key
	 * @return
	 */
    public String getNotificationFromKey(String key) {
        String notification = null;
        Resources resources = getResources();
    
        // Looks up a string resource named "<key>_notification" in the app package; getIdentifier
        // returns 0 when no such resource exists.
        int notificationId = resources.getIdentifier(key + "_notification",
                "string", getActivity().getPackageName());
        if (notificationId != 0) {
            notification = resources.getString(notificationId);
        }
        return notification;
    }
    
    public void sendNotificationKey(final String key) {
        String notification = getNotificationFromKey(key);
        
        if (notification != null) {
            // A key with no matching resource only logs a warning and sends nothing.
            sendNotification(notification);
        } else {
            Log.w(TAG, String.format("Preference sendNotification failed, %s not found", key));
        }
    }
    
    public void sendNotification(final String notification) {
        Log.i(TAG, String.format("Preference sending notification %s", notification));
        
        // The resource string's value becomes the broadcast intent's action.
        BaseApplication.sendNotification(new Intent(notification));
    }
}
