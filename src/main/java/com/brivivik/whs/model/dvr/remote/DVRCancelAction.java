/*
 * Builds a stop request for a batch of DVR recordings and tells callers which cancel state applies
 * to a given showing. The recording list is copied at construction by DVRRecordingsAction and
 * feeds getActionXML, actionForShowing and getDescription. DVRRecordingsAction.getActionForShowing
 * walks that list and keeps the first result from actionForShowing that is not DVR_ACTION_NONE.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.util.List;

public class DVRCancelAction extends DVRRecordingsAction implements IDVRCancelAction
{
    public DVRCancelAction(List<IDVRRecording> recordings)
    {
        super(recordings);
    }

    /* (non-Javadoc)
     * @see com.brivivik.whs.model.dvr.remote.IDVRAction#getActionXML()
     */
    public String getActionXML()
    {
        StringBuilder ret = new StringBuilder();
        for (IDVRRecording recording : _recordings)
        {
            // Each recording adds one self-closing element, and the elements are joined with no
            // wrapper, so an empty list yields an empty string.
            ret.append("<recording internalID='").append(recording.getIdentity()).append("' action='stop' />");
        }
        return ret.toString();
    }

    @Override
    public EDVRAction actionForShowing(IShowingBase ambiguousShowing,
            IDVRRecording recording)
    {
        EDVRAction action = EDVRAction.DVR_ACTION_NONE;
        
        // This compares references, not equality: the showing is the very recording object, so a
        // series template reports a series cancel and anything else reports a single-show cancel.
        if (ambiguousShowing == recording)
        {
            action = recording.isSeriesTemplate() ? 
                    EDVRAction.DVR_ACTION_CANCELING_SERIES : 
                    EDVRAction.DVR_ACTION_CANCELING_SHOW;
        }
        else if(recording.isSeriesTemplate())
        {
            String recordingSeriesID = recording.getProgram().getSeriesID();
            String ambiguousSeriesID = ambiguousShowing.getProgram().getSeriesID();
            // Series IDs match only when both are non-null, so a showing without a series ID never
            // matches a template.
            if (recordingSeriesID != null && ambiguousSeriesID != null && recordingSeriesID.contentEquals(ambiguousSeriesID))
            {
                action = EDVRAction.DVR_ACTION_CANCELING_SERIES;
            }
        }
        else if (ambiguousShowing.compare(recording) == 0)
        {
            // For a recording that is not a template, a compare result of 0 is treated as the same
            // airing.
            action = EDVRAction.DVR_ACTION_CANCELING_SHOW;
        }
        
        return action;
    }
    
    @Override
    public String getDescription()
    {
        String message;
        // Several recordings get one generic message; a single recording gets a show or series
        // format string filled with its program title.
        if (_recordings.size() > 1)
        {
            message = MoxiSharedPreferences.getInstance().getString("message_dvr_cancel", null);
        }
        else
        {
            IDVRRecording recording = _recordings.get(0);
            String key = recording.isSeriesTemplate() ? "message_dvr_series_cancel" : "message_dvr_show_cancel";
            message = String.format(MoxiSharedPreferences.getInstance().getString(key, null), recording.getProgram().getTitle());
        }
        return message;
    }
}
