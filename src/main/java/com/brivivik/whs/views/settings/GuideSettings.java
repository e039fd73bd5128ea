/*
 * Builds the guide settings screen from an XML resource and wires two controls to it: a
 * multi-select list of channel types and a single-choice station sort list. Each channel type's
 * starting check state comes from the shared preference stored under that type's value if one
 * exists, else from a bool resource of the same name, else false. The sort list's labels are
 * resolved from string-resource names, and the media player option is dropped unless
 * "mobile_mp_supported" is true. A change to either control calls sendNotificationKey with the
 * preference key and is accepted.
 */
package com.brivivik.whs.views.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.views.settings.preferences.MultiSelectListPreference;

import java.util.ArrayList;
import java.util.List;

public class GuideSettings extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

	// ----------------------------------------------------------------------------
	// Constants
	// ----------------------------------------------------------------------------

	public static final String PREF_KEY_GUIDE_SETTING = "guide_settings";
	public static final String PREF_WATCH_DEVICE = "watch_device";
	public static final String PREF_STATION_SORT = "station_sort";

	public static final String PREF_VISIBLE_STATIONS_TYPE_LOCAL_ACCESS = "visible_stations_type_local_access";
	public static final String PREF_VISIBLE_STATIONS_TYPE_MUSIC = "visible_stations_type_music";
	public static final String PREF_VISIBLE_STATIONS_TYPE_GOVERNMENT_ACCESS = "visible_stations_type_government_access";
	public static final String PREF_VISIBLE_STATIONS_TYPE_EDUCATIONAL_ACCESS = "visible_stations_type_educational_access";
	public static final String PREF_VISIBLE_STATIONS_TYPE_VOD = "visible_stations_type_vod";
	public static final String PREF_VISIBLE_STATIONS_TYPE_PPV = "visible_stations_type_ppv";

	private static final String KEY_MEDIA_PLAYER_OPTION = "pref_guide_label_sort_mediaPlayer";

	/**
	 * Parallel to _stringsValues; loadLabels fills both arrays in the same order, so index i of
	 * one always pairs with index i of the other.
	 */
	private String[] _stringsLabels;
	/**
	 * Holds the full resource array only until loadLabels runs, then the filtered array that
	 * matches _stringsLabels.
	 */
	private String[] _stringsValues;

	/*
	 * Lifecycle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_guide);

		Resources res = getResources();

		// visible channels

		MultiSelectListPreference pref_guide_setting = (MultiSelectListPreference) findPreference(PREF_KEY_GUIDE_SETTING);
		pref_guide_setting.setEntries(res.getStringArray(R.array.pref_guide_label_channels_type));

		String[] guide_setting_entries_values = res.getStringArray(R.array.pref_guide_label_channels_type_values);

		// Get default entry values from previously saved shared preferences keyed by guide setting entry values or from the default resources

		boolean[] arrDefaultValues = new boolean[guide_setting_entries_values.length];

		MoxiSharedPreferences msp = MoxiSharedPreferences.getInstance();

		// A stored value wins over the resource default. For example, a key stored as false stays
		// unchecked even if its bool resource is true.
		for (int i = 0; i < guide_setting_entries_values.length; i++) {

			boolean isChecked = false;

			String key = guide_setting_entries_values[i];

			if (msp.contains(key)) {
				isChecked = msp.getBoolean(key, false);
			} else {
				// getIdentifier returns 0 when no bool resource has this name, which leaves the
				// entry unchecked.
				int res_id = res.getIdentifier(key, "bool", BaseApplication.getAppContext().getPackageName());

				if (res_id != 0) {
					isChecked = res.getBoolean(res_id);
				}
			}

			arrDefaultValues[i] = isChecked;
		}

		pref_guide_setting.setDefaultEntries(arrDefaultValues);
		// Reads the same array that produced the defaults, so flag i lines up with value i.
		pref_guide_setting.setEntryValues(res.getStringArray(R.array.pref_guide_label_channels_type_values));
		pref_guide_setting.setOnPreferenceChangeListener(this);

		// sort order

		ListPreference pref = (ListPreference) findPreference(PREF_STATION_SORT);
		pref.setOnPreferenceChangeListener(this);

		// Load the sort label keys and their values

		String[] arrKeys = res.getStringArray(R.array.pref_guide_label_sort_channels_keys);
		// Must be set before loadLabels, which reads it by the same index as arrKeys; both arrays
		// are expected to have equal length.
		_stringsValues = res.getStringArray(R.array.pref_guide_label_sort_channels_values);

		loadLabels(arrKeys);

		pref.setEntries(_stringsLabels);
		pref.setEntryValues(_stringsValues);
	}

	/**
	 * Looks up a string resource by its name. An unknown name gives id 0, and getString then
	 * throws Resources.NotFoundException.
	 */
	private String getString(String key)
	{
		int id = getResources().getIdentifier(key, "string", BaseApplication.getAppContext().getPackageName());

		return BaseApplication.getAppContext().getResources().getString(id);
	}

	private void loadLabels(String[] arrKeys)
	{
		List<String> labelsList = new ArrayList<>();
		List<String> valuesList = new ArrayList<>();
		Boolean isMediaPlayerSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false);

		// Keys and values are kept or skipped together. Example: keys [A, mediaPlayer, B] with
		// support off give labels [A, B] and values [v0, v2].
		for (int i = 0; i < arrKeys.length; i++) {
			if (arrKeys[i].equals(KEY_MEDIA_PLAYER_OPTION)) {
				if (isMediaPlayerSupported) {
					labelsList.add(getString(arrKeys[i]));
					valuesList.add(_stringsValues[i]);
				}
			} else {
				labelsList.add(getString(arrKeys[i]));
				valuesList.add(_stringsValues[i]);
			}
		}
		_stringsLabels = labelsList.toArray(new String[labelsList.size()]);
		// Sized from labelsList, which always has the same size as valuesList because both grow
		// together.
		_stringsValues = valuesList.toArray(new String[labelsList.size()]);
	}

	/**
	 * Returning true lets the list store the new value after the notification goes out.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Send a key change notification

		sendNotificationKey(preference.getKey());

		return true;
	}
}
