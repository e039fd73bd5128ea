/*
 * Routes broadcasts about guide data to the single GuideLoaderManager instance. The receiver
 * subscribes itself to six actions as soon as it is built, and onReceive then matches the action
 * string and calls the matching handler. Lineup, DVR and account activation updates are passed on
 * only when the EPG database already exists; load-complete, deauthorize and parental-control
 * events are always passed on.
 */
package com.brivivik.whs.views.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;

/**
 * This class handles broadcast events that affect the EPG data managed by the GuideLoaderManager
 */
public class GuideLoaderManagerReceiver extends BroadcastReceiver {

    private static final String TAG = GuideLoaderManagerReceiver.class.getSimpleName();

    /**
     * @constructor creates the Receiver and registers to events relevant to EPG data loading
     */
    public GuideLoaderManagerReceiver() {
        // Each action added here needs a matching branch in onReceive, or the broadcast is
        // received and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("epg_load_complete");
        filter.addAction("moxi_lineup_update");
        filter.addAction("dvr_update");
        filter.addAction("account.deauthorize");
        filter.addAction("account.activate");
        filter.addAction("parental_controls_status");
        BaseApplication.registerNotificationReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: " + intent.getAction());
        // Actions are compared one at a time, so at most one handler runs for each broadcast.
        if (intent.getAction().equals("epg_load_complete")) {
            GuideLoaderManager.getInstance().handleLoadComplete();
        } else if (intent.getAction().equals("moxi_lineup_update")) {
            // only update when the EPG database exists
            if (SQLiteManagerFactory.getSQLiteManager().exists(ISQLiteManager.DatabaseSelector.DatabaseEPG)) {
                GuideLoaderManager.getInstance().handleMoxiLinupUpdate();
            }
        } else if (intent.getAction().equals("dvr_update")) {
            // As with the lineup update, a DVR change is skipped when no EPG database exists.
            if (SQLiteManagerFactory.getSQLiteManager().exists(ISQLiteManager.DatabaseSelector.DatabaseEPG)) {
                GuideLoaderManager.getInstance().handleDvrUpdate();
            }
        } else if (intent.getAction().equals("account.deauthorize")) {
            // Deauthorization is forwarded without the database check, so it still reaches the
            // manager when no EPG data has been stored.
            GuideLoaderManager.getInstance().handleAccountDeautorize();
        } else if (intent.getAction().equals("account.activate")) {
            if (SQLiteManagerFactory.getSQLiteManager().exists(ISQLiteManager.DatabaseSelector.DatabaseEPG)) {
                GuideLoaderManager.getInstance().handleAccountActivate();
            }
        } else if (intent.getAction().equals("parental_controls_status")) {
            // Parental-control changes are also forwarded without checking the database.
            GuideLoaderManager.getInstance().handleParentalControlsStatus();
        }
    }
}
