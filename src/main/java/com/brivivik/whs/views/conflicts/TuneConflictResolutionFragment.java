/*
 * Shows a dialog, which back presses cannot close, when tuning to a showing collides with
 * recordings in progress, and lets the user cancel one of them. onCreate builds a tuner conflict
 * from the guide's details for the showing, with one choice per in-progress recording.
 * onCreateView shows the showing and those choices, or closes at once through choose(null) when
 * there are none. choose cancels the chosen recording, resumes the message queue, broadcasts
 * tune_conflict_update with whether to retune, and tells an OverlayActivity host. The static
 * isVisible flag, set when the dialog is created and cleared on dismiss, lets callers avoid
 * opening a second one.
 */
package com.brivivik.whs.views.conflicts;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRConflict;
import com.brivivik.whs.model.dvr.recordings.IDVRConflict;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.views.overlays.adapters.ConflictShowingsListAdapter;

import java.util.List;

public class TuneConflictResolutionFragment extends DialogFragment {

    protected static final String BUNDLE_SHOWING_CONFLICT_ID = "ShowingConflictId";
    /**
     * Shared by all instances; true from onCreateDialog until onDismiss.
     */
    public static boolean isVisible = false;

    /**
     * Set to true in onCreate, so the list always gets the cancel listener.
     */
    protected boolean _cancelSupported;
    /**
     * Null when no recording was in progress; choose also clears it.
     */
    protected DVRConflict _conflict;
    protected ConflictShowingsListAdapter _conflictListAdapter;
    protected ListView _showingsList;

    /**
     * DVR manager captured in onCreate and used by setupConflict and choose.
     */
    private IDVRManager _dvr;
    private BroadcastReceiver _parentalControlsReceiver;

    public interface ConflictDialogActivity {
        public void conflictDismissed(boolean resolved);
    }

    public TuneConflictResolutionFragment() {
        super();
    }

    /**
     * The id is looked up as a showing in the guide, not as a scheduled action.
     */
    public static TuneConflictResolutionFragment newTunerInstance(int showingConflictId) {
        TuneConflictResolutionFragment frag = new TuneConflictResolutionFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_SHOWING_CONFLICT_ID, showingConflictId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
        attrs.windowAnimations = R.style.conflictDialogAnimation;
        // The flag turns true only once the dialog is built, not when show is called.
        isVisible = true;
        return dialog;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses and outside taps do not close it; it ends through choose.
        setCancelable(false);
        _cancelSupported = true;

        if (MoxiDefaults.defaults().isPhone()) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
        else {
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        }

        _dvr = DVRManager.getInstance();
        Bundle args = getArguments();
        // setupConflict creates _conflict only when at least one recording is in progress;
        // otherwise onCreateView closes the dialog as if cancelled.
        setupConflict(args.getInt(TuneConflictResolutionFragment.BUNDLE_SHOWING_CONFLICT_ID));

        _parentalControlsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heedParentalControlsStatus();
            }
        };
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the generic choice layout, with a fixed tuner title.
        View v = inflater.inflate(R.layout.fragment_choice_conflict_overlay, container, false);

        TextView titleTv;
        if (MoxiDefaults.defaults().isPhone()) {
            titleTv = (TextView) v.findViewById(R.id.fragment_title_phone_tv);
            titleTv.setVisibility(View.VISIBLE);
        }
        else {
            titleTv = (TextView) v.findViewById(R.id.fragment_title_tv);
        }

        String title = getString(R.string.conflicts_title_tuner);
        if (titleTv != null) {
            titleTv.setText(title);
        }

        // A null choice means cancel: nothing is cancelled and no retune is requested.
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

        // With nothing to choose between, the dialog closes with no retune and the unfilled view
        // is returned.
        if (_conflict == null) {
            choose(null);
            return v;
        }

        View showingView = v.findViewById(R.id.layout_conflict_showing);
        ConflictShowingsListAdapter.populateShowing(getActivity(), showingView, _conflict.getShowing(),
                cancelOnClick, null, false);

        _showingsList = (ListView) v.findViewById(R.id.lv_conflict_showings);
        _conflictListAdapter =
                new ConflictShowingsListAdapter(getActivity(), R.layout.overlay_conflict_list_item,
                        _conflict.getChoices(), _cancelSupported ? cancelOnClick : null);
        _showingsList.setAdapter(_conflictListAdapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction("parental_controls_status");
        BaseApplication.registerNotificationReceiver(_parentalControlsReceiver, notificationFilter);
    }

    /**
     * Closes the dialog and reports the outcome, for a user pick, a cancel, or the no-conflict
     * case from onCreateView.
     */
    private void choose(IDVRConflictChoice choice) {
        dismiss();

        IMoxi moxi = _dvr.getMoxi();
        boolean conflictRecTuned = false;

        // Each choice holds one showing, the in-progress recording added in setupConflict, so
        // get(0) is the recording to cancel. Picking the second of two choices cancels the second
        // recording, and a retune is flagged only if cancelRecording returns true.
        if ((choice != null) && _dvr.cancelRecording((IDVRRecording) choice.getShowings().get(0))) {
            // Retuning only necessary if cancellation was successfully
            // executed.
            conflictRecTuned = true;
        }

        // Resumes the message queue whatever the outcome.
        if (moxi != null) {
            moxi.getMessageQueue().setSuspended(false);
        }

        _conflict = null;

        // Notify listeners whether the channel should be retuned.
        Intent intent = new Intent("tune_conflict_update");
        intent.putExtra("retune_channel", conflictRecTuned);
        BaseApplication.sendNotification(intent);

        // Hosts other than OverlayActivity learn the outcome only from the broadcast.
        if (getActivity() instanceof OverlayActivity) {
            ((OverlayActivity) getActivity()).conflictDismissed(conflictRecTuned);
        }
    }

    /**
     * Builds one choice per in-progress recording. With recordings A and B, the choices get A's
     * and B's identities and each choice's showing list holds its own recording; with none,
     * _conflict stays null.
     */
    private void setupConflict(int showingId) {
        List<IDVRRecording> conflictingRecordings = _dvr.getInProgressRecordings();
        if (conflictingRecordings.size() > 0) {
            _conflict =
                    new DVRConflict(IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_TUNER,
                            GuideManager.getInstance().getShowingDetails(showingId));
            for (IDVRRecording recording : conflictingRecordings) {
                _conflict.addChoice(recording.getIdentity());
                // The choice just added is last in the list, so it receives this recording as its
                // showing.
                _conflict.getChoices().get(_conflict.getChoices().size() - 1)
                        .addShowing(recording);
            }
        }
    }

    private void heedParentalControlsStatus() {
        // Null when onCreateView returned early because there was no conflict.
        if (_conflictListAdapter != null) {
            _conflictListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the flag on every dismissal, including the one in choose.
     */
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        isVisible = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        BaseApplication.unregisterNotificationReceiver(_parentalControlsReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _parentalControlsReceiver = null;
    }
}
