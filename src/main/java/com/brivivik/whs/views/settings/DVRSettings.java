/*
 * DVR settings screen whose activity category mirrors the outgoing message queue. Each queued
 * remote-control message that has an action gets a disabled, non-persistent row titled with the
 * action's description. updateActivity runs once in onCreate and again on every "message_add" or
 * "message_remove" broadcast. onDestroy unregisters the receiver and sets it to null.
 */
package com.brivivik.whs.views.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.message.IMessageManager;
import com.brivivik.whs.model.message.IOutgoingMessage;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;

public class DVRSettings extends BasePreferenceFragment {

    private static final String TAG = DVRSettings.class.getSimpleName();
    public static final String PREF_KEY_DVR_ACTIVITY_SETTING = "dvr_activity";
    public static final String PREF_KEY_DVR_DEFAULTS_SETTING = "dvr_defaults";

    private BroadcastReceiver    _messageQueueReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_dvr);

        IntentFilter filter = new IntentFilter("message_add");
        filter.addAction("message_remove");
        _messageQueueReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A null field means onDestroy has already run, so a late delivery does nothing.
                if (_messageQueueReceiver != null) {
                    String action = intent.getAction();
                    if (action.equals("message_add") || action.equals("message_remove")) {
                        Log.i(TAG, "onReceive: " + intent.getAction());
                        updateActivity();
                    }
                }
            }
        };
        BaseApplication.registerNotificationReceiver(_messageQueueReceiver, filter);

        updateActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_messageQueueReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_messageQueueReceiver);
            _messageQueueReceiver = null;
        }

    }

    private void updateActivity() {
        PreferenceCategory category = ((PreferenceCategory)findPreference("dvr_activity_requests"));
        // Row count taken before any additions. It decides below which rows are reused, which are
        // appended and which are trimmed.
        int childcount = category.getPreferenceCount();

        IMoxi moxi = DVRManager.getInstance().getMoxi();
        // Without an account or a queue, the empty array stays and only the "none" row is shown.
        IMessageManager messageManager = (moxi != null) ? moxi.getMessageQueue() : null;
        IOutgoingMessage[] queue = new IOutgoingMessage[0];
        if (messageManager != null) {
            queue = messageManager.getQueue().toArray(queue);
        }

        int numberOfInserted = 0;
        if (queue.length > 0) {
            for (int i = 0; i < queue.length; i++) {
                IOutgoingMessage message = queue[i];
                // Other message types, and messages with no action, are skipped and not counted.
                if (message instanceof IRCCOutgoingMessage) {
                    IRCCOutgoingMessage rccMessage = (IRCCOutgoingMessage)message;
                    if (rccMessage.getAction() != null) {
                        Preference preference;
                        // Rows are matched to shown entries by position.
                        if (numberOfInserted < childcount) {
                            preference = category.getPreference(numberOfInserted);
                        }
                        else {
                            preference = new Preference(getActivity());
                            category.addPreference(preference);
                        }
                        preference.setTitle(rccMessage.getAction().getDescription());
                        preference.setPersistent(false);
                        preference.setEnabled(false);
                        ++numberOfInserted;
                    }
                }
            }
            // Only shown messages are counted, so rows past them are removed.
        }
        // "none" also shows when no queued message had a row to show
        if (numberOfInserted == 0) {
            // With no existing rows and an empty queue, one new row is added, the count becomes 1
            // and no trimming follows.
            Preference preference;
            if (childcount > 0) {
                preference = category.getPreference(0);
            }
            else {
                preference = new Preference(getActivity());
                category.addPreference(preference);
            }
            preference.setTitle(getString(R.string.message_none));
            preference.setPersistent(false);
            preference.setEnabled(false);
            ++numberOfInserted;
        }

        // removing shifts the following entries down, so always remove at the same index
        for (int i = numberOfInserted; i < childcount; ++i) {
            // Example: 3 existing rows and 1 shown message give numberOfInserted 1, so index 1 is
            // removed twice. When rows were appended, numberOfInserted is above childcount and
            // nothing is removed.
            category.removePreference(category.getPreference(numberOfInserted));
        }

        // Runs on every refresh, including the one from onCreate.
        addUpButtonSubPreferenceScreen(PREF_KEY_DVR_ACTIVITY_SETTING);
        addUpButtonSubPreferenceScreen(PREF_KEY_DVR_DEFAULTS_SETTING);
    }
}
