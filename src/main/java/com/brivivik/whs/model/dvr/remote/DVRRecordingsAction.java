/*
 * Base class for DVR actions that work on a list of recordings. The constructor copies the list,
 * so later changes to the caller's list do not reach the action. getActionXML and handleResponse
 * throw UnsupportedOperationException unless a subclass overrides them. actionForShowing defaults
 * to DVR_ACTION_NONE, and getDescription and evaluateResponse default to null. getDvr returns the
 * DVRManager singleton.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.message.IRCCIncomingMessage;

import java.util.ArrayList;
import java.util.List;

public abstract class DVRRecordingsAction implements IDVRRecordingsAction
{
    /**
     * This holds the copy made in the constructor; getRecordings returns this same list, not
     * another copy.
     */
    protected List<IDVRRecording> _recordings;
    protected String _actionGroup;
    protected boolean _invalid;
    
    public DVRRecordingsAction(List<IDVRRecording> recordings)
    {
        _recordings = new ArrayList<IDVRRecording>(recordings);
    }

    /* (non-Javadoc)
     * @see com.brivivik.whs.model.dvr.remote.IDVRAction#getDvr()
     */
    public IDVRManager getDvr()
    {
        return DVRManager.getInstance();
    }
    
    /* (non-Javadoc)
     * @see com.brivivik.whs.model.dvr.remote.IDVRAction#getActionXML()
     */
    public String getActionXML()
    {
        throw new UnsupportedOperationException("getActionXML");
    }
    
    @Override
    public EDVRAction getActionForShowing(IShowingBase ambiguousShowing)
    {
        EDVRAction action = EDVRAction.DVR_ACTION_NONE;
        // Recordings are checked in list order and the first match wins, so an earlier recording
        // hides any later one that also matches.
        for (IDVRRecording recording : _recordings)
        {
            action = actionForShowing(ambiguousShowing, recording);
            if (action != EDVRAction.DVR_ACTION_NONE)
            {
                break;
            }
        }
        return action;
    }
    
    @Override
    public EDVRAction actionForShowing(IShowingBase ambiguousShowing,
            IDVRRecording recording)
    {
        return EDVRAction.DVR_ACTION_NONE;
    }

    @Override
    public boolean isInvalid()
    {
        // Invalid when marked via setInvalid, or when there is at least one recording and all of them are invalid
        boolean ret = false;
        if (_recordings != null)
        {
            // The flag starts true only for a non-empty list, so an empty list is not invalid on
            // its own. One valid recording clears it: with one invalid and one valid recording the
            // result is false.
            ret = !_recordings.isEmpty();
            for (IDVRRecording recording: _recordings)
            {
                if (!recording.isInvalid())
                {
                    ret = false;
                    break;
                }
            }
        }
        // An explicit setInvalid(true) makes the action invalid whatever its recordings say.
        return _invalid || ret;
    }

    @Override
    public void setInvalid(boolean invalid)
    {
        _invalid = invalid;
    }

    @Override
    public String getActionGroup()
    {
        return _actionGroup;
    }

    @Override
    public void setActionGroup(String actionGroup)
    {
        _actionGroup = actionGroup;
    }

    @Override
    public void revert()
    {
        //No operation
    }

    @Override
    public List<IDVRRecording> getRecordings()
    {
        return _recordings;
    }

    @Override
    public void handleResponse(IRCCIncomingMessage incomingMessage)
    {
        throw new UnsupportedOperationException("handleResponse");
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public boolean prepare()
    {
        // prepare returns false once the action is marked invalid or all of its recordings are
        // invalid.
        return !isInvalid();
    }

    @Override
    public MoxiError evaluateResponse(IRCCIncomingMessage incomingMessage)
    {
        return null;
    }
}
