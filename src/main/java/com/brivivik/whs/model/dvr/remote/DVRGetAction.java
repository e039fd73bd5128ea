/*
 * Requests DVR state without changing any recording. getActionXML emits a key element for each
 * requested flag in a fixed order: recordings, transcoder, then defaults. With no flags it returns
 * an empty string. It maps no showing to a DVR state, reports no response error, and does nothing
 * on revert or on a response, so prepare depends only on the flag set through setInvalid.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.message.IRCCIncomingMessage;

import java.util.Set;

public class DVRGetAction implements IDVRGetAction
{
    /**
     * The caller's set is stored by reference, so changes the caller makes before getActionXML
     * runs change the request.
     */
    protected Set<EDVRGetActionFlags> _flags;
    /**
     * The manager is supplied at construction and returned by getDvr, unlike DVRRecordingsAction,
     * which returns the DVRManager singleton.
     */
    protected IDVRManager _dvr;
    /**
     * The group stays null until setActionGroup is called.
     */
    protected String _actionGroup;
    protected boolean _invalid;
    
    public DVRGetAction(Set<EDVRGetActionFlags> flags, IDVRManager dvr)
    {
        _flags = flags;
        _dvr = dvr;
    }

    /* (non-Javadoc)
     * @see com.brivivik.whs.model.dvr.remote.IDVRAction#getActionXML()
     */
    public String getActionXML()
    {
        StringBuilder ret = new StringBuilder();
        if (_flags.contains(EDVRGetActionFlags.DVR_GET_RECORDINGS))
        {
            // For example, the flags RECORDINGS and DEFAULTS produce
            // <key>dvr.recording</key><key>dvr.default</key>, with no transcoder key between them.
            ret.append(String.format("<key>%s</key>", "dvr.recording"));
        }
        if (_flags.contains(EDVRGetActionFlags.DVR_GET_TRANSCODER))
        {
            ret.append(String.format("<key>%s</key>", "transcoder"));
        }
        if (_flags.contains(EDVRGetActionFlags.DVR_GET_DEFAULTS))
        {
            ret.append(String.format("<key>%s</key>", "dvr.default"));
        }
        return ret.toString();
    }
    
    @Override
    public EDVRAction getActionForShowing(IShowingBase ambiguousShowing)
    {
        return EDVRAction.DVR_ACTION_NONE;
    }
    
    @Override
    public String getDescription()
    {
        return MoxiSharedPreferences.getInstance().getString("message_dvr_get", null);
    }

    @Override
    public IDVRManager getDvr()
    {
        return _dvr;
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
        // Intentionally Blank
    }

    @Override
    public boolean prepare()
    {
        // No operation if we are already invalid
        return !isInvalid();
    }

    @Override
    public boolean isInvalid()
    {
        return _invalid;
    }

    @Override
    public void setInvalid(boolean invalid)
    {
        _invalid = invalid;
    }

    @Override
    public MoxiError evaluateResponse(IRCCIncomingMessage incomingMessage)
    {
        return null;
    }
    
    @Override
    public void handleResponse(IRCCIncomingMessage incomingMessage)
    {
        // Intentionally Blank
    }
}
