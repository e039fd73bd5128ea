/*
 * Turns DVR conflict notifications into dialogs, or into alerts and cleanup when no dialog
 * applies. As a broadcast receiver tied to one activity, it passes each received intent, and each
 * unshown conflict action found by handleMissedConflicts, to heedDVRConflict as extras carrying
 * scheduled_action_id. That method picks a dialog by conflict status and shows it with the
 * activity's fragment manager. Otherwise it drops the action's queued messages, removes the action
 * and resumes the message queue. handleTuneConflict separately opens a
 * TuneConflictResolutionFragment unless one is already visible.
 */
package com.brivivik.whs.views.conflicts;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRConflict;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.dvr.remote.IRemoteDVR;

public class ConflictResolverService extends BroadcastReceiver implements IConflictResolverService {
    
    private static final String TAG = ConflictResolverService.class.getSimpleName(); 

    /**
     * Host whose fragment manager shows every dialog started here.
     */
    private Activity _activity;

    public ConflictResolverService(Activity activity) {
        _activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG,"onReceive: " + intent.getAction());
        // The extras must carry scheduled_action_id, the same key handleMissedConflicts uses.
        heedDVRConflict(intent.getExtras());
    }

    public void handleMissedConflicts() {
        IRemoteDVR remoteDVR = DVRManager.getInstance().getRemoteDVR();
        if (remoteDVR == null) {
            return;
        }

        // Each id gets a fresh Bundle shaped like a received intent's extras, so both paths share
        // heedDVRConflict.
        for (Integer id : remoteDVR.getUnshownConflictActions()) {
            Bundle extras = new Bundle();
            extras.putInt("scheduled_action_id", id);
            heedDVRConflict(extras);
        }
    }
    
    public void handleTuneConflict(String showingConflictId) {
        // The static flag keeps a second tune-conflict dialog from stacking on one already
        // showing.
        if (!TuneConflictResolutionFragment.isVisible) {
            // The id must be decimal text; otherwise Integer.valueOf throws NumberFormatException,
            // which is not caught here.
            int conflictId = Integer.valueOf(showingConflictId);
            TuneConflictResolutionFragment frag =
                    TuneConflictResolutionFragment.newTunerInstance(conflictId);
            if (frag != null) {
                // If show throws, the failure is logged and no dialog appears.
                try {
                    frag.show(_activity.getFragmentManager(), "dialog");
                }
                catch (Exception ex) {
                    Log.w(TAG, "handleTuneConflict()" + ex.getMessage());
                }
            }
        }
    }

    private void heedDVRConflict(Bundle extras) {
        IRemoteDVR remoteDVR = DVRManager.getInstance().getRemoteDVR();

        int scheduledActionId = extras.getInt("scheduled_action_id");
        IDVRScheduleAction action = remoteDVR.getConflictAction(scheduledActionId);
        // The conflict is cleaned before its status is read below.
        action.getConflict().clean();

        // Stays true only in the space-with-room and unknown branches, which then undo the
        // action's changes at the end.
        boolean revert = true;

        DialogFragment dialog = null;
        // Tuner and series statuses share ConflictResolutionFragment, space gets
        // SpaceConflictFragment, and any other status leaves dialog null.
        switch (action.getConflict().getStatus()) {
            case DVR_CONFLICT_STATUS_TUNER:
                dialog = ConflictResolutionFragment.newTunerInstance(scheduledActionId);
                break;
            case DVR_CONFLICT_STATUS_SERIES:
                dialog = ConflictResolutionFragment.newSeriesInstance(scheduledActionId);
                break;
            case DVR_CONFLICT_STATUS_SPACE:
                dialog = SpaceConflictFragment.newInstance(scheduledActionId);
                break;
            default:
                break;
        }

        IMoxi moxi = action.getDvr().getMoxi();
        // makeRoom runs only for space conflicts. With status SPACE, a true result alerts, cleans
        // up and still reverts, while a false result falls through to the dialog branch.
        if (action.getConflict().getStatus() == IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_SPACE
                && action.makeRoom()) {
            MoxiSharedPreferences.displayAlert("alert_dvr_space_error", null,
                    action.getRecording().getProgram().getTitle());

            if (moxi != null) {
                moxi.getMessageQueue().cancelMessagesInGroup(action.getActionGroup());
            }
            remoteDVR.removeConflictAction(scheduledActionId);
            if (moxi != null) {
                moxi.getMessageQueue().setSuspended(false);
            }
        }
        else if (dialog != null) {
            try {
                dialog.show(_activity.getFragmentManager(), "dialog");
            }
            catch (Exception ex) {
                Log.w(TAG, "heedDVRConflict " + ex.getMessage());
            }
            // Set even when show threw, so the action stays pending instead of being reverted.
            revert = false;
        }
        else if (action.getConflict().getStatus() == IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_DUPLICATE) {
            // Duplicates refresh the DVR and are not reverted.
            action.getDvr().refresh();

            MoxiSharedPreferences.displayAlert("alert_duplicate_conflict", null,
                    action.getRecording().getProgram().getTitle());
            if (moxi != null) {
                moxi.getMessageQueue().cancelMessagesInGroup(action.getActionGroup());
                moxi.getMessageQueue().setSuspended(false);
            }
            remoteDVR.removeConflictAction(scheduledActionId);

            revert = false;
        }
        else {
            MoxiSharedPreferences.displayAlert("alert_unknown_conflict", null,
                    action.getRecording().getProgram().getTitle());
            if (moxi != null) {
                moxi.getMessageQueue().cancelMessagesInGroup(action.getActionGroup());
            }
            remoteDVR.removeConflictAction(scheduledActionId);
            if (moxi != null) {
                moxi.getMessageQueue().setSuspended(false);
            }
        }

        // Restores the recording's backed-up options, reverts the action and broadcasts
        // dvr_update.
        if (revert) {
            action.getRecording().restoreOptionsFromBackup();
            action.revert();
            BaseApplication.sendNotification(new Intent("dvr_update"));
        }
    }
}
