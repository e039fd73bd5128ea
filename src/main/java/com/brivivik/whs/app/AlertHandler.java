/*
 * Shows modal alert dialogs that other code requests by broadcast, and reports button presses back
 * by broadcast. enableAlerts registers a receiver for "notification_alert_show" and announces
 * "notification_alert_registered". Each received bundle goes to displayAlert, which builds the
 * message, button labels and an optional help link from preference strings named by the alert key
 * plus a suffix; for help links the active account's settings take priority. Open dialogs are kept
 * in _alerts so that disableAlerts or a dismiss-previous request can close them, and each dialog's
 * dismiss listener removes it. The static helpers find a general help URL the same way: account
 * setting first, then preferences.
 */
package com.brivivik.whs.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

public class AlertHandler implements IAlertHandler
{
    private final static String											TAG = AlertHandler.class.getSimpleName();

    /**
     * Key for the general help URL, looked up by getHelpUrl in the active account's settings and
     * then in preferences.
     */
    public static final String											ALERT_HELP_KEY = "mobile_help_url";

    /**
     * Suffixes appended to an alert key to form preference keys; for key "k" the message is tried
     * as "k", then "k_alert_message", then "k_error".
     */
    private static final String											ALERT_ERROR_POSFIX = "_error";
    private static final String											ALERT_MESSAGE_POSFIX = "_alert_message";
    private static final String											ALERT_DEFAULT_BUTTON_POSFIX = "_alert_default_button";
    private static final String											ALERT_OTHER_BUTTON_POSFIX = "_alert_other_button";
    private static final String                                         ALERT_HELP_POSFIX = "_help";

    /**
     * Context used to build dialogs and to start the help-link activity.
     */
    private Context														_context;
    /**
     * Dialogs currently shown, guarded by this handler's monitor; the dismiss listener takes the
     * same lock to remove entries.
     */
    private List<AlertDialog>											_alerts = new ArrayList<AlertDialog>();
    /**
     * Set in enableAlerts and cleared in disableAlerts; the receiver checks it, so a broadcast
     * arriving while disabled shows nothing.
     */
    private boolean														_enabled;

    private BroadcastReceiver											_alertReceiver = new BroadcastReceiver()
                                                                        {
                                                                            @Override
                                                                            public void onReceive(Context context, final Intent intent)
                                                                            {
                                                                                if (_enabled)
                                                                                    displayAlert(intent.getExtras());
                                                                            }
                                                                        };

    public AlertHandler(Context context)
    {
        super();
        _context = context;
    }

    @Override
    public synchronized void enableAlerts()
    {
        // The receiver is registered before "notification_alert_registered" is sent, so an alert
        // posted in answer to that notification has a receiver to reach.
        BaseApplication.registerNotificationReceiver(_alertReceiver, new IntentFilter("notification_alert_show"));
        BaseApplication.sendNotification(new Intent("notification_alert_registered"));
        _enabled = true;
    };

    @Override
    public synchronized void disableAlerts()
    {
        BaseApplication.unregisterNotificationReceiver(_alertReceiver);
        // Each dismissed dialog is removed from _alerts by its own dismiss listener, not here.
        for (AlertDialog d : _alerts)
            d.dismiss();
        _enabled = false;
    }

    @Override
    public boolean isEnabled()
    {
        return _enabled;
    }

    /**
     * True when a second-button label is stored under the "_alert_other_button" suffix;
     * displayAlert uses the same check to decide whether to add a negative button.
     */
    public static synchronized Boolean hasMoreThanOneButton(String alertKey)
    {
        return MoxiSharedPreferences.getInstance().getString(alertKey + ALERT_OTHER_BUTTON_POSFIX, null) != null;
    }

    private synchronized void displayAlert(Bundle alertBundle)
    {
        final IMoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();

        // The id is only echoed back in button-press broadcasts. The key selects the strings, the
        // optional string array supplies format arguments, and the dismiss flag's extra name must
        // match the sender's spelling exactly.
        final int alertId = alertBundle.getInt("bundle_alert_id");
        String alertKey = alertBundle.getString("bundle_alert_key");
        String[] alertStrings = alertBundle.getStringArray("bundle_alert_strings");
        boolean dismissPrevious = alertBundle.getBoolean("bundle_alert_dismiss_prevoius", false);

        if (LogManager.isDebug()) Log.d(TAG, "Displaying alert: " + alertKey);

        // Three keys are tried in turn, and the last one defaults to "Unknown", so messageFmt is
        // never null past this point.
        String messageFmt = preferences.getString(alertKey, null);
        if (messageFmt == null)
            messageFmt = preferences.getString(alertKey + ALERT_MESSAGE_POSFIX, null);
        if (messageFmt == null)
            messageFmt = preferences.getString(alertKey + ALERT_ERROR_POSFIX, "Unknown");

        String message;
        // With arguments the stored text is a String.format pattern, e.g. "Recording %s failed"
        // with ["News"] gives "Recording News failed"; without them the text is shown as stored,
        // so a literal "%" survives.
        if (alertStrings != null)
            message = String.format(messageFmt, (Object[])alertStrings);
        else
            message = messageFmt;
        // Per-alert label first, then the shared "alert_default_button" preference, then "OK".
        String defaultButton = preferences.getString("alert_default_button", "OK");
        String buttonText = preferences.getString(alertKey + ALERT_DEFAULT_BUTTON_POSFIX, defaultButton);
        // Null means the dialog gets no negative button.
        String cancelText = preferences.getString(alertKey + ALERT_OTHER_BUTTON_POSFIX, null);
        String helpUrl = null;

        // The account's setting wins; preferences are read only when no account is active or it
        // has no value for the key.
        IMoxiAccount account = MoxiAccount.activeAccount();
        if (account != null)
            helpUrl = account.getSettingValue(alertKey + ALERT_HELP_POSFIX);

        if (helpUrl == null)
            helpUrl = preferences.getString(alertKey + ALERT_HELP_POSFIX, null);

        if (LogManager.isDebug())
            Log.d(TAG, "displayAlert help=" + helpUrl);

        // Shared by the positive and negative buttons; pressedId is DialogInterface's
        // BUTTON_POSITIVE or BUTTON_NEGATIVE, sent with alertId so the requester can tell which
        // alert and which button.
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface alertDialog, int pressedId)
            {
                Intent pressedIntent = new Intent("notification_alert_button_pressed");
                pressedIntent.putExtra("bundle_alert_id", alertId);
                pressedIntent.putExtra("bundle_alert_button_id", pressedId);
                BaseApplication.sendNotification(pressedIntent);
            }
        };

        // Not cancelable, so back and outside touches don't close it; it closes through a button
        // or a dismissal by this handler.
        AlertDialog.Builder builder = new AlertDialog.Builder(_context)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(buttonText, dialogListener);

        if (cancelText != null)
            builder.setNegativeButton(cancelText, dialogListener);

        // An empty help URL counts as none, and no help button is added.
        if (helpUrl != null && helpUrl.length() > 0)
        {
            final String help = helpUrl;
            // The neutral button opens the link, reports the press with which (BUTTON_NEUTRAL)
            // like the other buttons, and then dismisses the dialog itself.
            builder.setNeutralButton(R.string.alert_help_button, new DialogInterface.OnClickListener()
                                                                 {
                                                                    public void onClick(DialogInterface dialog, int which)
                                                                    {
                                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(help));
                                                                        _context.startActivity(intent);

                                                                        Intent pressedIntent = new Intent("notification_alert_button_pressed");
                                                                        pressedIntent.putExtra("bundle_alert_id", alertId);
                                                                        pressedIntent.putExtra("bundle_alert_button_id", which);
                                                                        BaseApplication.sendNotification(pressedIntent);

                                                                        dialog.dismiss();
                                                                    }
                                                                 });
        }

        // Older dialogs are closed before the new one appears; their dismiss listeners then drop
        // them from the list.
        if (dismissPrevious)
            for (AlertDialog d : _alerts)
                d.dismiss();

        // The listener's removal locks this handler, which displayAlert holds until it returns, so
        // the dialog is already in _alerts when the removal runs.
        final AlertDialog shown = builder.show();
        shown.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dismissed)
            {
                synchronized (AlertHandler.this)
                {
                    _alerts.remove(shown);
                }
            }
        });
        _alerts.add(shown);
    }

    /**
     * Opens the general help URL in a viewer and only logs a warning when none is found; unlike
     * displayAlert, an empty string is passed on as a URL.
     */
    public static void handleHelp(Context context)
    {
        String helpUrl = getHelpUrl();
        if (helpUrl != null)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
            context.startActivity(intent);
        }
        else
        {
            Log.w(TAG, "No help URL");
        }
    }

    /**
     * Returns the account setting if present, else the stored preference, else null.
     */
    public static String getHelpUrl()
    {
        String helpUrl = null;
        IMoxiAccount account = MoxiAccount.activeAccount();
        if (account != null)
            helpUrl = account.getSettingValue(ALERT_HELP_KEY);

        if (helpUrl == null)
            helpUrl = MoxiSharedPreferences.getInstance().getString(ALERT_HELP_KEY, null);
        return helpUrl;
    }
}
