/*
 * Shows PlayerFragment as the content and switches the window between mini and fullscreen display
 * with orientation: landscape sets the fullscreen flag, and portrait forces non-fullscreen.
 * onCreate picks the starting mode from the current orientation, and onConfigurationChanged and
 * HandleVideoSizeChangedEvent go through setViews, which records the mode in a static field. A
 * receiver registered in onResume turns "tune_conflict_update" broadcasts into conflictDismissed,
 * which either finishes the player or asks the fragment to retune. The public string constants are
 * keys for extras that OverlayActivity puts in its result intent.
 */
package com.brivivik.whs.app;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.conflicts.ConflictResolutionFragment;
import com.brivivik.whs.views.parentalcontrols.PINEntryDialog;
import com.brivivik.whs.views.player.PlayerFragment;

/**
 * This is the player activity.  It hosts the player fragment and switches between mini and fullscreen
 * display with the orientation.
 */
public class PlayerActivity extends BaseActivity implements ConflictResolutionFragment.ConflictDialogActivity,
        ParentalControls.ParentalControlsPINEntryDialogHandler {

    private static final String TAG = BaseActivity.class.getSimpleName();

    MoxiSharedPreferences _prefs;

    /**
     * Mirrors the last mode applied by setViews: true for FULLSCREEN, false for MINI.
     */
    private boolean                  _isFullScreen = false;
    private BroadcastReceiver       _tuneUpdateReceiver;
    public static final String ACTION_VIEW_RECORDING = "action_view_recording";
    public static final String ACTION_VIEW_SHOWING   = "action_view_showing";
    public static final String ACTION_VIEW_VOD       = "action_view_vod";
    public static final String SHOW_BOTTOM_BAR       = "show_player_bottom_bar";
    public static final String SELECTED_LANGUAGE_INTENT = "OverlayActivitySelectedLenguage";
    public static final String FLAG_CLOSE_INTENT = "OverlayActivityClose";
    public static final String FLAG_DATA_EAS = "EASeventData";
    public static final String FLAG_TYPE_EAS = "EASeventType";


    public enum eDisplayType{
        MINI,
        FULLSCREEN
    }

    /**
     * Static, so it is shared by all instances; onCreate sets it again from the orientation each
     * time.
     */
    private static eDisplayType mDisplayType = eDisplayType.MINI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Make sure that we are logged in
        if (MoxiAccount.activeAccount() == null) {
            startLogin();
            return;
        }

        _prefs = MoxiSharedPreferences.getInstance();

        setContentView(R.layout.player_layout);
        // This adds the player fragment to the content frame.
        addContentFragment(new PlayerFragment(), false);
        getActionBar().hide();
        // Any orientation other than landscape, including undefined, starts in MINI.
        if (PlayerActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDisplayType = eDisplayType.FULLSCREEN;
        }
        else {
            mDisplayType = eDisplayType.MINI;
        }
        setViews(mDisplayType);



        // Reacts only to "tune_conflict_update". A missing "retune_channel" extra reads as false,
        // which finishes the player.
        _tuneUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("tune_conflict_update")) {

                    conflictDismissed(intent.getExtras().getBoolean("retune_channel"));
                }
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.v(TAG, "onConfigurationChanged=" + newConfig.orientation);
        // Only landscape and portrait change the mode; any other value leaves the current window
        // flags in place.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setViews(eDisplayType.FULLSCREEN);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setViews(eDisplayType.MINI);
        }
        super.onConfigurationChanged(newConfig);
    }

    public void HandleVideoSizeChangedEvent()
    {
        Log.i(TAG, "HandleVideoSizeChangedEvent mbFullScreen=" + _isFullScreen + " mDisplayType=" + mDisplayType);

        // Reapplies the window flags for the mode that was last set.
        setViews(mDisplayType);
    }

    private boolean setViews(eDisplayType type) {
        Window w = getWindow();

        // Every call resets the requested orientation to full sensor, so rotation keeps driving
        // the switch between modes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        // set some common params for the different layouts here
        switch (type) {
            case MINI:

                // Each case sets one flag and clears the other, so FLAG_FULLSCREEN and
                // FLAG_FORCE_NOT_FULLSCREEN are never set together.
                w.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                _isFullScreen = false;
                break;
            case FULLSCREEN:

                w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                _isFullScreen = true;
                break;
            default:
                Log.e(TAG, "Unknown option="+type);
                break;
        }
        // Stored even when the default branch runs.
        mDisplayType = type;
        return true;
    }

    @Override
    public void conflictDismissed(boolean retuneChannel) {

        // Acts only when the content fragment is a PlayerFragment. A false retune closes the
        // player, and a true one flags the fragment to tune again.
        Fragment fragment = getContentFragment();

        if(fragment != null && fragment instanceof PlayerFragment) {

            if(!retuneChannel){
                finish();
            }else{
                ((PlayerFragment)fragment).setReTune(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("tune_conflict_update");
        // Registered here but only unregistered in onDestroy, after which the field is nulled.
        BaseApplication.registerNotificationReceiver(_tuneUpdateReceiver, filter);

        // Listen for the PIN entry dialog
        ParentalControls.getInstance().setDialogHandler(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop listening for the PIN entry dialog
        ParentalControls.getInstance().setDialogHandler(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_tuneUpdateReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_tuneUpdateReceiver);
            _tuneUpdateReceiver = null;
        }

    }
    

    @Override
    public void onShowPinEntryDialog() {
        PINEntryDialog.newInstance().show(getFragmentManager(), "pin_entry_dialog");
    }

    @Override
    public void onShowPinEntryDialog(int dialogTextResourceId) {
        PINEntryDialog.newInstance(dialogTextResourceId).show(getFragmentManager(), "pin_entry_dialog");
    }
}
