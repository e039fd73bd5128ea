/*
 * Describes one show recording that can link back to its series and compare itself against another
 * with betterMatchThan, using two reference calendars.
 */
package com.brivivik.whs.model.dvr.recordings;

import java.util.Calendar;

public interface IDVRShowRecording extends IDVRRecording
{
    void setSeriesRecording(IDVRSeriesRecording seriesRecording);
    IDVRSeriesRecording getSeriesRecording();
    String getSeriesIdentity();

    boolean isResumable();
    boolean betterMatchThan(IDVRShowRecording rec2, Calendar referenceDate, Calendar bakedVodDate);
}
