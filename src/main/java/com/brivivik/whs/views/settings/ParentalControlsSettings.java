/*
 * Manages the parental controls settings screen and keeps it in step with the ParentalControls
 * status. onCreate registers a receiver for "parental_controls_status" broadcasts, builds the
 * screen, applies the current status, and sends the user to login if no account is active. When
 * the status is on, the relock timer, PIN, channel, VOD and rating rows are removed; otherwise the
 * whole screen is rebuilt from XML. Tapping the status switch toggles between on and suspended,
 * and while suspended a one-second countdown writes the remaining time into the switch title.
 * Preference keys are rewritten with an account prefix, and setting changes broadcast
 * "parental_controls_settings_changed".
 */
package com.brivivik.whs.views.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.preferences.Development;
import com.brivivik.whs.views.settings.preferences.DescriptiveListPreference;
import com.brivivik.whs.views.settings.preferences.MoxiSwitchPreference;
import com.brivivik.whs.views.settings.preferences.PCStatusSwitchComponent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class ParentalControlsSettings extends BasePreferenceFragment implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
        MoxiSwitchPreference.OnSwitchPreferenceChangeListener {

    private PCStatusSwitchComponent _parentalControlsSwitch;
    /**
     * These group and row references are cached by setupScreen so that
     * heedParentalControlsStatusChanged can remove them when the status is on. A rebuild replaces
     * them with fresh instances.
     */
    private PreferenceGroup _pcStatusGroup;
    private PreferenceGroup _lockChannelsGroup;
    private PreferenceGroup _vodGroup;
    private PreferenceGroup _lockByRatingGroup;
    private DescriptiveListPreference _relockTimerPref;
    private DialogPreference _changePinDialog;
    private Preference _relockTimerSummaryPref;

    /**
     * Only one countdown runs at a time, because each new start and each switch back to on cancels
     * the old one.
     */
    private CountDownTimer _suspendCountdownTimer;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver _receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("parental_controls_status");

        // register listener
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("parental_controls_status")) {
                    heedParentalControlsStatusChanged();
                }
            }
        };

        BaseApplication.registerNotificationReceiver(_receiver, filter);

        setupScreen();
        // Must follow setupScreen, because it reads the cached groups. When the status is not on,
        // it also rebuilds the screen.
        heedParentalControlsStatusChanged(); // Will reset the screen
        checkActiveAccount();
    }

    /**
     * Each call adds the XML rows to the current screen, so callers clear the screen first to
     * avoid duplicate rows. Every findPreference lookup here runs before setCustomPreferenceKeys
     * renames the keys, because the original keys stop matching after the rename.
     */
    private void setupScreen() {
        addPreferencesFromResource(R.xml.preferences_parental_controls);

        _pcStatusGroup = (PreferenceGroup) findPreference("pref_pc_top_category");
        _relockTimerPref = (DescriptiveListPreference) findPreference("parental_controls_suspend_duration");

        _changePinDialog = (DialogPreference) findPreference("change_pin");
        _changePinDialog.setOnPreferenceClickListener(this);

        // Kept in a field so the on state can remove this hint row again.
        Preference hintPref = createSummaryPref(R.string.pref_pc_summary_relock_timer);
        _relockTimerSummaryPref = hintPref;
        _pcStatusGroup.addPreference(hintPref);

        _lockChannelsGroup = (PreferenceGroup) findPreference("pref_pc_category_lock_channels");
        hintPref = createSummaryPref(R.string.pref_pc_summary_lock_channels);
        _lockChannelsGroup.addPreference(hintPref);

        _vodGroup = (PreferenceGroup) findPreference("pref_pc_category_vod");

        _lockByRatingGroup = (PreferenceGroup) findPreference("pref_pc_category_lock_by_rating");
        hintPref = createSummaryPref(R.string.pref_pc_summary_lock_by_rating);
        _lockByRatingGroup.addPreference(hintPref);

        _parentalControlsSwitch = (PCStatusSwitchComponent) findPreference("parental_controls_status");
        _parentalControlsSwitch.setOnPreferenceClickListener(this);

        PreferenceScreen psc = getPreferenceScreen();

        // remove VOD preferences if device doesn't support VOD
        if (!Boolean.valueOf(
                MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false))) {

            MoxiSwitchPreference vodPref = (MoxiSwitchPreference) findPreference("parental_controls_vod");
            if (vodPref != null) {
                _lockChannelsGroup.removePreference(vodPref);
            }

            psc.removePreference(_vodGroup);
        }

        if (!Boolean.valueOf(MoxiSharedPreferences.getInstance().getBoolean("mobile_setting_showpc_ppv", true))) {
            MoxiSwitchPreference ppvPref = (MoxiSwitchPreference) findPreference("parental_controls_ppv");

            if (ppvPref != null) {
                _lockChannelsGroup.removePreference(ppvPref);
            }
        }

        // Runs after the removals, so only rows still on the screen get prefixed keys and
        // listeners.
        setCustomPreferenceKeys(psc);

        // Setting the same screen again would do nothing, so passing null first forces the
        // fragment to bind the edited hierarchy again.
        setPreferenceScreen(null);
        setPreferenceScreen(psc);
    }

    private void startLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        // Finishing the activity keeps back navigation from returning to settings without an
        // account.
        getActivity().finish();
    }

    private void checkActiveAccount() {
        if (MoxiAccount.activeAccount() == null) {
            Development.getInstance().shutdown();
            ParentalControls.getInstance().shutdown();

            startLogin();
        }
    }

    /**
     * Walks the hierarchy depth first and prefixes each leaf key through keyForKey. A list takes
     * its value from the prefixed key, else from the unprefixed key, else null, and writes that
     * value back under the prefixed key. For example, an old "x"="30" with no prefixed entry
     * copies "30" to the prefixed key. Switches read with the same fallback, default false, but
     * nothing is written back. The status switch gets no change listener here.
     */
    private void setCustomPreferenceKeys(Preference pref) {
        if (pref instanceof PreferenceGroup
                || pref instanceof PreferenceScreen) {
            PreferenceGroup pg = (PreferenceGroup) pref;
            int iItemCount = pg.getPreferenceCount();
            for (int i = 0; i < iItemCount; i++) {
                setCustomPreferenceKeys(pg.getPreference(i));
            }

        } else {
            String prefKey = pref.getKey();
            if (prefKey != null) {
                MoxiSharedPreferences prefs = MoxiSharedPreferences
                        .getInstance();

                String prefixedPrefKey = prefs.keyForKey("%%prefix:account%%"
                        + prefKey);

                pref.setKey(prefixedPrefKey);

                if (pref instanceof ListPreference) {
                    String value = prefs.getString(
                            prefixedPrefKey,
                            prefs.getString(prefKey, null));
                    prefs.putString(prefixedPrefKey, value);
                    ((ListPreference) pref).setValue(value);

                    pref.setOnPreferenceChangeListener(this);

                } else if (pref instanceof MoxiSwitchPreference) {
                    boolean isChecked = prefs.getBoolean(prefixedPrefKey,
                            prefs.getBoolean(prefKey, false));
                    ((MoxiSwitchPreference) pref).setChecked(isChecked);

                    ((MoxiSwitchPreference) pref)
                            .setOnSwitchPreferenceChangeListener(this);

                } else if (pref instanceof PCStatusSwitchComponent) {
                    boolean isChecked = prefs.getBoolean(prefixedPrefKey,
                            prefs.getBoolean(prefKey, false));
                    ((PCStatusSwitchComponent) pref).setChecked(isChecked);
                }
            }
        }
    }

    /**
     * A hint row that is not persistent and not selectable, so it stores nothing and ignores taps.
     */
    private Preference createSummaryPref(int strId) {
        Preference hintPref = new Preference(getActivity());
        hintPref.setLayoutResource(R.layout.settings_hint_preference);
        hintPref.setTitle(getString(strId));
        hintPref.setPersistent(false);
        hintPref.setSelectable(false);
        return hintPref;
    }

    /**
     * On becomes suspended; anything else becomes on, which also cancels a running countdown.
     * Returning false leaves the framework's own click handling in place.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == _parentalControlsSwitch) {
            if (_parentalControlsSwitch.isChecked()) {
                _parentalControlsSwitch.setChecked(false);
                ParentalControls.getInstance().setStatus(ParentalControls.EPCStatus.PCSTATUS_SUSPENDED);
            } else {
                _parentalControlsSwitch.setChecked(true);
                if (_suspendCountdownTimer != null) {
                    _suspendCountdownTimer.cancel();
                }

                ParentalControls.getInstance().setStatus(ParentalControls.EPCStatus.PCSTATUS_ON);
            }
            heedParentalControlsStatusChanged();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_suspendCountdownTimer != null) {
            _suspendCountdownTimer.cancel();
            _suspendCountdownTimer = null;
        }

        // Unregistering stops later status broadcasts from reaching a destroyed fragment.
        if (_receiver != null) {
            // unregister listener
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
    }

    private void heedParentalControlsStatusChanged() {
        ParentalControls pc = ParentalControls.getInstance();
        ParentalControls.EPCStatus status = pc.getStatus();
        boolean fOn = status == ParentalControls.EPCStatus.PCSTATUS_ON;

        PreferenceScreen psc = getPreferenceScreen();

        // When on, the detail settings are hidden; otherwise the full screen is rebuilt.

        if (fOn) {
            _pcStatusGroup.removePreference(_relockTimerPref);
            _pcStatusGroup.removePreference(_changePinDialog);
            _pcStatusGroup.removePreference(_relockTimerSummaryPref);

            psc.removePreference(_lockChannelsGroup);
            psc.removePreference(_vodGroup);
            psc.removePreference(_lockByRatingGroup);

            if (_suspendCountdownTimer != null) {
                _suspendCountdownTimer.cancel();
            }
        } else {
            // After this rebuild, every cached field, including _parentalControlsSwitch, refers to
            // a new instance from the XML.
            psc.removeAll();
            setupScreen();

            setPreferenceScreen(null);
            setPreferenceScreen(psc);
        }

        _parentalControlsSwitch.setChecked(fOn);
        _parentalControlsSwitch
                .setTitle(getString(R.string.pref_pc_label_parental_controls), false);

        // The remaining time is suspendedUntil minus now. For example, a suspension ending ten
        // minutes from now starts a 600000 ms countdown; a time already past starts none.
        if (status == ParentalControls.EPCStatus.PCSTATUS_SUSPENDED) {

            Calendar suspendedUntilTime = pc.getSuspendedUntil();
            GregorianCalendar gc = new GregorianCalendar();
            long remainingSuspendTime = suspendedUntilTime.getTimeInMillis() - gc.getTimeInMillis();
            startRelocContDown(remainingSuspendTime);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == _changePinDialog) {
            heedParentalControlsStatusChanged();
        } else if (preference == _relockTimerPref) {
            // The new value is a string of seconds. For example, "300" becomes a 300000 ms
            // countdown, provided a PIN is set.
            Integer timer = Integer.valueOf((String) newValue);
            restartRelocTimer(timer);
            sendNotification("parental_controls_settings_changed");
        } else {
            sendNotification("parental_controls_settings_changed");
        }

        return true;
    }

    /**
     * Does nothing unless a non-empty PIN exists, so without a PIN neither the relock timer nor
     * the countdown restarts.
     */
    private void restartRelocTimer(Integer timer) {
        ParentalControls pc = ParentalControls.getInstance();
        String pin = pc.getPIN();
        if (pin != null && pin.length() > 0) {
            pc.resetRelockTimer(timer);

            int durationInMilliseconds = timer * 1000;
            startRelocContDown(durationInMilliseconds);
        }
    }

    /**
     * The old timer is always cancelled first, so a zero or negative time leaves no countdown
     * running.
     */
    private void startRelocContDown(long remainingSuspendTime) {
        if (_suspendCountdownTimer != null) {
            _suspendCountdownTimer.cancel();
        }

        if (remainingSuspendTime > 0) {
            _suspendCountdownTimer = new CountDownTimer(remainingSuspendTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: 3725000 ms gives 1 h, 2 min, 5 s, shown as "01:02:05"; 125000 ms
                    // shows "02:05". Hours wrap at 24.
                    long seconds = millisUntilFinished / 1000 % 60;
                    long minutes = millisUntilFinished / 60000 % 60;
                    long hours = millisUntilFinished / 3600000 % 24;

                    String remainingTime;
                    if (hours > 0) {
                        remainingTime = String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds);
                    } else {
                        remainingTime = String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
                    }

                    _parentalControlsSwitch.setTitle("Relocking in: " + remainingTime, true);
                }

                @Override
                public void onFinish() {
                    // Do nothing;
                }
            }.start();
        }
    }

    /**
     * Covers the MoxiSwitchPreference rows that setCustomPreferenceKeys hooked up: it broadcasts
     * the change and accepts the new state.
     */
    @Override
    public boolean onSwitchPreferenceChange(Preference preference,
                                            Object newValue) {
        sendNotification("parental_controls_settings_changed");

        return true;
    }
}
