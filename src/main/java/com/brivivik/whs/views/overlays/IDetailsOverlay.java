/*
 * Declares how a details overlay sets its current activity and builds the activity text shown for
 * a recording.
 */
package com.brivivik.whs.views.overlays;

import com.brivivik.whs.model.dvr.recordings.IDVRRecording;

//======================================================================

public interface IDetailsOverlay
{
    public boolean  setActivity(String activity);
    public String   activityTextForRecording(IDVRRecording recording);
}
