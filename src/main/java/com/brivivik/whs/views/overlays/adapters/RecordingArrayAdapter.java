package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.brivivik.whs.R;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.views.utils.showings.ShowingContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An {@link ArrayAdapter} that filters a list of {@code IDVRShowRecording} based on the type of
 * recording required.  Currently supports filtering for all recordings, all scheduled showings and
 * all recorded programs.
 *
 */
public class RecordingArrayAdapter extends ArrayAdapter<IDVRShowRecording> {
    /**
     * Used as the constraint for the filter returned by {@link RecordingArrayAdapter#getFilter()}
     * to filter to recordings with a recording status of Future or Scheduling
     */
    public static final String FILTER_SCHEDULED = "scheduled";

    /**
     * Used as the constraint for the filter returned by {@link RecordingArrayAdapter#getFilter()}
     * to filter to recordings with a recording status of Forever, InProgress or Complete
     */
    public static final String FILTER_RECORDED = "recorded";

    private LayoutInflater _inflater;
    private final List<IDVRShowRecording> _values;
    private final Object _lock = new Object();
    private Filter _filter;

    /**
     * Standard constructor used to initialize a new instance
     * @param inContext The current context.
     * @param inList The objects to represent in the ListView.
     */
    public RecordingArrayAdapter(Context inContext, List<IDVRShowRecording> inList) {
        // The base ArrayAdapter holds the list that is shown, while _values is a separate master
        // copy that the filter reads. Changes to inList after construction do not reach _values.
        super(inContext, R.layout.series_episode_list_item, inList);
        _values = new ArrayList<>(inList);
        _inflater = LayoutInflater.from(inContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
        // A recycled row already carries its ShowingItemWrapper as its tag, so only newly inflated
        // rows are populated here.
        IDVRRecording showing = getItem(inPosition);

        ShowingContent.ShowingItemWrapper itemWrapper = null;
        View rowView = inConvertView;
        if (rowView == null) {
            rowView = _inflater.inflate(R.layout.series_episode_list_item, inParent, false);
            itemWrapper = ShowingContent.getPopulatedItem(rowView);
            rowView.setTag(itemWrapper);
        }
        if (itemWrapper == null) {
            itemWrapper = (ShowingContent.ShowingItemWrapper) rowView.getTag();
        }
        // A null item leaves the recycled row showing whatever it last displayed.
        if (showing != null) {
            ShowingContent.populateShowing(getContext(),itemWrapper, showing, true);
            ShowingContent.setParentalLockStatus(rowView, itemWrapper, showing.getLockType());
        }

        return rowView;
    }
    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so every call returns the same filter instance.
        if (_filter == null) {
            _filter = new RecordingsStateFilter();
        }

        return _filter;
    }

    /**
     * Sorts only the master copy under _lock, so it cannot change order while performFiltering is
     * copying it. The shown rows follow the new order once the filter runs again.
     */
    @Override
    public void sort(Comparator<? super IDVRShowRecording> comparator) {
        synchronized (_lock) {
            Collections.sort(_values, comparator);

            notifyDataSetChanged();
        }
    }

    /**
     * Sorts the dataset with the given comparator, then reverses it.
     * Exists alongside of regular sort() method included with {@link ArrayAdapter}.
     */
    public void sortReversed(Comparator<? super IDVRShowRecording> comparator) {
        // Reverses after sorting, so the order is descending by the comparator. For example, a
        // comparator ordering 1, 2, 3 gives 3, 2, 1.
        synchronized (_lock) {
            Collections.sort(_values, comparator);
            Collections.reverse(_values);
            notifyDataSetChanged();
        }
    }

    /**
     * Maps a constraint to the shown rows. A null or empty constraint gives every recording,
     * FILTER_RECORDED and FILTER_SCHEDULED give a status subset, and any other text leaves values
     * null.
     */
    private class RecordingsStateFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            List<IDVRShowRecording> matchedList = new ArrayList<>();
            // performFiltering runs on a worker thread, so each branch copies _values under _lock
            // before reading it.
            if (constraint == null || constraint.length() == 0) {
                List<IDVRShowRecording> copyList;
                synchronized (_lock) {
                    copyList = new ArrayList<>(_values);
                }

                filterResults.values = copyList;
                filterResults.count = copyList.size();
            } else if (constraint.toString().contentEquals(FILTER_RECORDED)) {
                List<IDVRShowRecording> copyList;
                synchronized (_lock) {
                    copyList = new ArrayList<>(_values);
                }
                matchedList.clear();
                for (IDVRShowRecording recording : copyList) {
                    // A null status would throw from the switch. Statuses not listed fall to
                    // default and are dropped.
                    IDVRRecording.DVRShowingStatus showStatus = recording.getShowingStatus();
                    switch (showStatus) {
                        case DVRShowStatusForever:
                        case DVRShowingStatusInProgress:
                        case DVRShowingStatusComplete: {
                            matchedList.add(recording);
                            break;
                        }

                        default:
                            break;
                    }
                }

                filterResults.values = matchedList;
                filterResults.count = matchedList.size();
            } else if (constraint.toString().contentEquals(FILTER_SCHEDULED)) {


                List<IDVRShowRecording> copyList;
                synchronized (_lock) {
                    copyList = new ArrayList<>(_values);
                }

                matchedList.clear();
                for (IDVRShowRecording recording : copyList) {
                    IDVRRecording.DVRShowingStatus showStatus = recording.getShowingStatus();

                    switch (showStatus) {
                        case DVRShowingStatusFuture:
                        case DVRShowingStatusScheduling: {
                            matchedList.add(recording);
                            break;
                        }

                        default:
                            break;
                    }
                }

                filterResults.values = matchedList;
                filterResults.count = matchedList.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is always cleared. When the constraint was unrecognised, values is null, so
            // the list stays empty.
            clear();
            if (results.values != null) {
                // Every branch of performFiltering stores an ArrayList, which is what makes this
                // cast hold.
                addAll((ArrayList<IDVRShowRecording>) results.values);
            }
        }
    }
}
