package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.views.utils.showings.ShowingContent;
import com.brivivik.whs.widgets.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link ArrayAdapter} that is designed display and modify the priorities row of DVR Series
 * Recordings.
 *
 */
public class SeriesPrioritiesArrayAdapter extends ArrayAdapter<IDVRSeriesRecording> implements DragSortListView.DropListener {
    private class ViewHolder {
        View _priorityTv;
    }

    private List<IDVRSeriesRecording> _originalValues;
    private Context _context;

    /**
     * Standard constructor used to initialize a new instance
     * @param inContext The current context.
     * @param inList The objects to represent in the ListView.
     */
    public SeriesPrioritiesArrayAdapter(Context inContext, List<IDVRSeriesRecording> inList) {
        super(inContext, R.layout.series_priorities_list_item , inList);
        _context = inContext;
        // The numbering snapshot is taken from the constructor list. Later drags therefore change
        // row order but not the numbers shown.
        setOriginalSeriesOrder(inList);
    }

    /**
     * Stores a copy of the original series order, used to number the displayed priorities.
     *
     * @param inList The series order prior to any modifications by the user.
     */
    public void setOriginalSeriesOrder(List<IDVRSeriesRecording> inList) {
        // The list is copied, so later changes to inList do not renumber rows.
        _originalValues = new ArrayList<>(inList);
    }

    /**
     * Returns a pre-modification list.
     *
     * @return List of IDVRSeriesRecording items prior to modification by the user
     */
    public List<IDVRSeriesRecording> getOriginalSeriesOrder() {
        // This returns the stored list itself, not a copy. Changes made by a caller alter the
        // numbers getView shows.
        return _originalValues;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
        IDVRRecording showing = getItem(inPosition);

        ShowingContent.ShowingItemWrapper itemWrapper = null;
        View rowView = inConvertView;
        ViewHolder viewHolder = null;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            rowView = inflater.inflate(R.layout.series_priorities_list_item, inParent, false);
            itemWrapper = ShowingContent.getPopulatedItem(rowView);
            rowView.setTag(itemWrapper);

            viewHolder = new ViewHolder();
            viewHolder._priorityTv = rowView.findViewById(R.id.overlay_airings_priority_tv);
            rowView.setTag(R.id.view_holder, viewHolder);
        }
        else {
            // Relies on every row having been inflated here, so the R.id.view_holder tag is
            // present.
            viewHolder = (ViewHolder) rowView.getTag(R.id.view_holder);
        }
        if (itemWrapper == null) {
            itemWrapper = (ShowingContent.ShowingItemWrapper) rowView.getTag();
        }
        if (showing != null) {
            ShowingContent.populateShowing(getContext(),itemWrapper, showing);
            String stationId = String.valueOf(showing.getStation().getTmsid());
            itemWrapper.stationLogo.setStationId(stationId);
            setRecordingStatus(null,showing.getDisplayStatus());
            ((TextView) viewHolder._priorityTv).setText(String.valueOf(_originalValues.indexOf(showing) + 1));
        }
        // This runs even for a null item, so itemWrapper must always be present.
        itemWrapper.title.setTextColor(_context.getResources().getColor(R.color.text));
        return rowView;
    }

    /**
     * An implementation of {@link DragSortListView.DropListener}.  Moves items within the list when
     * a user drags an item to a new location.
     *
     * @param inFrom Current position
     * @param inTo Position the item will be moved to
     */
    @Override
    public void drop(int inFrom, int inTo) {
        // Removing and then inserting at inTo places the item at final position inTo. For example,
        // dragging from 0 to 2 on A, B, C, D gives B, C, A, D.
        if(inFrom != inTo) {
            IDVRSeriesRecording program = getItem(inFrom);

            // remove drops the first element equal to program, so duplicate entries can shift a
            // different row.
            remove(program);
            insert(program,inTo);
        }
    }

    /**
     * A status with no case, or a null flag view, leaves statusColor at 0 and changes no
     * background.
     */
    private static void setRecordingStatus(View inFlagView, IDVRRecording.DVRShowingStatus inStatus) {
        int statusColor = 0;
        switch (inStatus) {
            case DVRShowingStatusInProgress: {
                statusColor = R.color.recording_flag_recording;
                break;
            }

            case DVRShowingStatusFuture: {
                statusColor = R.color.recording_flag_scheduled;
                break;
            }

            case DVRShowingStatusComplete:
                statusColor = R.color.recording_flag_recorded;
                break;

            case DVRShowStatusForever: {
                statusColor = R.color.recording_flag_protected;
                break;
            }

            default: {
                statusColor = 0;
                break;
            }
        }

        if (inFlagView != null) {
            if (statusColor != 0) {
                inFlagView.setBackgroundResource(statusColor);
                inFlagView.setVisibility(View.VISIBLE);
            } else {
                inFlagView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
