/*
 * A dialog that lists every station sorted by number and lets the user mark stations whose lock
 * state should change. Stations load as a cursor on a background task into the list adapter.
 * _checkedStates holds one flip flag per cursor row, where true means this station's blocked state
 * will be inverted. The Lock all and Unlock all buttons set the flags so that the result matches
 * the target. On confirm, a second task inverts the flagged stations and sends the locked and
 * unlocked ids to GuideManager; cancel drops the flags. The adapter owns the cursor while the
 * dialog is open, and on close it is either handed to the update task or closed.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.views.settings.preferences.adapters.PCChannelLockListAdapter;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows a user to customize which channels are locked / unlocked for a channel lock feature.  Shows a list of all stations and then allows
 * the user to customize.
 * 
 * The changes are saved when the dialog is confirmed
 */
public class PCLockChannelsDialogPreference extends PCDialogPreference
{
    public static final String TAG = "PCLockChannelsDialogPreference";
    ListView _channelList;
    View _loadingView;
    PCChannelLockListAdapter _channelListAdapter;
    List<Boolean> _checkedStates = new ArrayList<Boolean>();

    public PCLockChannelsDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PCLockChannelsDialogPreference);
        // Reads the first attribute of the styleable as a background resource for the preference
        // row; zero means none.
        _drawableBgFocused = a.getResourceId(0, 0);
        a.recycle();
    }

    @Override
    public void onBindDialogView(View view)
    {
        // The flags are cleared on each bind, and setStations refills them, one per row, only
        // while the list is empty.
        _checkedStates.clear();

        View.OnClickListener l = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean isLockAll = (v.getId() == R.id.pc_lock_all_btn);

                // Before the stations arrive, the list is empty, so the loop never touches the
                // cursor, which is still missing.
                for (int i = 0; i < _checkedStates.size(); i++)
                {
                    StationChannel sc = getStation(i);
                    // For Lock all, a blocked station gets false, meaning no change, and an
                    // unblocked one gets true, meaning it gets locked. For Unlock all it is the
                    // reverse: blocked gives true and unblocked gives false.
                    _checkedStates.set(i, (isLockAll != sc.isBlocked())); //isLockedAll == true and Blocked == false = true etc
                }

                _channelListAdapter.notifyDataSetChanged();
            }
        };

        Button lockAllBtn = (Button) view.findViewById(R.id.pc_lock_all_btn);
        Button unlockAllBtn = (Button) view.findViewById(R.id.pc_unlock_all_btn);
        lockAllBtn.setOnClickListener(l);
        unlockAllBtn.setOnClickListener(l);

        _loadingView = view.findViewById(R.id.progress);
        _channelList = (ListView) view.findViewById(R.id.pc_channels_list);
        // The list stays hidden behind the progress view until setStations shows it.
        _channelList.setVisibility(View.GONE);
        _channelListAdapter = new PCChannelLockListAdapter(getContext(), null);
        _channelList.setAdapter(_channelListAdapter);

        // The base class runs after the task starts, which also registers the status receiver from
        // PCDialogPreference.
        new LoadStationsAsync().execute();

        super.onBindDialogView(view);
    }

    private class LoadStationsAsync extends AsyncTask<Void, Void, Cursor>
    {

        @Override
        protected Cursor doInBackground(Void... params)
        {
            Cursor ret = GuideManager.getInstance().getAllStations(new ArrayList<>(), GuideHelper.getChannelTypes(),
                IStationBase.EStationSort.SORT_STATIONS_BY_NUMBER);

            // getCount forces the query to run here rather than later on the UI thread.
            if (ret != null)
            {
                // Make the cursor load its rows on the background thread
                ret.getCount();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Cursor result)
        {
            // A null dialog means it closed while loading, so the cursor is closed here because no
            // adapter will ever own it.
            if (getDialog() == null)
            {
                // The dialog closed before the stations arrived
                if (result != null)
                {
                    result.close();
                }
                return;
            }
            setStations(result);
        }

    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // Changes are sent only when the dialog is confirmed; cancel discards the flip flags.
        // The task takes over the stations cursor and closes it; otherwise it is closed here.
        Cursor stations = _channelListAdapter.swapCursor(null);
        // If the dialog closed before the stations loaded, stations is null, and the task then
        // returns false without sending anything.
        if (positiveResult)
        {
            new UpdateStatusStationsTask(stations).execute();

        }
        else if (stations != null)
        {
            stations.close();
        }
        super.onDialogClosed(positiveResult);
    }

    private class UpdateStatusStationsTask extends AsyncTask<Void, Void, Boolean>
    {
        ArrayList<String> lockedStationsID;
        ArrayList<String> unlockedStationsID;
        ArrayList<StationChannel> updatedStations;
        final Cursor _stations;
        /**
         * The flags are copied on the UI thread when the task is created, so later changes to
         * _checkedStates do not affect this update.
         */
        final List<Boolean> _states = new ArrayList<Boolean>(_checkedStates);

        UpdateStatusStationsTask(Cursor stations)
        {
            _stations = stations;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean ret = false;
            lockedStationsID = new ArrayList<String>();
            unlockedStationsID = new ArrayList<String>();
            updatedStations = new ArrayList<StationChannel>();

            try
            {
                Cursor c = _stations;
                if (c != null)
                {
                    // Flag index i matches cursor row i, because both come from the same cursor's
                    // row order.
                    for (int i = 0; i < _states.size(); i++)
                    {
                        boolean checkState = _states.get(i);
                        if (checkState)
                        {
                            c.moveToPosition(i);
                            StationChannel sc = new StationChannel();
                            sc.bind(c);
                            // The station is inverted first and then sorted by its new state; for
                            // example, a blocked station marked true ends up in
                            // unlockedStationsID.
                            sc.setBlocked(!sc.isBlocked());
                            updatedStations.add(sc);
                            if (sc.isBlocked())
                            {
                                lockedStationsID.add(sc.getTmsidString());
                            }
                            else
                            {
                                unlockedStationsID.add(sc.getTmsidString());
                            }
                        }
                    }

                    // All flipped stations and both id lists are sent in a single call, including
                    // when nothing was flagged.
                    GuideManager.getInstance().updatePCStatusStations(updatedStations, lockedStationsID, unlockedStationsID);

                    ret = true;
                }
            }
            catch (Exception e)
            {
                Log.d(TAG, "Error updating stations:" + e.getMessage());
            }

            if (_stations != null)
            {
                _stations.close();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                Log.d(TAG, "Locked / Unlocked stations updated successfully");
            }
            lockedStationsID.clear();
            unlockedStationsID.clear();
            updatedStations.clear();
        }

    }

    /**
     * Moves the adapter's cursor to row i and copies that row into a new StationChannel.
     */
    private StationChannel getStation(int i)
    {

        Cursor c = _channelListAdapter.getCursor();
        c.moveToPosition(i);

        StationChannel sc = new StationChannel();
        sc.bind(c);

        return sc;
    }

    private void setStations(Cursor stations)
    {
        _loadingView.setVisibility(View.GONE);
        _channelList.setVisibility(View.VISIBLE);
        // Filling only an empty list keeps flags restored from saved state; a new load gets one
        // false per row.
        if (null != stations && _checkedStates.size() == 0)
        {
            for (int i = 0; i < stations.getCount(); i++)
            {
                _checkedStates.add(false);
            }
        }
        _channelListAdapter.setChangedStates(_checkedStates);
        // The adapter hands back the cursor it held before, which is closed here so that only the
        // new one stays open.
        Cursor old = _channelListAdapter.swapCursor(stations);
        if (old != null)
        {
            old.close();
        }
    }

    /**
     * Set once in the constructor from the layout attributes.
     */
    private int _drawableBgFocused = 0;

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        if (_drawableBgFocused != 0)
        {
            view.setBackgroundResource(_drawableBgFocused);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // Checks the exact class, so any other state object goes unchanged to the base class.
        if (state == null || !state.getClass().equals(PCLockChannelsDialogPreference.SavedState.class))
        {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        // Restore this object's state
        PCLockChannelsDialogPreference.SavedState s = (PCLockChannelsDialogPreference.SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());

        // The base restore can reopen the dialog, and that rebinds and clears the flags. Assigning
        // the saved list afterward means the pending load keeps it, because the list is no longer
        // empty.
        _checkedStates = s._savedValue;
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();

        final PCLockChannelsDialogPreference.SavedState ss = new PCLockChannelsDialogPreference.SavedState(superState);
        // The live list is saved as it is, so restoring brings back one flag per station row.
        ss._savedValue = _checkedStates;
        return ss;
    }

    private static class SavedState extends Preference.BaseSavedState
    {
        List<Boolean> _savedValue;

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        public SavedState(Parcel in)
        {
            super(in);

            _savedValue = new ArrayList<Boolean>();
            // The list is read back in the order writeToParcel wrote it, after the base state.
            in.readList(_savedValue, null);
        }

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);

            dest.writeList(_savedValue);
        }
    }
}
