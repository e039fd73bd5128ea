package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.img.StationIconRequestProvider;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.overlays.StationOverlay;
import com.brivivik.whs.views.utils.FragmentHelper;
import com.brivivik.whs.widgets.FavoriteToggle;
import com.brivivik.whs.widgets.StationImage;
import com.brivivik.whs.widgets.VisibleToggle;

/**
 * Channel bar grid cursor adapter, used to provide the
 * channel info bound to its visibility, favorite status,
 * and logo.
 */
public class ChannelBarCursorAdapter extends CursorAdapter implements
        CompoundButton.OnCheckedChangeListener {
    /**
     * Per-row logging in newView and bindView runs only when this flag and LogManager.isDebug()
     * are both true.
     */
    private static final String TAG = ChannelBarCursorAdapter.class.getSimpleName();
    private static boolean isDEBUG = false;
    private IChannelBarController _channelBarController;
    /** Inflates views in our grid */
    private LayoutInflater _inflater;
    /** Sparse array cache for favorite stations */
    private SparseBooleanArray _favoriteStations = new SparseBooleanArray();
    /** Cached view that is not bound to any station, used to measure the row height */
    private View _unboundView = null;

    /**
     * Found from the root view on the first newView call; the row click handler resets its drag
     * state.
     */
    private GuideVerticalScrollView _verticalScrollView;

    /** Used to keep track of our views */
    private class ViewHolder {
        /** Channel number Text View */
        TextView _channelNumText;
        /** Station Logo */
        StationImage _stationLogo;
        /** Favorite toggle button */
        FavoriteToggle _favoriteButton;
        /** Visible toggle button */
        VisibleToggle _visibleButton;
        /** Container for channel info */
        View _channelInfo;
    }

    public ChannelBarCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        _inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        if (isDEBUG && LogManager.isDebug()) {
            Log.d(TAG, "newView " + cursor.getPosition());
        }

        // Looked up once from the root of the first parent; later rows reuse the same reference.
        if (_verticalScrollView == null)
        {
            _verticalScrollView = (GuideVerticalScrollView) viewGroup.getRootView().findViewById(R.id.GuideVerticalScroll);
        }

        View view = _inflater.inflate(R.layout.guide_channel_bar_item, viewGroup, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder._channelNumText = (TextView) view.findViewById(R.id.tv_grid_channel_num);
        viewHolder._stationLogo = (StationImage) view.findViewById(R.id.iv_grid_channel_logo);
        viewHolder._favoriteButton = (FavoriteToggle) view.findViewById(R.id.btn_grid_favorite);
        viewHolder._visibleButton = (VisibleToggle) view.findViewById(R.id.btn_grid_visible);
        viewHolder._channelInfo = view.findViewById(R.id.ll_grid_channel);

        // The holder uses a keyed tag so that the plain tag can hold the row's station object.
        view.setTag(R.id.view_holder, viewHolder);
        // Each row owns one StationChannel for its whole life, and bindView rebinds it from the
        // cursor.
        view.setTag(new StationChannel());

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (isDEBUG && LogManager.isDebug()) {
            Log.d(TAG, "bindView " + cursor.getPosition());
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.view_holder);

        // This object is shared by the row's container and toggles through their tags, so binding
        // it updates what they all see.
        IStationBase station = (IStationBase)view.getTag();
        station.bind(cursor);

        viewHolder._channelNumText.setText(Integer.toString(station.getMajorChannelNumber()));

        bindChannelInfo(viewHolder._channelInfo, station);
        bindLogo(viewHolder._stationLogo, station);
        bindVisibleToggle(viewHolder._visibleButton, station);
        bindFavoriteToggle(viewHolder._favoriteButton, station);
        // Marks the row for layout again, so the new channel number and logo are measured on the
        // next pass.
        view.forceLayout();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // A toggle's station is read from its R.id.station_id tag, set in bindFavoriteToggle or
        // bindVisibleToggle. The broadcast below goes out for any button that calls this method.
        if (compoundButton.getId() == R.id.btn_grid_favorite) {
            IStationBase station = (IStationBase) compoundButton.getTag(R.id.station_id);

            station.setFavorite(checked);
            station.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());
            // The cached choice wins when a recycled row is rebound, even if the cursor still
            // holds the old favorite flag.
            _favoriteStations.put(station.getStationChannelId(), checked);

            if (_channelBarController != null) {
                _channelBarController.onFavoriteChanged(station.getStationChannelId(), checked);
            }
        }
        else if (compoundButton.getId() == R.id.btn_grid_visible) {
            IStationBase station = (IStationBase) compoundButton.getTag(R.id.station_id);

            // Checked means visible, so the hidden flag is the opposite of the toggle.
            station.setHidden(!checked);
            station.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());

            // Notify controller visibility changed
            if (_channelBarController != null) {
                _channelBarController.onHiddenChanged(station.getStationChannelId(), !checked);
            }
        }

        // Notify listeners attribute changed
        BaseApplication.sendNotification(new Intent("channel_attribute_changed"));
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Cached favorites reflect the old cursor, so they are dropped and the new rows are read
        // again.
        _favoriteStations.clear();

        return super.swapCursor(cursor);
    }

    /**
     * Bind channel info Container.
     *
     * @param channelInfo   The container
     * @param station       The station used to initialize the container
     */
    private void bindChannelInfo(View channelInfo, IStationBase station) {
        // A hidden station's container is disabled and drawn at 10% opacity.
        channelInfo.setEnabled(!station.isHidden());

        // View.setAlpha needs API 11. Older devices get the same look from a zero-length alpha
        // animation that fillAfter keeps in place.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            AlphaAnimation anim = null;

            if (station.isHidden()) {
                anim = new AlphaAnimation(0.1F , 0.1F);
            }
            else {
                anim = new AlphaAnimation(1F , 1F);
            }

            anim.setDuration(0);
            anim.setFillAfter(true);
            channelInfo.startAnimation(anim);
        }
        else {
            channelInfo.setAlpha(station.isHidden() ? 0.1f : 1.0f);
        }

        // A new listener is attached on each bind. It reads the station from the view tag when
        // clicked, not from the bound parameter.
        channelInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                _verticalScrollView.resetDragState();

                // Any exception while opening the overlay is logged, and the click is dropped.
                try {

                    // Get the station bound to the container
                    IStationBase station = (IStationBase) v.getTag();

                    // Check if user is trying to tune to an unsubscribed station
                    if (station != null && !station.isSubscribed() &&
                            MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true)) {

                        // Display error alert
                        MoxiSharedPreferences.displayAlert("alert_display_untunable_station", null, "alert_ok");

                    }
                    else {

                        // Reached for subscribed stations, or when "mobile_filter_unsubscribed" is
                        // false (its default is true).
                        StationOverlay stationOverlay = StationOverlay.newInstance(station.getTmsid(), station.getMajorChannelNumber());

                        // Show the station overlay over the guide
                        BaseActivity activity = (BaseActivity) v.getContext();
                        activity.addOverlayFragment(stationOverlay, true, false,
                                R.animator.slide_in_right, R.animator.slide_out_left,
                                R.animator.slide_in_left, R.animator.slide_out_right, true);
                    }
                }
                catch (Exception exc) {
                    Log.d(TAG, "Exc showing channel " + exc.getMessage());
                }
            }
        });

        // Saves the raw screen position of the finger lift in FragmentHelper's animation start
        // fields. Returns false so the touch is not consumed and the click listener still runs.
        channelInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP )
                {
                    FragmentHelper._animationStartPositionX = event.getRawX();
                    FragmentHelper._animationStartPositionY = event.getRawY();
                }
                return false;
            }
        });

        // The click handler reads this tag, so it must point at the station bound to this row.
        channelInfo.setTag(station);
    }

    /**
     * Bind station logo
     * @param logo      The logo to bind
     * @param station   The station containing the logo request information
     */
    private void bindLogo(StationImage logo, IStationBase station) {
        // The icon id is built from the TMS id string and the major channel number as text.
        String stationIconId = StationIconRequestProvider.getStationIconId(station.getTmsidString(), String.valueOf(station.getMajorChannelNumber()));
        logo.setStationId(stationIconId);

    }

    /**
     * Bind station favorite toggle button
     * @param favoriteToggle        The toggle to bind
     * @param station   The station used to bind the toggle
     */
    private void bindFavoriteToggle(FavoriteToggle favoriteToggle, IStationBase station) {
        favoriteToggle.setTag(R.id.station_id, station);

        // The listener is detached while the checked state is set, so rebinding does not write to
        // the database or send a broadcast.
        favoriteToggle.setOnCheckedChangeListener(null);

        // Check if the station exists in the cached favorite station database
        if (_favoriteStations.indexOfKey(station.getStationChannelId()) > -1) {
            favoriteToggle.setChecked(_favoriteStations.get(station.getStationChannelId()));
        }
        else {
            // Bind to the favorite toggle the default of toggle for this station
            favoriteToggle.setChecked(station.isFavorite());
        }

        favoriteToggle.setOnCheckedChangeListener(this);
    }

    /**
     * Bind station visible toggle button
     * @param visibleToggle The toggle button to bind
     * @param station The station used to initialize the button
     */
    protected void bindVisibleToggle(VisibleToggle visibleToggle, IStationBase station) {
        visibleToggle.setTag(R.id.station_id, station);

        visibleToggle.setOnCheckedChangeListener(null);
        // This reads isUserHidden, while bindChannelInfo dims the row based on isHidden.
        visibleToggle.setChecked(!station.isUserHidden());
        visibleToggle.setOnCheckedChangeListener(this);
    }

    /**
     * Sets the controller for this data source.
     * @param controller ChannelBarController referencing the parent controller
     */
    public void setChannelBarController(IChannelBarController controller) {
        _channelBarController = controller;
    }

    /**
     * Returns a cached program item view that is not bound to any data.
     */
    public View getUnboundView(ViewGroup viewGroup, Context context)
    {
        // Inflated once from guide_program_item with the first viewGroup passed, then reused for
        // every later height measurement.
        if (_unboundView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);

            _unboundView = layoutInflater.inflate(R.layout.guide_program_item, viewGroup, false);
        }
        return _unboundView;
    }

}
