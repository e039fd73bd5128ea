/*
 * Reuses the scheduling action's conflict, response and options handling to change an existing
 * recording rather than create a new one. Its request names the recording by internal ID. prepare
 * checks only validity, without the end-time and already-scheduled checks used for scheduling.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

public class DVRUpdateAction extends DVRScheduleAction
        implements IDVRUpdateAction {

    /**
     * Initializes an update action for a recording.
     */
    public DVRUpdateAction(IDVRRecording recording) {
        super(recording);
    }

    public String getActionXML() {
        StringBuilder action = new StringBuilder();

        action.append("<record");
        // The recording is identified by internalID alone, so no station, program or time
        // attributes are sent. This override has no reload branch, so _reloading never changes the
        // XML here.
        action.append(String.format(" %s='%s'", "internalID", _recording.getIdentity()));
        action.append(String.format(" %s='%s'", "makeroom", _makeRoom ? "true" : "false"));
        action.append(getOptionsXML());
        action.append(">");

        action.append(getConflictResolutionXML());

        action.append("</record>");

        return action.toString();
    }

    /**
     * Gets the DVR action for a {@link IShowingBase}, if one applies, regardless
     * of which action currently exists. Checks using instance comparison, and
     * if the action is for a series, checks with series identity as well.
     */
    public IDVRAction.EDVRAction getActionForShowing(IShowingBase showingBase) {
        IDVRAction.EDVRAction action = IDVRAction.EDVRAction.DVR_ACTION_NONE;

        // Matching mirrors scheduling, but the results are updating kinds and PPV is not told
        // apart.
        if (showingBase == _recording) {
            action = _recording.isSeriesTemplate() ? IDVRAction.EDVRAction.DVR_ACTION_UPDATING_SERIES
                    : IDVRAction.EDVRAction.DVR_ACTION_UPDATING_SHOW;

        } else if (_recording.isSeriesTemplate()) {
            String actionSeriesID = DVRManager.seriesIDForProgramID(_recording.getProgram(), _recording.getStation());
            String showingSeriesID = DVRManager.seriesIDForProgramID(showingBase.getProgram(), showingBase.getStation());

            if ((actionSeriesID != null) && (showingSeriesID != null) && actionSeriesID.contentEquals(showingSeriesID)) {
                action = IDVRAction.EDVRAction.DVR_ACTION_UPDATING_SERIES;

            } else if ((showingBase instanceof DVRShowRecording)
                    && (((DVRShowRecording)showingBase).getSeriesRecording() == _recording)) {
                // a show recording that belongs to this series
                action = IDVRAction.EDVRAction.DVR_ACTION_UPDATING_SERIES;
            }

        } else {
            if (showingBase.compare(_recording) == 0) {
                action = IDVRAction.EDVRAction.DVR_ACTION_UPDATING_SHOW;
            }
        }

        return action;
    }

    @Override
    public String getDescriptionKey() {
        String desriptionKey = "message_dvr_show_update";
        if (_recording.isSeriesTemplate()) {
            desriptionKey = "message_dvr_series_update";
        }
        
        return desriptionKey;
    }
    
    @Override
    public String getDescription() {
    	// Goes through getDescriptionKey, so a subclass that overrides the key also changes this
    	// text; the format receives the program title.
    	String descriptionKey = getDescriptionKey();

        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        String descriptionFormat = prefs.getString(descriptionKey, null);

        return String.format(descriptionFormat, _recording.getProgram().getTitle());
    }

    @Override
    public boolean prepare() {
        // Only validity is checked, since the recording already exists on the DVR.
        return !isInvalid();
    }
}
