/*
 * Turns a `record` reply to a DVR schedule action into conflict objects, by hooking `android.sax`
 * start listeners onto the nested elements record, conflict and show. Parsing passes state down
 * the nesting: a record start builds the conflict from the action, each conflict start adds a
 * choice to it, and each show start attaches a showing to the current choice. A show reuses the
 * DVR's existing recording when one matches its internalID; otherwise a new `DVRShowing` is built
 * from the tag's attributes.
 */
package com.brivivik.whs.model.message;

import android.sax.Element;
import android.sax.StartElementListener;
import android.util.Log;

import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRShowing;
import com.brivivik.whs.model.dvr.model.IDVRProgram;
import com.brivivik.whs.model.dvr.recordings.IDVRConflict;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.xml.sax.Attributes;

public class RecordDelegate implements IRecordDelegate {

    protected static final String TAG = RecordDelegate.class.getSimpleName();

    /**
     * Parse state for the element being read: `_conflict` comes from the last record start and
     * `_choice` from the last conflict start.
     */
    private IDVRScheduleAction _action;
    private IDVRConflict _conflict;
    private IDVRConflictChoice _choice;

    public RecordDelegate (Element root, IDVRScheduleAction action) {

        _action = action;

        Element record = root.getChild("record");
        record.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // Cleared before parsing so a record that fails leaves no conflict from an earlier
                // record for the child conflict elements to use.
                _conflict = null;
                if (_action != null) {
                    _conflict = startRecord (attributes);

                } else {
                    Log.e (TAG, "No action to parse record delegate (record)");
                }
            }
        });

        Element conflict = record.getChild("conflict");
        conflict.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // Reset at each conflict start so show elements attach only to the choice opened
                // by their own parent conflict.
                _choice = null;
                if (_conflict != null) {
                    _choice = startConflict (attributes);

                } else {
                    Log.e (TAG, "No conflict to parse record delegate (conflict)");
                }
            }
        });

        Element show = conflict.getChild("show");
        show.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                if (_choice != null) {
                    startShow (attributes);

                } else {
                    Log.e (TAG, "No choice to parse record delegate (show)");
                }
            }
        });
    }

    private IDVRConflict startRecord (Attributes attributes) {
        // Matching is done on a lowercase copy with a fixed locale, so "Tuner-Conflict" and
        // "tuner-conflict" give the same status whatever the device locale is.
        String status = attributes.getValue("status");
        status = status.toLowerCase(Locale.US);

        IDVRConflict.EDVRConflictStatus statusEnum = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_UNKNOWN;
        // The status is matched by substring in this fixed order, so the first match wins;
        // "tuner-conflict" is tested before the looser "series" test below.
        if (status.contains("success")) {
            statusEnum = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_SUCCESS;

        } else if (status.contains ("failure")) {
            statusEnum = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_FAILURE;

        } else if (status.contains ("tuner-conflict")) {
            // A tuner conflict on a series template is reported as a series conflict. For example,
            // status "tuner-conflict" on a recording whose `isSeriesTemplate()` is true gives
            // SERIES, and otherwise TUNER.
            if (_action.getRecording().isSeriesTemplate())
                statusEnum = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_SERIES;
            else
                statusEnum = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_TUNER;

        } else if (status.contains ("space-conflict") ||
                    status.contains ("insufficientdisk")) {
            statusEnum = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_SPACE;

        } else if (status.contains ("mismatch")) {
            statusEnum = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_MISMATCH;

        } else if (status.contains ("duplicate")) {
            statusEnum = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_DUPLICATE;

        } else if (status.contains ("series")) {
            statusEnum = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_NOT_SERIES;

        } else if (status.contains ("unknown")) {
            // "unknown" and any unmatched status both give FAILURE, so only the tests above can
            // produce the other statuses.
            statusEnum = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_FAILURE;

        } else {
            statusEnum = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_FAILURE;
        }

        // The action builds the conflict from the chosen status, and the result becomes
        // `_conflict` for the conflict elements that follow.
        return _action.createConflict (statusEnum);
    }

    private IDVRConflictChoice startConflict (Attributes attributes) {
        String internalID = attributes.getValue("internalID");

        // Each conflict element adds one choice, keyed by its internalID, to the current conflict.
        return _conflict.addChoice (internalID);
    }

    private IShowingBase startShow (Attributes attributes) {

        // The DVR is found by walking up from the current choice to its conflict, the conflict's
        // action and that action's recording.
        IDVRConflictChoice choice = _choice;
        IDVRConflict conflict = choice.getConflict();
        IDVRScheduleAction action = conflict.getAction();

        IDVRManager dvr = action.getRecording().getDvr();
        String internalID = attributes.getValue("internalID");

        // A show that matches a recording the DVR already knows reuses that object, so no second
        // showing is built for the same identity.
        IShowingBase recording = dvr.recordingForIdentity(internalID);

        if (null == recording) {
            recording = createShowing(attributes, dvr);
        }

        choice.addShowing(recording);
        return(recording);
    }

    private IShowingBase createShowing (Attributes attributes, IDVRManager dvr) {

        String programID = attributes.getValue("program");

        String title = attributes.getValue("title");
        String episode_title = attributes.getValue("episode_title");
        String episode_number = attributes.getValue("episode_number");

        // Both "start_time" and "start" are accepted, with "start_time" taking precedence; the end
        // time is read the same way.
        String startTimeString = attributes.getValue("start_time");
        if (null == startTimeString)
            startTimeString = attributes.getValue("start");

        String endTimeString = attributes.getValue("end_time");
        if (null == endTimeString)
            endTimeString = attributes.getValue("end");

        Calendar startDate = parseCalendar(dvr.getXmlFormatter(), startTimeString);
        // The end time is optional and stays null when neither end attribute is present. The start
        // time goes through `parseCalendar`, which also returns null for a missing value.
        Calendar endDate = null;
        if (null != endTimeString)
            endDate = parseCalendar(dvr.getXmlFormatter(), endTimeString);

        String sourceID = attributes.getValue("station");
        String channel = attributes.getValue("channel");
        String dvrID = attributes.getValue("internalID");

        IStationBase station = dvr.station(sourceID, channel, null, null);

        // The shared program builder runs first, and the title, episode title and episode number
        // attributes only fill in fields it left null.
        IDVRProgram program = DeviceDelegate.basicProgramForDVR(dvr, attributes);

        if (null != title && null == program.getTitle())
            program.setTitle(title);
        if (null != episode_title && null == program.getEpisodeTitle())
            program.setEpisodeTitle(episode_title);
        if (null != episode_number && null == program.getEpisodeNumber())
            program.setEpisodeNumber(episode_number);

        return new DVRShowing (dvr, dvrID, startDate, endDate, station, program);
    }

    private Calendar parseCalendar (SimpleDateFormat formatter, String string) {
        if (null == string)
            return null;

        // Returns null when the string is missing or the DVR's XML formatter can't parse it, so
        // callers get either a full calendar or null.
        Calendar cal = new GregorianCalendar();
        try {

            Date date = formatter.parse(string);
            cal.setTime(date);

        } catch (ParseException e) {

            e.printStackTrace();
            cal = null;
        }

        return cal;
    }
}
