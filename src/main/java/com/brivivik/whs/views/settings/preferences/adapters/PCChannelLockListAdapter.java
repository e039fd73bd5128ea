/*
 * Binds a cursor of station channels to rows that show a logo, number, name and lock state. Each
 * row's lock is the channel's stored blocked flag flipped by a pending change in _changedStates,
 * indexed by cursor position. Tapping a row toggles that pending change and redraws the lock and
 * name color. setChangedStates must supply a list with an entry for every cursor row before any
 * bind.
 */
package com.brivivik.whs.views.settings.preferences.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.img.StationIconRequestProvider;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.widgets.StationImage;

import java.util.List;

public class PCChannelLockListAdapter extends CursorAdapter {

    /**
     * The title's default color from the inflated layout, used for the names of unlocked rows.
     */
    private int _defaultTextColor;
    private LayoutInflater _inflater;
    /**
     * True at a position means the user flipped that channel's lock away from its stored blocked
     * value.
     */
    private List<Boolean> _changedStates;

    private class ViewHolder {
        StationImage _stationLogo;
        TextView _stationNumber;
        TextView _stationName;
        ImageView _stationLock;
    }

    public PCChannelLockListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);

        _inflater = LayoutInflater.from(context);
    }

    public void setChangedStates(List<Boolean> changedList) {
        _changedStates = changedList;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A new StationChannel is made per bind, so the click listener keeps this row's channel
        // even after the cursor moves.
        final IStationChannel stationChannel = new StationChannel();
        stationChannel.bind(cursor);

        final ViewHolder viewHolder = (ViewHolder)view.getTag();

        String logoId = StationIconRequestProvider.getStationIconId(
                stationChannel.getTmsidString(),
                String.valueOf(stationChannel.getMajorChannelNumber()));

        viewHolder._stationLogo.setStationId(logoId);

        viewHolder._stationNumber.setText(Integer.toString(stationChannel.getMajorChannelNumber()));
        viewHolder._stationName.setText(stationChannel.getName());

        // Read now because the cursor moves on to other rows after binding, while the listener
        // needs this row's index.
        final int position = cursor.getPosition();

        // The shown lock is blocked XOR changed. For example, a blocked channel with a pending
        // change true appears unlocked.
        updateLockStatusImage(viewHolder._stationLock, viewHolder._stationName,
                stationChannel.isBlocked() != _changedStates.get(position));

        // Set on every bind, so a recycled row toggles the entry for its current position, not an
        // earlier one.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _changedStates.set(position, !_changedStates.get(position));

                updateLockStatusImage(viewHolder._stationLock, viewHolder._stationName,
                        stationChannel.isBlocked() != _changedStates.get(position));
            }
        });
    }

    private void updateLockStatusImage(ImageView stationLock, TextView stationName, boolean isLocked){
        // Locked rows get a tinted lock icon and a brand-colored name. Unlocked rows go back to
        // the default text color.
        ColorImageHelper.colorize(stationLock.getDrawable(), isLocked);
        stationName.setTextColor(isLocked ? BaseApplication.getBrandColor() : _defaultTextColor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View convertView = _inflater.inflate(R.layout.pc_channel_lock_item, parent, false);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder._stationLogo = (StationImage) convertView.findViewById(R.id.station_logo_iv);
        viewHolder._stationNumber  = (TextView) convertView.findViewById(R.id.station_number_tv);
        viewHolder._stationName  = (TextView) convertView.findViewById(R.id.station_title_tv);
        viewHolder._stationLock  = (ImageView) convertView.findViewById(R.id.station_lock_iv);

        // Captured from a freshly inflated title before any brand color is applied, so it holds
        // the layout's own color.
        _defaultTextColor = viewHolder._stationName.getTextColors().getDefaultColor();

        convertView.setTag(viewHolder);

        return convertView;
    }

}
