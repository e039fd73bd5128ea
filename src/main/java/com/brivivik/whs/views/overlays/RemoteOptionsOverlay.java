/*
 * Options overlay that shows which media player (IMoxi) of the active account is current and lets
 * the user switch to another one. initMpSelectionView builds parallel name and value lists and
 * finds the active player's index. It also tags the row view with the adapter and title and
 * registers this class as the row's click listener. A row click stamps the current position on the
 * view and defers to the base class. An item click from the players adapter activates the chosen
 * player and dismisses the options. On phones a trackpad help button swaps in TrackpadHelpOverlay.
 */
package com.brivivik.whs.views.overlays;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.adapters.OptionsArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class RemoteOptionsOverlay extends BaseOptionsOverlay implements ITrackableView {

    private View _mpView;
    /**
     * _mpNames and _mpValues are parallel lists: index i in both refers to the same player, and
     * _mpSelectedPos indexes both.
     */
    private List<String> _mpNames;
    private List<IMoxi> _mpValues;
    private int _mpSelectedPos = 0;
    private TextView _mpSelection;
    private OptionsArrayAdapter _mpAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initMpSelectionView(v);

        // Setup the Trackpad Appearance and Action
        View trackpadHelpButton = v.findViewById(R.id.trackpad_gesture_help);
        // The help button is shown only on phones; elsewhere it is gone.
        trackpadHelpButton.setVisibility(MoxiDefaults.defaults().isPhone()
                                                 ? View.VISIBLE
                                                 : View.GONE);
        trackpadHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity bAct = (BaseActivity) getActivity();
                bAct.replaceOptionsFragment(new TrackpadHelpOverlay());
            }
        });

        return v;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_remote_options;
    }

    private String getMpName(int position) {
        return _mpNames.get(position);
    }

    @Override
    public String getOverlayTitle() {
        return getString(R.string.remote_options_title);
    }

    @Override
    public void onClick(View view) {
        // Records the current player index on the row view under options_list_selected_pos_tag
        // just before the base class handles the click.
        if (view.getId() == _mpView.getId()) {
            view.setTag(R.id.options_list_selected_pos_tag, _mpSelectedPos);
        }
        super.onClick(view);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only clicks coming from the players adapter change the player; every item click still
        // reaches super.onItemClick afterwards.
        if (adapterView.getAdapter() == _mpAdapter) {
            // Select the selected media player
            _mpSelectedPos = position;
            // Set the text view
            _mpSelection.setText(getMpName(position));
            // Activate!
            _mpValues.get(position).activate();

            // Dismiss, successful.
            dismissOptions();
        }
        super.onItemClick(adapterView, view, position, id);

    }

    private void initMpSelectionView(View v) {
        _mpValues = MoxiAccount.activeAccount().getSortedHeadedMoxis();
        _mpNames = new ArrayList<String>(_mpValues.size());
        // Get the names of the Moxis to display
        for (int i = 0; i < _mpValues.size(); i++) {
            IMoxi moxi = _mpValues.get(i);
            String name = moxi.getNickname();
            _mpNames.add(name);
            // If several players report active, the last one wins; if none does, the position
            // keeps its current value, which is 0 on a new instance.
            if (moxi.isActive()) {
                _mpSelectedPos = i;
            }
        }

        _mpAdapter = new OptionsArrayAdapter(getActivity(),
                                             android.R.layout.simple_spinner_item,
                                             _mpNames);
        _mpView = v.findViewById(R.id.ll_tv_media_players);
        _mpSelection = (TextView) v.findViewById(R.id.current_media_player);
        _mpSelection.setTextColor(BaseApplication.getBrandColor());
        _mpSelection.setText(getMpName(_mpSelectedPos));
        // Adapter and title are stored as tags on the row, alongside the position tag that onClick
        // adds.
        _mpView.setTag(R.id.options_adapter_tag, _mpAdapter);
        _mpView.setTag(R.id.options_title_tag,
                       getActivity().getResources().getString(R.string.media_player_name));
        _mpView.setOnClickListener(this);
    }

    @Override
    public String getTrackerIdentity() {
        return "remote.header.options";
    }

}
