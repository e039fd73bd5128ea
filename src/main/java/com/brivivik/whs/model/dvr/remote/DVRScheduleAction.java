/*
 * Builds and tracks one request to schedule a show or series recording on the remote DVR. prepare
 * decides whether the request is sent at all. getActionXML renders a record element from the
 * recording's showing, its options and any chosen conflict resolution, and processedResponse
 * checks the reply. A conflict reported for the request stays in _conflict until a choice is set
 * through setResolution or resolveMakingRoom. Each of those passes this same action back to the
 * remote DVR's schedule method, so the XML is rebuilt from the current state on every send. When a
 * reply has no element after its record close tag, the action switches to reload mode, and its
 * next XML asks for the recordings key instead.
 */
package com.brivivik.whs.model.dvr.remote;

import android.util.Log;

import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRConflict;
import com.brivivik.whs.model.dvr.recordings.DVRRecording;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRConflict;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.message.IRCCIncomingMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DVRScheduleAction implements IDVRScheduleAction {

    private static final String TAG = DVRScheduleAction.class.getSimpleName();

    /**
     * The recording to schedule; every XML attribute, the description and the validity check read
     * from it.
     */
    protected IDVRRecording _recording;
    /**
     * Set by processedResponse when a reply has no tag after its record close tag; while set,
     * getActionXML emits a reload request, and the next processedResponse clears it.
     */
    protected boolean _reloading;
    /**
     * Latest conflict made by createConflict; resolveMakingRoom clears it after resubmitting.
     */
    protected IDVRConflict _conflict;
    /**
     * Chosen conflict choice; when non-null it is rendered as a conflict element in the request,
     * and its recordings are removed by resolved.
     */
    protected IDVRConflictChoice _resolution;
    /**
     * Rendered as the makeroom attribute of the full request.
     */
    protected boolean _makeRoom;
    protected String _actionGroup;
    /**
     * Local invalid flag, combined with the recording's own flag in isInvalid.
     */
    protected boolean _invalid;

    /**
     * Initializes a scheduling action for a recording.
     */
    public DVRScheduleAction(IDVRRecording recording) {
        _recording = recording;
    }

    @Override
    public String getDescription() {
        // Picks the single-show or series text key, reads its format from shared preferences and
        // fills its %s with the program title.
        String descriptionKey = "message_dvr_show_schedule";
        if (_recording.isSeriesTemplate()) {
            descriptionKey = "message_dvr_series_schedule";
        }

        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        String descriptionFormat = prefs.getString(descriptionKey, null);

        return String.format(descriptionFormat, _recording.getProgram().getTitle());
    }

    @Override
    public IDVRManager getDvr() {
        return _recording.getDvr();
    }

    @Override
    public IDVRConflict createConflict(IDVRConflict.EDVRConflictStatus status) {
        // Replaces any earlier conflict. A space conflict keeps the current choice, while any
        // other status drops it, so unresolvedConflict reports the new conflict as open.
        _conflict = new DVRConflict(status, this);
        if (status != IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_SPACE) {
            _resolution = null;
        }

        return _conflict;
    }

    @Override
    public void setResolution(IDVRConflictChoice resolution) {
        // Stored before resubmitting because the rebuilt request reads it in
        // getConflictResolutionXML; the same action object is sent again.
        _resolution = resolution;
        getDvr().getRemoteDVR().schedule(this);
    }

    @Override
    public void resolveMakingRoom() {
        // Set before resubmitting so the rebuilt request carries makeroom='true'. The answered
        // conflict is dropped, so only a new conflict reply raises one again.
        _makeRoom = true;
        getDvr().getRemoteDVR().schedule(this);
        _conflict = null;
    }

    @Override
    public String getActionXML() {
        StringBuilder action = new StringBuilder();
        action.append("<record");

        // In reload mode the request shrinks to <record><key>dvr.recording</key></record>, and all
        // showing and option attributes are skipped.
        if (_reloading) {
            Log.w(TAG, "reloading recordings due to an invalid response to request");
            action.append(String.format("><key>%s</key></record>", "dvr.recording"));
        } else {
            // Dates use the DVR's shared formatter; a missing start or end date is written as the
            // literal text null rather than dropping the attribute.
            SimpleDateFormat xmlDateFormat = _recording.getDvr().getXmlFormatter();
            IShowingBase showingBase = _recording.getShowing();
            IStationBase stationBase = showingBase.getStation();
            IProgramBase programBase = showingBase.getProgram();
            boolean isSeriesTemplate = _recording.isSeriesTemplate();
            Date startDate = (showingBase.getStartDate() != null) ? showingBase.getStartDate().getTime() : null;
            Date endDate = (showingBase.getEndDate() != null) ? showingBase.getEndDate().getTime() : null;

            action.append(String.format(" %s='%s'", "series", isSeriesTemplate ? "true" : "false"));
            action.append(String.format(" %s='%s'", "station", stationBase.getTmsidString()));
            // Locale.US keeps the %d digits ASCII, so channel 7 renders as channel='7' whatever
            // the device locale.
            action.append(String.format(Locale.US, " %s='%d'", "channel", stationBase.getMajorChannelNumber()));
            action.append(String.format(" %s='%s'", "program", programBase.getTmsid()));
            action.append(String.format(" %s='%s'", "start_time", (startDate != null) ? xmlDateFormat.format(startDate) : "null"));
            // Each time is sent twice with the same formatted text, under start_time and start,
            // and under end_time and end.
            action.append(String.format(" start='%s'", (startDate != null) ? xmlDateFormat.format(startDate) : "null"));
            action.append(String.format(" %s='%s'", "end_time", (endDate != null) ? xmlDateFormat.format(endDate) : "null"));
            action.append(String.format(" end='%s'", (endDate != null) ? xmlDateFormat.format(endDate) : "null"));
            action.append(String.format(" %s='%s'", "makeroom", _makeRoom ? "true" : "false"));
            // Options are attributes, so they go before the closing > of the record tag, while the
            // conflict element is a child and goes after it.
            action.append(getOptionsXML());
            action.append(">");

            action.append(getConflictResolutionXML());

            action.append("</record>");
        }

        return action.toString();
    }

    @Override
    public String getConflictResolutionXML() {
        StringBuilder resolution = new StringBuilder();

        SimpleDateFormat xmlDateFormat = _recording.getDvr().getXmlFormatter();

        // Returns an empty string when no choice is set, so callers can append it unconditionally;
        // otherwise one show element is written for each showing in the choice.
        if (_resolution != null) {
            resolution.append(String.format("<conflict internalID='%s'>", _resolution.getIdentity()));

            for (IShowingBase resolutionShowingBase : _resolution.getShowings()) {
                Date startDate = (resolutionShowingBase.getStartDate() != null) ? resolutionShowingBase.getStartDate().getTime() : null;
                Date endDate = (resolutionShowingBase.getEndDate() != null) ? resolutionShowingBase.getEndDate().getTime() : null;
                IStationBase resolutionStationBase = resolutionShowingBase.getStation();

                resolution.append("<show");
                resolution.append(String.format(" %s='%s'", "internalID", resolutionShowingBase.getIdentity()));
                resolution.append(String.format(" %s='%s'", "station", resolutionStationBase.getTmsidString()));
                resolution.append(String.format(Locale.US, " %s='%d'", "channel", resolutionStationBase.getMajorChannelNumber()));
                resolution.append(String.format(" %s='%s'", "program", resolutionShowingBase.getProgram().getTmsid()));
                resolution.append(String.format(" %s='%s'", "start_time", (startDate != null) ? xmlDateFormat.format(startDate) : "null"));
                resolution.append(String.format(" %s='%s'", "end_time", (endDate != null) ? xmlDateFormat.format(endDate) : "null"));
                resolution.append(String.format(" start='%s'", (startDate != null) ? xmlDateFormat.format(startDate) : "null"));
                resolution.append(String.format(" end='%s'", (endDate != null) ? xmlDateFormat.format(endDate) : "null"));
                resolution.append(" />");
            }

            resolution.append("</conflict>");
        }

        return resolution.toString();
    }

    @Override
    public String getOptionsXML() {
        StringBuilder options = new StringBuilder();

        IDVRRecordingOptions recordingOptions = _recording.getOptions();

        // Offsets and keep are written for every recording, each as the numeric value of its
        // option object.
        options.append(String.format(Locale.US, " %s='%d'", "start_offset", recordingOptions.getStartOffset().getValue()));
        options.append(String.format(Locale.US, " %s='%d'", "end_offset", recordingOptions.getStopOffset().getValue()));
        options.append(String.format(Locale.US, " %s='%d'", "keep", recordingOptions.getKeep().getValue()));

        if (_recording.isSeriesTemplate()) {
            // Series templates must carry DVRSeriesOptions; any other options type makes this cast
            // throw ClassCastException.
            DVRSeriesOptions seriesOptions = (DVRSeriesOptions)recordingOptions;

            options.append(String.format(Locale.US, " %s='%d'", "limit", seriesOptions.getLimit().getValue()));
            options.append(String.format(Locale.US, " %s='%d'", "days", seriesOptions.getDays().getValue()));
            options.append(String.format(" %s='%s'", "repeats", seriesOptions.getRepeats() ? "true" : "false"));
            options.append(String.format(Locale.US, " %s='%d'", "time_window_start", seriesOptions.getTimeslotStart()));
            options.append(String.format(Locale.US, " %s='%d'", "time_window_end", seriesOptions.getTimeslotEnd()));
            // A missing priority is sent as 0 rather than omitted.
            options.append(String.format(Locale.US, " %s='%d'", "priority", (seriesOptions.getPriority() != null) ? seriesOptions.getPriority().getValue() : 0));
        }

        return options.toString();
    }

    /**
     * Gets the DVR action for a {@link IShowingBase}, if one applies, regardless
     * of which action currently exists. Checks using instance comparison, and
     * if the action is for a series, checks with series identity as well.
     */
    @Override
    public IDVRAction.EDVRAction getActionForShowing(IShowingBase showingBase) {
        IDVRAction.EDVRAction action = IDVRAction.EDVRAction.DVR_ACTION_NONE;

        // Reference identity: the showing is this very recording object.
        if (showingBase == _recording) {
            action = _recording.isSeriesTemplate() ? IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SERIES
                    : _recording.isPPV() ? IDVRAction.EDVRAction.DVR_ACTION_PURCHASING_PPV
                    : IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SHOW;

        } else if (_recording.isSeriesTemplate()) {
            // A series template matches any showing with an equal series ID; if either ID comes
            // back null, the result stays NONE.
            String actionSeriesID = DVRManager.seriesIDForProgramID(_recording.getProgram(), _recording.getStation());
            String showingSeriesID = DVRManager.seriesIDForProgramID(showingBase.getProgram(), showingBase.getStation());

            if ((actionSeriesID != null) && (showingSeriesID != null) && actionSeriesID.contentEquals(showingSeriesID)) {
                action = IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SERIES;
            }

        } else {
            // For a single show, compare returning 0 counts as the same showing, and PPV is then
            // read from the given showing.
            if (showingBase.compare(_recording) == 0) {
                action = showingBase.isPPV() ? IDVRAction.EDVRAction.DVR_ACTION_PURCHASING_PPV
                        : IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SHOW;
            }
        }

        return action;
    }

    /**
     * Returns the conflict the action is blocking on, or null if there is none
     * or it already has a matching resolution.
     */
    @Override
    public IDVRConflict unresolvedConflict() {
        IDVRConflict unresolvedConflict = null;

        // A choice only settles the conflict it was made for, so a choice tied to an earlier
        // conflict leaves the current one open.
        if ((_conflict != null) && ((_resolution == null) || !_resolution.getConflict().equals(_conflict))) {
            unresolvedConflict = _conflict;
        }

        return unresolvedConflict;
    }

    @Override
    public void revert() {
    }

    /**
     * Removes the recordings among the showings of the chosen conflict resolution.
     */
    @Override
    public void resolved() {
        if (_resolution != null) {
            for (IShowingBase showingBase : _resolution.getShowings()) {
                // Only showings in the choice that are DVRRecording instances are removed; plain
                // guide showings are skipped.
                if (showingBase instanceof DVRRecording) {
                    ((IDVRRecording) showingBase).remove();
                }
            }
        }
    }

    @Override
    public boolean processedResponse(IRCCIncomingMessage response) {
        // A reply to a reload request is always accepted and ends reload mode.
        if (_reloading) {
            _reloading = false;

        } else {
            String xml = response.getXmlString();
            String schedulerReturnTag = "</record>";

            // The text between the end of the first </record> and the first </device> is checked
            // for any tag. For ...</record></device> it is empty, so _reloading becomes true and
            // false is returned; for ...</record><conflict/></device> a tag is found and the reply
            // is accepted. A reply lacking either tag is accepted as is.
            int offset = xml.indexOf(schedulerReturnTag);
            if (offset != -1) {
                offset += schedulerReturnTag.length();
                String deviceCloseTag = "</device>";
                int deviceOffset = xml.indexOf(deviceCloseTag);

                if (deviceOffset != -1) {
                    String remainder = xml.substring(offset, deviceOffset);
                    _reloading = remainder.indexOf("<") == -1;
                }
            }
        }

        // Returns false only when reload mode has just been entered.
        return !_reloading;
    }

    @Override
    public boolean prepare() {
        // Invalid actions are never sent.
        boolean shouldSchedule = !isInvalid();

        if (shouldSchedule) {
            if (_recording.isSeriesTemplate()) {
                // A series is skipped when the DVR already has an active series for this program
                // and station.
                IDVRRecording seriesRecording = getDvr().activeSeriesForProgramID(
                        _recording.getProgram(), _recording.getStation());

                shouldSchedule = (seriesRecording == null);

            } else {
                if (_recording.getEndDate() != null) {
                    // A show must end more than five minutes from now; one ending in 4 minutes
                    // fails and one ending in 6 passes. A show with no end date skips this check.
                    Calendar scheduleAheadCal = new GregorianCalendar();
                    scheduleAheadCal.add(Calendar.MINUTE, 5);
                    shouldSchedule = _recording.getEndDate().getTimeInMillis() > scheduleAheadCal.getTimeInMillis();
                }

                if (shouldSchedule) {
                    // only schedule if the showing isn't already scheduled or recording
                    IDVRRecording.DVRShowingStatus status = getDvr().statusForShowing(_recording.getShowing()).first;
                    shouldSchedule = ((status != IDVRRecording.DVRShowingStatus.DVRShowingStatusFuture) && (status != IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress));
                }
            }
        }

        return shouldSchedule;
    }

    /**
     * Gets the action group identifier.
     */
    @Override
    public String getActionGroup() {
        return _actionGroup;
    }

    /**
     * Sets the action group identifier.
     */
    @Override
    public void setActionGroup(String actionGroup) {
        _actionGroup = actionGroup;
    }

    @Override
    public MoxiError evaluateResponse(IRCCIncomingMessage response) {
        // Always returns null, reporting no error for any response.
        return null;
    }

    @Override
    public void handleResponse(IRCCIncomingMessage response) {
    }

    @Override
    public IDVRConflict getConflict() {
        return _conflict;
    }

    @Override
    public IDVRConflictChoice getResolution() {
        return _resolution;
    }

    @Override
    public boolean makeRoom() {
        return _makeRoom;
    }

    @Override
    public void setMakeRoom(boolean makeRoom) {
        _makeRoom = makeRoom;
    }

    @Override
    public IDVRRecording getRecording() {
        return _recording;
    }

    @Override
    public boolean isInvalid() {
        // Either flag makes the action invalid, so setInvalid(false) cannot clear a recording that
        // is itself marked invalid.
        return _invalid || _recording.isInvalid();
    }

    @Override
    public void setInvalid(boolean invalid) {
        _invalid = invalid;
    }
}
