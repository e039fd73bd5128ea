/*
 * Shows the logs settings screen. When the shared preferences report a development build, it uses
 * a development XML and sets up extra log level and log count lists. The widget on the "send_logs"
 * button calls sendLogs. sendLogs builds an email body from the app version, device, account and
 * MSO details, attaches each log file that LogFileProvider can map to a content URI, and opens a
 * chooser. If no app can take the intent, the "alert_no_email" alert is shown instead. Changes to
 * the two lists call sendNotificationKey and are accepted.
 */
package com.brivivik.whs.views.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.util.logging.LogFileProvider;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.settings.preferences.ButtonPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogsSettings extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    // ----------------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------------

    private static final String TAG = "LogsSettings";

    /*
     * Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        String[] resTemp;

        if (MoxiSharedPreferences.getInstance().isDevelopment()) {
            addPreferencesFromResource(R.xml.preferences_logs_development);
        } else {
            addPreferencesFromResource(R.xml.preferences_logs);
        }

        ButtonPreference pref = (ButtonPreference) findPreference("send_logs");
        pref.setWidgetOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendLogs();
            }
        });

        ListPreference listPref;

        // These lookups run under the same check that chose the development XML, so they only
        // search the development layout.
        if (MoxiSharedPreferences.getInstance().isDevelopment()) {
            // Setup log levels

            listPref = (ListPreference) findPreference("logs_level");
            listPref.setOnPreferenceChangeListener(this);

            resTemp = res.getStringArray(R.array.pref_logs_category_log_level_entries);
            resTemp[0] = String.format(resTemp[0], LogManager.getInstance().getDefaultLevel());

            listPref.setEntries(resTemp);
            listPref.setEntryValues(res.getStringArray(R.array.pref_logs_category_log_level_entries_values));

            // Setup count list

            listPref = (ListPreference) findPreference("logs_count");
            listPref.setOnPreferenceChangeListener(this);

            resTemp = res.getStringArray(R.array.pref_logs_category_log_count_entries);
            resTemp[0] = String.format(resTemp[0], LogManager.getInstance().getDefaultMaxNumberFiles());

            listPref.setEntries(resTemp);
            listPref.setEntryValues(res.getStringArray(R.array.pref_logs_category_log_count_entries_values));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard 100 ms after the screen comes back into view.
        MoxiSharedPreferences.hideKeyboardWithDelay(getActivity(), 100L);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Send a key change notification

        sendNotificationKey(preference.getKey());

        return true;
    }

    // ----------------------------------------------------------------------------
    // Actions
    // ----------------------------------------------------------------------------

	/*
     * Send logs
	 */

    @SuppressWarnings("SpellCheckingInspection")
    private void sendLogs() {

        // get metadata
        String version = "N/A";
        // If the package lookup fails, the version stays "N/A"; otherwise it reads as name plus
        // code, for example "2.1 (42)".
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not get package info");
        }

        String androidVersion = Build.VERSION.RELEASE;
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        String modelName = Build.PRODUCT;
        String uuid = MoxiDefaults.defaults().UUID();
        String mso = "Unknown";
        String userName = "Unknown";

		// The active account is checked before each use; with no active account, both the user
		// name and the MSO stay "Unknown".
		if (Moxi.activeMoxi() != null) {
			userName = Moxi.activeMoxi().getAccount().getUsername();
		}

		if (Moxi.activeMoxi() != null) {
			mso = Moxi.activeMoxi().getMso();
		}

        // The placeholders are filled in order: first the intro text from resources, then the
        // UUID, the device fields, the account fields and the build string.
        String message = String.format("%s\n\nDevice UUID = %s\nname = %s\nModel = %s\nAndroid Version = %s\n\nMSO_ID = %s\nAccount = %s\nBuild = %s\n",
                getString(R.string.log_to_placeholder_message),
                uuid,
                modelName,
                deviceName,
                androidVersion,
                mso,
                userName,
                version);

        // Uses SEND_MULTIPLE because EXTRA_STREAM carries a list of URIs rather than a single one.
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("text/html");
        // The subject joins the display name ("[Invalid]" when missing), the build version text,
        // the MSO and "Logs".
        email.putExtra(Intent.EXTRA_SUBJECT, MoxiSharedPreferences.getInstance().getString("CFBundleDisplayName", "[Invalid]") + " " + MoxiSharedPreferences.getInstance().buildVersionText() + " " + mso + " Logs");
        email.putExtra(Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.log_to_addresses));
        email.putExtra(Intent.EXTRA_TEXT, message);

        List<File> logFiles = LogManager.getInstance().getLogFileManager().getLogFiles();

        // Attach files

        ArrayList<Uri> uris = new ArrayList<>();

        for (File file : logFiles) {
            if (LogManager.isDebug()) {
                Log.d(TAG, "Adding log file:" + file.getName());
            }

            // Files without a content URI are skipped, so the attachment list can be shorter than
            // the file list, or empty.
            Uri uri = LogFileProvider.getLogContentUri(file.getName(), getActivity());
            if (uri != null) {
                uris.add(uri);
            }
        }

        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // Opens the chooser only when at least one activity can handle the send intent.
        List sendList = getActivity().getPackageManager().queryIntentActivities(email, PackageManager.MATCH_DEFAULT_ONLY);
        if (sendList.size() > 0) {
            startActivity(Intent.createChooser(email, "Send Email"));
        } else {
            MoxiSharedPreferences.displayAlert("alert_no_email", null);
        }
    }
}
