/*
 * Represents one scheduled airing bound from a cursor row. Create it with the no-argument
 * constructor, then call bind. bind fills the schedule, caption and suitability flags, the
 * recording columns and the cursor position. getShowingStatus turns those recording fields, and
 * the current time, into a DVR status. isRepeat combines the schedule flags with the program's
 * type and original air date. The streaming checks mostly forward to getStation() or ask the
 * shared MoxiSharedPreferences, StreamingServiceManager and ParentalControls singletons, so their
 * answers can change between calls without a rebind.
 */
package com.brivivik.whs.model.guide.epg.model;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.ShowingBase;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.Development;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Showing extends ShowingBase implements IShowing {
    public static final String DB_COLUMN_SCHED_FLAGS = "sched_flags";
    public static final String DB_COLUMN_SCHED_CAPTION_FLAGS = "sched_caption_flags";
    public static final String DB_COLUMN_SCHED_SUIT_FLAGS = "sched_suit_flags";
    public static final String DB_COLUMN_REC_STATE = "rec_state";
    public static final String DB_COLUMN_REC_KEEP = "rec_keep";
    public static final String DB_COLUMN_REC_START_OFFSET = "rec_start_offset";
    public static final String DB_COLUMN_REC_END_OFFSET = "rec_end_offset";
    public static final String DB_COLUMN_TITLE = "program_title";

    protected IShowingBase.EScheduleFlags _scheduleFlags = null;
    protected IShowingBase.ECaptionFlags _captionFlags = null;
    protected IShowingBase.ESuitabilityFlags _suitabilityFlags = null;

    protected boolean _hasRecordings = false;
    protected int _recStatus = 0;
    protected int _recKeep = 0;
    /**
     * The start and stop offsets and the keep value are stored as raw ints and only turned into
     * recording options inside getShowingStatus.
     */
    protected int _recStartOffset;
    protected int _recEndOffset;

    /**
     * Stays -1 until bind records the row index of the cursor.
     */
    protected int _position = -1;

    public Showing() {
        // Default constructor so we can create a Showing and bind it later
    }

    @Override
    public long getDuration() {
        // Uses the base class's instance interval getters; for example, a start of 1000 and an end
        // of 4000 gives 3000.
        return getEndTimeInterval() - getStartTimeInterval();
    }

    @Override
    public IShowingBase.EScheduleFlags getScheduleFlags() {
        return _scheduleFlags;
    }

    @Override
    public IShowingBase.ECaptionFlags getCaptionFlags() {
        return _captionFlags;
    }

    @Override
    public IShowingBase.ESuitabilityFlags getSuitabilityFlags() {
        return _suitabilityFlags;
    }

    @Override
    public boolean hasRecordings() {
        return _hasRecordings;
    }

    @Override
    public IDVRRecording.DVRShowingStatus getShowingStatus() {
        // Stays None when the showing has no recordings, or when onAirAt returns a value other
        // than -1, 0 or 1.
        IDVRRecording.DVRShowingStatus showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;

        if (hasRecordings()) {

            // A recording already marked complete skips the time check and goes straight to the
            // keep option.
            if (_recStatus == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete.getValue()) {
                showingStatus = checkDVRRecordingOption();
            } else {

                // Passes the current time and the recording's start, stop and keep options to
                // onAirAt; the result picks in progress, future, or the complete/forever check for
                // past airings.
                int returnValue = onAirAt(new GregorianCalendar(), 
                                          new DVRRecordingOptions(IDVRRecordingOptions.DVRRecordingStartOption.fromInt(_recStartOffset), IDVRRecordingOptions.DVRRecordingStopOption.fromInt(_recEndOffset),
                                                                  IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(_recKeep)));

                // onAirAt: -1 already aired, 0 on air now, 1 airs in the future
                if (returnValue == 0) {
                    showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress;
                } else if (returnValue == 1) {
                    showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusFuture;
                } else if (returnValue == -1) {
                    showingStatus = checkDVRRecordingOption();
                }
            }
        }

        return showingStatus;
    }

    // Do not call this for future but only for past or on air.
    private IDVRRecording.DVRShowingStatus checkDVRRecordingOption() {
        // Starts at Complete and changes only when the keep value maps to KeepForever, so every
        // other keep value reports Complete.
        IDVRRecording.DVRShowingStatus dvrShowingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete;

        IDVRRecordingOptions.DVRRecordingKeepOption keepOption = IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(_recKeep);
        if (keepOption == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever) {
            dvrShowingStatus = IDVRRecording.DVRShowingStatus.DVRShowStatusForever;
        }

        return dvrShowingStatus;
    }

    @Override
    public boolean isRepeat() {
        // True only when flags are bound and not marked new, and the program is not an episode,
        // has no original air date, or airs more than 604,800,000 ms (7 days) after first airing;
        // an episode first aired 3 days earlier is not a repeat, one aired 10 days earlier is.
        return _scheduleFlags != null && !_scheduleFlags.isNew() 
                && (getProgram().getType() != IProgramBase.EProgrammingType.PROGRAMMINGTYPE_EPISODE || getProgram().getOriginalAirDate() == null 
                    || getStartDate().getTimeInMillis() - getProgram().getOriginalAirDate().getTimeInMillis() > 1000 * 60 * 60 * 24 * 7);
    }

    @Override
    public boolean isHD() {
        // False before bind, because the schedule flags are null until then.
        return _scheduleFlags != null && _scheduleFlags.isHDTV();
    }

    @Override
    public int getPosition() {
        return _position;
    }

    @Override
    public void bind(Cursor cursor) {
        super.bind(cursor);

        // Each flags object wraps the column's integer, with 0 passed as the default.
        _scheduleFlags = new IShowingBase.EScheduleFlags(ColumnHelper.getCursorInteger(cursor, DB_COLUMN_SCHED_FLAGS, 0));
        _captionFlags = new IShowingBase.ECaptionFlags(ColumnHelper.getCursorInteger(cursor, DB_COLUMN_SCHED_CAPTION_FLAGS, 0));
        _suitabilityFlags = new IShowingBase.ESuitabilityFlags(ColumnHelper.getCursorInteger(cursor, DB_COLUMN_SCHED_SUIT_FLAGS, 0));
        // _hasRecordings comes from ColumnHelper.exists on rec_state, with false as the default,
        // while the status and keep values below read the same group of columns with 0 defaults.
        _hasRecordings = ColumnHelper.exists(cursor, DB_COLUMN_REC_STATE, false);
        _recStatus = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_REC_STATE, 0);
        _recKeep = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_REC_KEEP, 0);
        _recStartOffset = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_REC_START_OFFSET, 0);
        _recEndOffset = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_REC_END_OFFSET, 0);

        // Stores the index of the row this object was bound from.
        _position = cursor.getPosition();
    }

    /**
     * Reads the start time straight from a cursor without binding a Showing, passing the current
     * time as the default for sched_start_date.
     */
    public static long getStartTimeInterval(Cursor cursor) {
        Calendar cal = ColumnHelper.getCursorCalendar(cursor, "sched_start_date", System.currentTimeMillis());
        return cal.getTimeInMillis();
    }

    /**
     * Same as the start reader, but for sched_end_date, also with the current time as the default.
     */
    public static long getEndTimeInterval(Cursor cursor) {
        Calendar cal = ColumnHelper.getCursorCalendar(cursor, "sched_end_date", System.currentTimeMillis());
        return cal.getTimeInMillis();
    }

    @Override
    public ParentalControls.EPCLockType getLockType() {
        // Asks the ParentalControls singleton each time, passing this showing and true.
        return ParentalControls.getInstance().lockTypeForShowing(this, true);
    }


    // Boiler plate queries for streaming

    @Override
    public boolean isStreamable() {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

        // && binds tighter than ||, so the development bypass replaces only the platform and
        // location checks; entitlement, subscription and a streaming service are still required.
        return isEntitled() && isSubscribed() && hasStreamingService()
            && (prefs.isDevelopment() && Development.getInstance().getDisableStreamingCheck() ||
                (isPlatformSupported() && isLocationValid()));
    }

    @Override
    public boolean isEntitled() {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

        // Both preference flags default to false, so a missing preference means not entitled.
        final boolean enabled = prefs.getBoolean("mobile_stream_android", false);
        final boolean mobileLive = prefs.getBoolean("mobile_stream_live", false);

        return enabled && mobileLive;
    }

    @Override
    public boolean isPlatformSupported() {
        return getStation().isPlatformSupported();
    }

    @Override
    public String getPlatforms() {
        return getStation().getPlatforms();
    }

    @Override
    public boolean hasStreamingService() {
        // Looks the service up again on every call through StreamingServiceManager, and does not
        // cache it.
        return getStreamingService() != null;
    }

    @Override
    public IStreamingService getStreamingService() {
        return StreamingServiceManager.getInstance().serviceForShowing(this);
    }

    @Override
    public boolean isLocationValid() {
        return getStation().isLocationValid();
    }
    @Override
    public Integer getGeoRestrictions() {
        return getStation().getGeoRestrictions();
    }

    @Override
    public String getCountries() {
        return getStation().getCountries();
    }

    @Override
    public String getStreamUrl() {
        return getStation().getStreamUrl();
    }

    @Override
    public boolean isSubscribed() {
        return getStation().isSubscribed();
    }

    @Override
    public boolean isSubscribable() {
        return getStation().isSubscribable();
    }

    @Override
    public String getDrmType() {
        // No DRM type is reported, no DRM validation is claimed and every showing reports
        // licensed, whatever the station data says.
        return null;
    }

    @Override
    public boolean hasDrmTypeValidation() {
        return false;
    }

    @Override
    public boolean isLicensed() {
        return true;
    }
}
