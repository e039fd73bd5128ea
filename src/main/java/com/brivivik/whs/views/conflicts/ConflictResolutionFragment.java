/*
 * Shows a dialog for one pending DVR schedule conflict, found by its scheduled action id, and
 * applies the user's pick back to that action. The factory methods store the conflict type and id
 * as arguments. onCreate reads them and fetches the action from the remote DVR, onCreateView fills
 * a header with the conflicting showing and a list of choices, and choose ends the flow. Picking a
 * choice resolves the action, while a null choice (the cancel path) drops its queued messages and
 * restores the recording's backed-up options. In both cases the message queue is resumed, the
 * action is removed from the remote DVR and a ConflictDialogActivity host learns whether it was
 * resolved.
 */
package com.brivivik.whs.views.conflicts;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.views.overlays.adapters.ConflictShowingsListAdapter;

public class ConflictResolutionFragment extends DialogFragment implements IConflictResolutionFragment {

    /**
     * Argument key read in onCreate; protected so subclasses can turn off per-choice cancelling,
     * as SpaceConflictFragment does by storing false.
     */
    protected static final String BUNDLE_CANCEL_SUPPORTED = "CancelSupported";
    protected static final String BUNDLE_SCHEDULED_ACTION_ID = "ScheduledActionId";
    /**
     * Holds a ConflictType; instances built without one of the two factories lack it, which leaves
     * _conflictType at UNDEFINED_TYPE.
     */
    private static final String BUNDLE_FRAGMENT_TYPE = "FragmentType";

    /**
     * Action under resolution, looked up in onCreate; choose sets it to null so any later click
     * returns early.
     */
    protected IDVRScheduleAction _action;
    /**
     * Defaults to true; when false the list adapter gets no cancel listener.
     */
    protected boolean _cancelSupported = true;
    protected ConflictShowingsListAdapter _conflictListAdapter;
    protected ConflictType _conflictType = ConflictType.UNDEFINED_TYPE;
    protected ListView _showingsList;
    protected int _scheduledActionId;

    private BroadcastReceiver _parentalControlsReceiver;

    /**
     * Selects the title text in onCreateView; UNDEFINED_TYPE gives an empty title.
     */
    private enum ConflictType {
        UNDEFINED_TYPE,
        SERIES_TYPE,
        TUNER_TYPE
    }

    /**
     * Optional contract for the host activity; choose passes true only when a choice was applied.
     */
    public interface ConflictDialogActivity {
        public void conflictDismissed(boolean resolved);
    }

    public ConflictResolutionFragment() {
        super();
    }

    public static ConflictResolutionFragment newSeriesInstance(int scheduledActionId) {
        ConflictResolutionFragment frag = new ConflictResolutionFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_FRAGMENT_TYPE, ConflictType.SERIES_TYPE);
        args.putInt(BUNDLE_SCHEDULED_ACTION_ID, scheduledActionId);
        frag.setArguments(args);
        return frag;
    }

    public static ConflictResolutionFragment newTunerInstance(int scheduledActionId) {
        ConflictResolutionFragment frag = new ConflictResolutionFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_FRAGMENT_TYPE, ConflictType.TUNER_TYPE);
        args.putInt(BUNDLE_SCHEDULED_ACTION_ID, scheduledActionId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The conflict animation style is written into the dialog window's attributes before the
        // dialog is returned.
        final WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
        attrs.windowAnimations = R.style.conflictDialogAnimation;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses and outside taps cannot close the dialog, so it ends only through choose or
        // a subclass handler.
        setCancelable(false);
        // Phones get a frameless light theme; other devices get a plain dialog without a title
        // bar.
        if (MoxiDefaults.defaults().isPhone()) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
        else {
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        }

        Bundle args = getArguments();
        // getInt returns 0 when the key is missing, so the arguments must come from a factory for
        // the lookup to find a real action.
        _scheduledActionId = args.getInt(BUNDLE_SCHEDULED_ACTION_ID);
        _action = DVRManager.getInstance().getRemoteDVR().getConflictAction(_scheduledActionId);

        if (args.containsKey(BUNDLE_FRAGMENT_TYPE)) {
            _conflictType = (ConflictType) args.getSerializable(BUNDLE_FRAGMENT_TYPE);
        }
        // Read only when present; otherwise the field default of true stays.
        if (args.containsKey(BUNDLE_CANCEL_SUPPORTED)) {
            _cancelSupported = args.getBoolean(BUNDLE_CANCEL_SUPPORTED, true);
        }
        // Created once here, registered in onResume and unregistered in onPause, so it refreshes
        // the list only while the fragment is resumed.
        _parentalControlsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heedParentalControlsStatus();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayout lets subclasses inflate a different layout while the view ids looked up below
        // stay the same.
        View v = inflater.inflate(getLayout(), container, false);

        TextView titleTv;
        // On phones the title lives in a separate view, which is made visible here.
        if (MoxiDefaults.defaults().isPhone()) {
            titleTv = (TextView) v.findViewById(R.id.fragment_title_phone_tv);
            titleTv.setVisibility(View.VISIBLE);
        }
        else {
            titleTv = (TextView) v.findViewById(R.id.fragment_title_tv);
        }
       
        String title = "";
        // No default branch: for UNDEFINED_TYPE the title stays empty, and SpaceConflictFragment
        // then overwrites it.
        switch (_conflictType) {
            case SERIES_TYPE:
                title = getString(R.string.conflicts_title_series);
                break;
            case TUNER_TYPE:
                title = getString(R.string.conflicts_title_tuner);
                break;
        }
        if (titleTv != null) {
            titleTv.setText(title);
        }

        // A null choice means cancel; the phone button, the showing header and the list rows all
        // go through this one listener.
        final ConflictShowingsListAdapter.CancelOnClickListener cancelOnClick =
            new ConflictShowingsListAdapter.CancelOnClickListener() {
                @Override
                public void onClick(IDVRConflictChoice choice) {
                    choose(choice);
                }
            };

        if (MoxiDefaults.defaults().isPhone()) {
            Button cancelPhone = (Button) v.findViewById(R.id.btn_conflict_cancel_phone);
            cancelPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelOnClick.onClick(null);
                }
            });
            cancelPhone.setVisibility(View.VISIBLE);
        }

        View showingView = v.findViewById(R.id.layout_conflict_showing);
        // The header for the conflicting showing is always given the listener, whatever
        // _cancelSupported says.
        ConflictShowingsListAdapter.populateShowing(getActivity(), showingView, _action.getRecording().getShowing(),
                cancelOnClick, null, false);

        _showingsList = (ListView) v.findViewById(R.id.lv_conflict_showings);
        // Rows get the listener only when cancelling is supported; a SpaceConflictFragment stores
        // false, so its adapter receives null.
        _conflictListAdapter = new ConflictShowingsListAdapter(getActivity(), R.layout.overlay_conflict_list_item,
                _action.getConflict().getChoices(), _cancelSupported ? cancelOnClick : null);
        _showingsList.setAdapter(_conflictListAdapter);

        // Marks the action as shown on the remote DVR once its view is built.
        DVRManager.getInstance().getRemoteDVR().setConflictActionShown(_scheduledActionId);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter notificationFilter = new IntentFilter();
        // Listens for the parental controls status notification so the list rows can be redrawn.
        notificationFilter.addAction("parental_controls_status");
        BaseApplication.registerNotificationReceiver(_parentalControlsReceiver, notificationFilter);
    }

    /**
     * Ends the flow with the given choice, or cancels when choice is null.
     */
    private void choose(IDVRConflictChoice choice) {
        // A second call after the first has cleared _action does nothing.
        if (_action == null) {
            return;
        }
        dismiss();
        IMoxi moxi = _action.getDvr().getMoxi();
        boolean resolved = false;
        if (choice != null) {
            _action.setResolution(choice);
            resolved = true;
        }
        else {
            // Cancel path: queued messages in the action's group are dropped and the recording's
            // options are restored from its backup.
            if (moxi != null) {
                moxi.getMessageQueue().cancelMessagesInGroup(_action.getActionGroup());
            }

            _action.getRecording().restoreOptionsFromBackup();
        }
        // Runs for both outcomes, so the message queue resumes whether the conflict was resolved
        // or cancelled.
        if (moxi != null) {
            moxi.getMessageQueue().setSuspended(false);
        }

        _action = null;

        // The pending action is removed from the remote DVR only after its outcome has been
        // applied.
        DVRManager.getInstance().getRemoteDVR().removeConflictAction(_scheduledActionId);

        // Hosts that do not implement ConflictDialogActivity get no callback.
        if (getActivity() instanceof ConflictDialogActivity) {
            ((ConflictDialogActivity) getActivity()).conflictDismissed(resolved);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        BaseApplication.unregisterNotificationReceiver(_parentalControlsReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        _parentalControlsReceiver = null;
    }

    /**
     * Redraws the choice rows for the current parental controls status; relies on onCreateView
     * having built the adapter.
     */
    private void heedParentalControlsStatus() {
        _conflictListAdapter.notifyDataSetChanged();
    }

    /**
     * Layout inflated by onCreateView; SpaceConflictFragment overrides it.
     */
    @Override
    public int getLayout() {
        return R.layout.fragment_choice_conflict_overlay;
    }
}
