/*
 * Deletes a batch of DVR recordings on the remote DVR and, once the DVR answers, removes them
 * locally. getActionXML sends one delete element per recording. evaluateResponse turns a reply
 * that mentions neither recordings nor series into a delete error. handleResponse calls remove on
 * every recording when the reply subject is "state". actionForShowing uses the same matching as
 * the cancel action but yields the deleting states.
 */
package com.brivivik.whs.model.dvr.remote;

import android.util.Log;

import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.message.IRCCIncomingMessage;
import com.brivivik.whs.util.logging.LogManager;

import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;

public class DVRDeleteAction extends DVRRecordingsAction implements IDVRDeleteAction
{
    private static final String TAG = DVRDeleteAction.class.getSimpleName();
    
    public DVRDeleteAction(List<IDVRRecording> recordings)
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
            // Series templates are sent as series elements and other recordings as recording
            // elements, both with the same attributes.
            String tag = recording.isSeriesTemplate() ? "<series " : "<recording ";
            // For example, a non-template with identity abc gives <recording internalID='abc'
            // key='dvr.recording' action='delete' />.
            ret.append(tag).append(String.format("internalID='%s' key='dvr.recording' action='delete' />", recording.getIdentity()));
        }
        return ret.toString();
    }

    @Override
    public EDVRAction actionForShowing(IShowingBase ambiguousShowing,
            IDVRRecording recording)
    {
        EDVRAction action = EDVRAction.DVR_ACTION_NONE;
        
        // This compares references: the showing is the recording itself, so the template flag
        // alone picks a series or show delete.
        if (ambiguousShowing == recording)
        {
            action = recording.isSeriesTemplate() ? 
                    EDVRAction.DVR_ACTION_DELETING_SERIES : 
                    EDVRAction.DVR_ACTION_DELETING_SHOW;
        }
        else if(recording.isSeriesTemplate())
        {
            String recordingSeriesID = recording.getProgram().getSeriesID();
            String ambiguousSeriesID = ambiguousShowing.getProgram().getSeriesID();
            // Both series IDs must be non-null to match, so a showing without a series ID never
            // maps to a series delete.
            if (recordingSeriesID != null && ambiguousSeriesID != null && recordingSeriesID.contentEquals(ambiguousSeriesID))
            {
                action = EDVRAction.DVR_ACTION_DELETING_SERIES;
            }
        }
        else if (ambiguousShowing.compare(recording) == 0)
        {
            // For a plain recording, a compare result of 0 means the showing is that recording's
            // airing.
            action = EDVRAction.DVR_ACTION_DELETING_SHOW;
        }
        
        return action;
    }
    
    @Override
    public void handleResponse(IRCCIncomingMessage incomingMessage)
    {
        // The subject is compared without regard to case; any other subject leaves the local
        // recordings untouched.
        if (incomingMessage.getSubject().equalsIgnoreCase("state"))
        {
            for (IDVRRecording recording : _recordings)
            {
                if (LogManager.isDebug()) Log.d(TAG, "Removing recording: " + recording.getIdentity());
                // Each recording in the list is removed in list order, whether or not it was
                // marked invalid.
                recording.remove();
            }
        }
    }
    
    @Override
    public MoxiError evaluateResponse(IRCCIncomingMessage incomingMessage)
    {
        MoxiError ret = null;
        
        // Lower-casing with Locale.US lets the tag checks match any letter case, whatever the
        // device locale.
        String xml = incomingMessage.getXmlString().toLowerCase(Locale.US);
        if ((!xml.contains("<recording")) && (!xml.contains("<series")))
        {
            // Only the first recording's title goes into the error, even when several were
            // deleted; a null entry gives an empty title.
            IDVRRecording recording = _recordings.get(0);
            String title = recording != null ? recording.getTitle() : "";
            ret = new MoxiError(MoxiError.ERROR_DVR_DELETE_INVALID, 
                "", new Object[] { new AbstractMap.SimpleEntry<String, Object>(
                    "user_program_title", title)}
            );
        }
        
        // A null result means the reply was accepted.
        return ret;
    }
    
    @Override
    public String getDescription()
    {
        String message;
        // More than one recording gets the generic delete message; a single one gets a show or
        // series format filled with its program title.
        if (_recordings.size() > 1)
        {
            message = MoxiSharedPreferences.getInstance().getString("message_dvr_delete", null);
        }
        else
        {
            IDVRRecording recording = _recordings.get(0);
            String key = recording.isSeriesTemplate() ? "message_dvr_series_delete" : "message_dvr_show_delete";
            message = String.format(MoxiSharedPreferences.getInstance().getString(key, null), recording.getProgram().getTitle());
        }
        return message;
    }
}
