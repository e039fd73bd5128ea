/*
 * Developer options screen. onCreate loads the XML, shows the stored usage tracker and
 * registration ids as row titles, and adds buttons that broadcast "images_reload" or throw. It
 * also builds an alert test subscreen from a string array and attaches listeners to two switches.
 * Every change broadcasts the preference's own key so other components can apply it. The id rows
 * also refresh their title and hide the keyboard, while every other change first broadcasts
 * "development_settings_changed".
 */
package com.brivivik.whs.views.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.views.settings.preferences.ButtonPreference;
import com.brivivik.whs.views.settings.preferences.MoxiSwitchPreference;

import java.util.Arrays;

public class DevelopmentSettings extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener, MoxiSwitchPreference.OnSwitchPreferenceChangeListener {

    /**
     * Key of the alert test subscreen, which onCreate fills with one row per array entry.
     */
    public static final String PREF_KEY_ALERT_TEST_SETTING = "alerts_test";

    public static final String PREF_DISABLE_STREAMABLE_STATIONS = "streamable_stations_check";
    public static final String PREF_WATCH_DEFAULT_SETTINGS = "watch_settings_check";

    private Preference           _usageTrackerIdPref;
    private Preference           _mscRegistrationIdPref;
    private MoxiSwitchPreference _disableStreamableStationCheckbox;
    private MoxiSwitchPreference _watchDefaultSettingsCheckbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_development);
        // set up to listen for show_development changes
        Preference pref = findPreference("show_development_features");
        pref.setOnPreferenceChangeListener(this);

        // update UI values
        _usageTrackerIdPref = pref = findPreference("development_usage_tracker_id");
        // The title, not the summary, shows the stored id. An empty string is shown when nothing
        // is stored.
        pref.setTitle(MoxiSharedPreferences.getInstance().getString(pref.getKey(), ""));
        pref.setOnPreferenceChangeListener(this);

        _mscRegistrationIdPref = pref = findPreference("development_msc_registration_id");
        pref.setTitle(MoxiSharedPreferences.getInstance().getString(pref.getKey(), ""));
        pref.setOnPreferenceChangeListener(this);

        // update build/version info
        pref = findPreference("buildVersionText");
        pref.setTitle(MoxiSharedPreferences.getInstance().buildVersionText());

        ButtonPreference    bpref;
        bpref = (ButtonPreference)findPreference("reload_station_logos");
        bpref.setWidgetOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendNotification("images_reload");
            }
        });

        // crash test
        bpref = (ButtonPreference)findPreference("crash_app");
        bpref.setWidgetOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Integer division by zero throws ArithmeticException, and nothing here catches
                // it, so a click ends the app.
                int totalCaff = 12/0;
            }
        });

        PreferenceScreen    screen = (PreferenceScreen)findPreference(PREF_KEY_ALERT_TEST_SETTING);
        this.addUpButtonSubPreferenceScreen(PREF_KEY_ALERT_TEST_SETTING);
        String[]            values = getResources().getStringArray(R.array.pref_dev_alerts);
        // One builder is reused for every title and cleared with setLength(0) each time.
        StringBuilder       title = new StringBuilder(32);
        for (int i = 0; i < values.length; ++i) {
            // Each entry is comma separated: a title, an alert name, then optional extras, and it
            // needs at least two fields. For example, "A,b,c,d" gives the title "A(b)" and, on
            // click, displayAlert("b", null, {"c","d"}). "A,b" passes null extras.
            final String[]  params = values[i].split(",");
            Preference      preference = new Preference(getActivity());
            title.setLength(0);
            title.append(params[0]);
            title.append("(");
            title.append(params[1]);
            title.append(")");
            preference.setTitle(title.toString());
            preference.setPersistent(false);
            preference.setEnabled(true);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // params is final and declared per iteration, so each click listener keeps its
                    // own entry's fields.
                    String[]    extra = params.length > 2 ? Arrays.copyOfRange(params, 2, params.length) : null;
                            MoxiSharedPreferences.displayAlert(params[1], null, extra);
                    return true;
                }
            });
            screen.addPreference(preference);
        }

        _disableStreamableStationCheckbox = (MoxiSwitchPreference) findPreference(PREF_DISABLE_STREAMABLE_STATIONS);
        _disableStreamableStationCheckbox.setOnSwitchPreferenceChangeListener(this);

        _watchDefaultSettingsCheckbox = (MoxiSwitchPreference) findPreference(PREF_WATCH_DEFAULT_SETTINGS);
        _watchDefaultSettingsCheckbox.setOnSwitchPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Compares references with the rows saved in onCreate. "show_development_features" falls
        // through to the else branch.
        if (preference == _usageTrackerIdPref || preference == _mscRegistrationIdPref) {
            preference.setTitle((String)newValue);
            // The activity check skips the keyboard call while the fragment is detached.
            if (getActivity() != null)
                MoxiSharedPreferences.hideKeyboardWithDelay(getActivity(), 100l);
        }
        else {
            sendNotification("development_settings_changed");
        }
        sendNotification(preference.getKey()); //notifications for other preferences to apply
        // Returning true lets the framework keep the new value.
        return true;
    }

    @Override
    public boolean onSwitchPreferenceChange(Preference preference, Object newValue) {
        // Switch changes send the same two broadcasts as the non-id branch above.
        sendNotification("development_settings_changed");
        sendNotification(preference.getKey());
        return true;
    }
}
