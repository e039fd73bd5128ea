/*
 * Declares actions over a list of recordings, each reporting which action kind applies to a
 * showing for a given recording.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.util.List;

public interface IDVRRecordingsAction extends IDVRAction {

    List<IDVRRecording> getRecordings();
    IDVRAction.EDVRAction actionForShowing(IShowingBase showingBase, IDVRRecording recording);
}
