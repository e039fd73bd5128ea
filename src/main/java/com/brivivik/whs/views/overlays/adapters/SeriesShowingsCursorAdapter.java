/*
 * Turns each cursor row into a DVR show recording before binding it, so series airings are drawn
 * with their recording options and status rather than as bare showings. The row id, keep, start
 * and stop options and the status come from named columns and pass to the inherited
 * bindViewContents along with the cursor.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.util.db.ColumnHelper;

/**
 * Station showings adapter that binds each row as a DVR recording, with the recording options
 * and status read from the cursor.
 *
 */
public class SeriesShowingsCursorAdapter extends StationShowingsCursorAdapter {

    public SeriesShowingsCursorAdapter(Context inContext, Cursor inCursor) {
        super(inContext, inCursor, 0);
    }

    @Override
    public void bindView(View inView, Context inContext, Cursor inCursor) {
        // The showing fills itself from the current row; the adapter framework moves the cursor to
        // the row's position before calling bindView.
        IShowing showing = new Showing();
        showing.bind(inCursor);
        String id = ColumnHelper.getCursorString(inCursor, "_id", null);
        // Each option is stored as an integer column and turned into its enum by fromInt, with 0
        // as the default given to the column helper.
        IDVRRecordingOptions.DVRRecordingKeepOption keep =
                IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(
                        ColumnHelper.getCursorInteger(inCursor, "rec_keep", 0));
        IDVRRecordingOptions.DVRRecordingStartOption start =
                IDVRRecordingOptions.DVRRecordingStartOption.fromInt(
                        ColumnHelper.getCursorInteger(inCursor, "rec_start_offset", 0));
        IDVRRecordingOptions.DVRRecordingStopOption end =
                IDVRRecordingOptions.DVRRecordingStopOption.fromInt(
                        ColumnHelper.getCursorInteger(inCursor, "rec_end_offset", 0));
        IDVRRecording.DVRShowingStatus status =
                IDVRRecording.DVRShowingStatus.fromInt(
                        ColumnHelper.getCursorInteger(inCursor, "rec_state", 0));
        DVRRecordingOptions options = new DVRRecordingOptions(start, end, keep);

        // A new recording is built on every bind and not kept, tied to the DVR returned by the
        // manager at that moment.
        IDVRRecording recording = new DVRShowRecording(DVRManager.getDvr(), id, showing, options, status, null);

        bindViewContents(inView, inContext, recording, inCursor);
    }

    /**
     * Same row layout as the search results adapter.
     */
    @Override
    protected int getItemLayout() {
        return R.layout.series_airings_overlay_list_item;
    }
}
