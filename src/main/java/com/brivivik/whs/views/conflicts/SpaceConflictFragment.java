/*
 * Adapts the conflict dialog to a lack of recording space. Its factory stores the action id, turns
 * off per-choice cancelling and sets no conflict type, so the base view is built with an empty
 * title that this class replaces. It then shows a notice and a make-room button whose handler
 * resolves the action by making room and resumes the message queue.
 */
package com.brivivik.whs.views.conflicts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.account.IMoxi;

public class SpaceConflictFragment extends ConflictResolutionFragment implements
        ISpaceConflictFragment {

    public SpaceConflictFragment() {
        super();
    }

    public static SpaceConflictFragment newInstance(int scheduledActionId) {
        Bundle args = new Bundle();
        args.putInt(ConflictResolutionFragment.BUNDLE_SCHEDULED_ACTION_ID,
                scheduledActionId);
        // The base adapter then receives a null listener, so list rows offer no cancel.
        args.putBoolean(ConflictResolutionFragment.BUNDLE_CANCEL_SUPPORTED, false);

        SpaceConflictFragment frag = new SpaceConflictFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The base class inflates getLayout(), here the space layout, and wires the header, the
        // list and the phone cancel button.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        TextView titleTv;
        if (MoxiDefaults.defaults().isPhone()) {
            titleTv = (TextView) v.findViewById(R.id.fragment_title_phone_tv);
            titleTv.setVisibility(View.VISIBLE);
        }
        else {
            titleTv = (TextView) v.findViewById(R.id.fragment_title_tv);
        }

        // Replaces the empty title set by the base class, since this fragment stores no conflict
        // type.
        String title = getString(R.string.conflicts_title_space);
        if (titleTv != null) {
            titleTv.setText(title);
        }

        TextView noticeTv = (TextView) v.findViewById(R.id.tv_shows_not_recorded);
        noticeTv.setVisibility(View.VISIBLE);

        Button makeRoomBtn = (Button) v.findViewById(R.id.btn_conflict_make_room);
        makeRoomBtn.setVisibility(View.VISIBLE);
        makeRoomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMakeRoom();
            }
        });

        return v;
    }

    /**
     * Has the same _action null guard as choose, so the button acts once. It resolves through
     * resolveMakingRoom instead of setResolution and clears _action afterwards.
     */
    private void handleMakeRoom() {
        if (_action == null) {
            return;
        }
        dismiss();
        _action.resolveMakingRoom();

        IMoxi moxi = _action.getDvr().getMoxi();
        if (moxi != null) {
            moxi.getMessageQueue().setSuspended(false);
        }
        _action = null;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_space_conflict_overlay;
    }
}
