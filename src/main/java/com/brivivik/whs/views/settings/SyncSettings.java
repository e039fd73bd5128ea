/*
 * Builds the sync settings screen from preferences_sync and keeps its device row and sync button
 * in step with the active Moxi. onCreate registers a notification receiver for activation and
 * message add or remove actions, wires the device list and the sync button, then calls
 * heedMoxiEvent once so the screen shows the current state before any broadcast arrives. onDestroy
 * unregisters that receiver. Pressing the sync button goes through handleSyncButton, which turns
 * three checkbox preferences into a bit mask and reads a direction before asking the active Moxi
 * to synchronize. Picking a device in the list activates the matching Moxi of the active account.
 */
package com.brivivik.whs.views.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.usage.IUsageTracker;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.settings.preferences.ButtonPreference;
import com.brivivik.whs.views.settings.preferences.DescriptiveListPreference;
import com.brivivik.whs.views.settings.preferences.MoxiListPreference;

public class SyncSettings extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener
{
   private final static String  TAG           = SyncSettings.class.getSimpleName();
   private MoxiListPreference   _devicePreference;
   private ButtonPreference     _syncButtonPreference;
   private BroadcastReceiver    _receiver;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Load the preferences from an XML resource.
      addPreferencesFromResource(R.xml.preferences_sync);
      IntentFilter filter = new IntentFilter();
      filter.addAction("moxi.activate");
      filter.addAction("message_add");
      filter.addAction("message_remove");
      // The receiver is stored in _receiver as it is registered, and onReceive checks that field,
      // so a broadcast delivered after onDestroy has cleared it does nothing.
      BaseApplication.registerNotificationReceiver(_receiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            if (_receiver != null)
            {
               String msg = intent.getAction();
               // The filter already limits delivery to these three actions; this check repeats it.
               if (msg.equals("moxi.activate") ||
                     msg.equals("message_add") ||
                     msg.equals("message_remove"))
               {
                  Log.i(TAG, "onReceive: " + intent.getAction());
                  heedMoxiEvent();
               }
            }
         }
      }, filter);
      findPreference("setting_sync_media_player").setTitle(
            getString(R.string.pref_sync_category_media_player));
      findPreference("do_sync_summary").setTitle(
            getString(R.string.pref_sync_summary_do_sync));
      // Only the three labels (merge, copy, replace) are replaced here; the matching entry values
      // are not set here and must stay in the same index order.
      DescriptiveListPreference syncList = (DescriptiveListPreference)findPreference("sync_type");
      syncList.setEntries(new String[] {
            getString(R.string.pref_sync_label_direction_merge),
            getString(R.string.pref_sync_label_direction_copy),
            getString(R.string.pref_sync_label_direction_replace)
      });
      _devicePreference = (MoxiListPreference)findPreference("current_device");
      _devicePreference.setOnPreferenceChangeListener(this);
      _syncButtonPreference = (ButtonPreference)findPreference("sync_type_do");
      _syncButtonPreference.setWidgetOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            handleSyncButton();
         }
      });
      // Initial refresh, since no broadcast may arrive while the screen is open.
      heedMoxiEvent();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      if (_receiver != null)
      {
         BaseApplication.unregisterNotificationReceiver(_receiver);
         _receiver = null;
      }
   }

   /**
    * Does nothing without an active Moxi. While it is syncing, the button is disabled and titled
    * with the device name. Otherwise the device row shows the last-sync text, with a 12-hour time
    * appended when the last sync was today. The device title is set whenever a Moxi is active,
    * even when the sync button is missing.
    */
   private void heedMoxiEvent()
   {
      IMoxi active = Moxi.activeMoxi();
      if (active != null)
      {
         if (_syncButtonPreference != null)
         {
            _syncButtonPreference.setWidgetEnabled(!active.getSyncing());
            // Reads back the flag just set, so this branch follows getSyncing.
            if (!_syncButtonPreference.isWidgetEnabled())
            {
               String msg = getString(R.string.syncing_device);
               _syncButtonPreference.setTitle(String.format(msg, active.getName()));
               _devicePreference.setWidgetTitle(R.string.syncing_now);
            }
            else
            {
               _syncButtonPreference.setTitle(R.string.pref_sync_label_do_sync);
               String time = active.getLastSynced();
               if (DateExtensions.isToday(active.getLastSyncDate()))
                  time +=  " "+ DateExtensions.getFormatter(IMoxi.MoxiTimeFormat.MoxiTimeFormatTime12).format(active.getLastSyncDate().getTime());
               _devicePreference.setWidgetTitle(String.format(getString(R.string.pref_sync_summary_media_player), time));
            }
         }
         _devicePreference.setTitle(active.getName());
      }
   }

   /**
    * Builds the rule mask from three checkboxes: channel list 1, favorites 2, recording default 4.
    * For example, favorites plus recording gives 2 | 4 = 6; the range is 0 to 7.
    */
   private void handleSyncButton()
   {
      // set the sync rules
      int type;
      IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
      type = prefs.getBoolean("sync_favorites", false) ? 2 : 0;
      type |= prefs.getBoolean("sync_channel_list", false) ? 1 : 0;
      type |= prefs.getBoolean("sync_recording_default", false) ? 4 : 0;
      // Zero means nothing is selected. The user is alerted and no request is sent.
      if (type == 0)
      {
         MoxiSharedPreferences.displayAlert("alert_sync_data", null, "alert_ok");
         return;
      }
      // set the sync direction
      int action = prefs.getInt("sync_type", 0);
      String actionString = null;
      switch (action)
      {
         case 0:
            actionString = "set";
            break;
         case 1:
            actionString = "get.cache";
            break;
         case 2:
            actionString = "get.merge";
            break;
         case 3:
            actionString = "get.overwrite";
            break;
         case 4:
            actionString = "get.for.set";
            break;
      }
      IUsageTracker utracker = UsageTracker.getSharedTracker();
      // The tracking category is the stored active_tab value, null if never set.
      String category = MoxiSharedPreferences.getInstance().getString("active_tab", null);
      utracker.sendEventWithCategory(category, "sync", actionString, null);
      Log.i(TAG, "action.sync."+actionString);
      // we start the sync
      if (Moxi.activeMoxi() != null)
         Moxi.activeMoxi().synchronize(type, action, true);
   }

   /**
    * Returns false on every path, so the framework does not store the value itself; setValue
    * stores it by hand. The chosen value is used as the key into the active account's Moxi map,
    * and that Moxi is then activated; this needs an active Moxi.
    */
   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue)
   {
      if (preference.getKey().compareTo(_devicePreference.getKey()) == 0)
      {
         String value = (String)newValue;
         _devicePreference.setValue(value);
         IMoxi moxi = Moxi.activeMoxi().getAccount().getMoxis().get(value);
         moxi.activate();
         return false;
      }
      return false;
   }
}
