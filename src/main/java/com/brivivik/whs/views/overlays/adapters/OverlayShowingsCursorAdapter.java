/*
 * Base adapter that turns cursor rows into showing rows for overlays. newView inflates the
 * subclass's layout and caches the station logo, station layout, date and time views. bindView
 * reads each row into a new Showing and hands it to bindViewContents. That method fills the shared
 * showing fields and shows either a VOD icon or a station logo. It applies a parental lock,
 * computed from ratings for VOD and taken from the showing otherwise, then tags the view with its
 * asset type and showing id. Subclasses supply the layout and can react to logo taps.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.img.StationIconRequestProvider;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.utils.showings.ShowingContent;
import com.brivivik.whs.widgets.StationImage;

public abstract class OverlayShowingsCursorAdapter extends CursorAdapter {
    private static final String TAG = OverlayShowingsCursorAdapter.class.getSimpleName();

    private LayoutInflater _inflater;
    /**
     * Subclasses set these; _showStationLogo decides whether the logo is bound, and
     * _stationLogoClickable decides whether a non-VOD logo gets a click listener.
     */
    protected boolean _stationLogoClickable = true;
    protected boolean _showStationLogo = true;
    protected boolean _showEpisodeTitle = false;

    public OverlayShowingsCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        _inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if(LogManager.isDebug()) {
            Log.d(TAG, "bindView " + cursor.getPosition());
        }
        // A fresh Showing is filled from the cursor's current row on each bind.
        IShowing showing = new Showing();
        showing.bind(cursor);

        bindViewContents(view, context, showing, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if(LogManager.isDebug()) {
            Log.d(TAG, "newView " + cursor.getPosition());
        }
        // Inflated with attachToRoot false; the row is returned for the list to attach.
        View v = _inflater.inflate(getItemLayout(), parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder._stationLogo   = (StationImage)v.findViewById(R.id.overlay_airings_station_logo_iv);
        viewHolder._stationLayout = (LinearLayout)v.findViewById(R.id.overlay_airings_station_layout);
        viewHolder._date          = (TextView)    v.findViewById(R.id.overlay_airings_date_tv);
        viewHolder._time          = (TextView)    v.findViewById(R.id.overlay_airings_time_tv);

        v.setTag(R.id.view_holder, viewHolder);
        return(v);
    }

    /**
     * Row layout resource; bindViewContents relies on the station layout, date and time views
     * looked up in newView.
     */
    abstract protected int getItemLayout();
    /**
     * Receives the station stored in the tapped logo layout's tag; does nothing unless overridden.
     */
    protected void onStationLogoClicked(IStationBase station) {}

    protected void bindViewContents(View v, Context context, IShowingBase showing, Cursor cursor) {
        ShowingContent.ShowingItemWrapper item = ShowingContent.populateShowing(context, v, showing);

        ViewHolder viewHolder = (ViewHolder) v.getTag(R.id.view_holder);
        // Only the value VOD is treated specially below; any other type gets the station-logo and
        // showing-lock path.
        String asset_type = ColumnHelper.getCursorString(cursor, "_type", "");

        if (_showStationLogo) {
            StationImage curStationLogo = viewHolder._stationLogo;
            if (asset_type.equals("VOD")) {
                // VOD rows show a fixed icon and clear the station tag and the listener, which a
                // recycled row may still carry from an earlier station row.
                curStationLogo.setImageResource(R.drawable.tab_vod_off);
                viewHolder._stationLayout.setTag(R.id.station_id, null);
                viewHolder._stationLayout.setOnClickListener(null);
                curStationLogo.setClickable(false);
            } else {
                String stationTmsId = showing.getStation().getTmsidString();
                String majorChannel = String.valueOf(showing.getStation().getMajorChannelNumber());
                // The icon id combines the station's tmsid string with its major channel number as
                // text, for example "7" for channel 7.
                curStationLogo.setStationId(StationIconRequestProvider.getStationIconId(stationTmsId, majorChannel));
                if (true == _stationLogoClickable) {
                    LinearLayout stationLogoLayout = viewHolder._stationLayout;
                    // The station is read back from the tag at click time, so the listener acts on
                    // the station this row was last bound to.
                    stationLogoLayout.setTag(R.id.station_id, showing.getStation());
                    stationLogoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            IStationBase station = (IStationBase) view.getTag(R.id.station_id);
                            onStationLogoClicked(station);
                        }
                    });
                }
            }
        }

        ParentalControls.EPCLockType lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
        if ("VOD".equals(asset_type)) {
            // For VOD, the lock comes from the program's MPAA rating and the TV rating. The date
            // view then shows the asset_year column and the time view is cleared.
            int rating             = showing.getProgram().getMpaaRating();
            int tvRating           = showing.getTvRating();
            String assetYear = ColumnHelper.getCursorString(cursor, "asset_year", "");

            lockType = ParentalControls.getInstance().getLockTypeBasedOn(rating, tvRating);
            item.date  = (TextView)v.findViewById(R.id.overlay_airings_date_tv);
            item.time = (TextView)v.findViewById(R.id.overlay_airings_time_tv);

            viewHolder._time.setText("");
            viewHolder._date.setText(assetYear);
        } else {
            lockType = showing.getLockType();
        }

        // The lock status is applied after both branches, so every row gets it, whatever its asset
        // type.
        ShowingContent.setParentalLockStatus(v, item, lockType);

        String showingId = showing.getIdentity();

        // DVR recordings carry the identity of their underlying showing.
        if(showing instanceof DVRShowRecording) {
            DVRShowRecording recording = (DVRShowRecording)showing;
            IShowingBase s = recording.getShowing();
            showingId = s.getIdentity();
        }

        // If there is no identity, take it from the cursor.
        if(null == showingId) {
            showingId = ColumnHelper.getCursorString(cursor, "_id", null);
        }

        // The tag pairs the asset type (first) with the resolved showing id (second), and the id
        // may still be null if the cursor has no _id value.
        v.setTag(R.id.showing_info, new Pair<String, String>(asset_type, showingId));
    }

    /**
     * Caches the views that newView finds, so bindViewContents can reuse them for each recycled
     * row.
     */
    private class ViewHolder {
        StationImage _stationLogo;
        LinearLayout _stationLayout;
        TextView _date;
        TextView _time;
    }
}
