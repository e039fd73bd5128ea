/*
 * Moves one series recording to a new priority slot and sends that recording's priority to the
 * DVR. The constructor snapshots the old order and passes the caller's list to
 * ListExtensions.moveObjectAtIndex with the recording's current index and the target position. It
 * then renumbers every series from its list index. revert renumbers from the snapshot and writes
 * it to the DVR manager's archive.
 */
package com.brivivik.whs.model.dvr.remote;

import android.util.Log;

import com.brivivik.whs.model.dvr.recordings.DVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.util.ListExtensions;
import com.brivivik.whs.util.logging.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DVRPriorityAction extends DVRUpdateAction implements IDVRPriorityAction
{
    private static final String TAG = DVRPriorityAction.class.getSimpleName();
    
    /**
     * The copy is taken before the move, so it holds the order as it was when the action was
     * built.
     */
    private List<IDVRSeriesRecording> _originalPriorityOrder;
    
    public DVRPriorityAction(int position, IDVRSeriesRecording recording, List<IDVRSeriesRecording> allRecordings)
    {
        super(recording);
        
        _originalPriorityOrder = new ArrayList<IDVRSeriesRecording>(allRecordings);
        
        ListExtensions.moveObjectAtIndex(allRecordings, allRecordings.indexOf(recording), position);
        
        // Each series in the list is renumbered, not just the moved one, and its priority comes
        // from its index: index 0 gets fromInt(0), index 1 gets fromInt(1), and so on.
        for (int i = 0; i < allRecordings.size(); ++i)
        {
            allRecordings.get(i).getSeriesOptions().setPriority(IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(i));
            // The moved recording's pending update options, when present, also get the new
            // priority so they match its series options.
            if (allRecordings.get(i) == recording && recording.getUpdateOptions() != null)
            {
                ((DVRSeriesOptions)recording.getUpdateOptions()).setPriority(IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(i));
            }
        }
    }

    /* (non-Javadoc)
     * @see com.brivivik.whs.model.dvr.remote.DVRUpdateAction#getActionXML()
     */
    @Override
    public String getActionXML()
    {
        StringBuilder ret = new StringBuilder("<record");
        ret.append(String.format(" %s='%s'", "internalID", _recording.getIdentity()));
        
        //Priority
        int value = ((IDVRSeriesOptions)_recording.getOptions()).getPriority().getValue();
        // Locale.US keeps the digits ASCII whatever the device locale; a value of 2 gives
        // priority='2'.
        ret.append(String.format(Locale.US, " %s='%d'", "priority", value));
        ret.append(" />");
        
        return ret.toString();
    }

    @Override
    public void revert()
    {
        if (LogManager.isDebug())
        {
            Log.d(TAG, "Reverting series prioirties back to original order");
        }
        
        // Priorities are rebuilt from the snapshot's indexes, undoing the renumbering done in the
        // constructor.
        for (int i = 0; i < _originalPriorityOrder.size() ; ++i)
        {
            _originalPriorityOrder.get(i).getSeriesOptions().setPriority(IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(i));;
        }
        
        // The restored order is written back through the manager so the stored order matches the
        // reverted priorities.
        getDvr().writeToArchive(_originalPriorityOrder);
    }

    @Override
    public String getDescriptionKey()
    {
        return "message_dvr_series_priority";
    }
}
